package com.elrafen.factory;

import com.elrafen.util.Function2;

/**
 * Factory whose make passes both arguments to whichever builder vend currently returns.
 */
public class Factory2<T, A1, A2> extends Factory<Function2<T, A1, A2>> {

	public Factory2(Function2<T, A1, A2> builder) {
		super(builder);
	}
	
	public T make(A1 arg1, A2 arg2) { 
		return vend().apply(arg1, arg2); 
	}

}
