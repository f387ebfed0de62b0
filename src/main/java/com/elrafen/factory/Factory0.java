/*
 * Factory of zero-argument builders; make calls the current builder, and set(T) installs a builder
 * made from a single value.
 */
package com.elrafen.factory;

import com.elrafen.util.Function0;

public class Factory0<T> extends Factory<Function0<T>> { 
	
	public Factory0(Function0<T> builder) {
		super(builder); 
	}
	
	public void set(T singleton) { 
		super.set(Function0.functionReturningValue(singleton)); 
	}
	
	public T make() { 
		return vend().apply(); 
	}
	
}
