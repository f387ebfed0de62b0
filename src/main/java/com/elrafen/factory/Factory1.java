/*
 * Factory whose make passes its one argument to whichever builder vend returns.
 */
package com.elrafen.factory;

import com.elrafen.util.Function1;

public class Factory1<T, A> extends Factory<Function1<T, A>> { 

	public Factory1(Function1<T, A> builder) {
		super(builder);
	}
	
	public T make(A arg) { 
		return vend().apply(arg); 
	}

}
