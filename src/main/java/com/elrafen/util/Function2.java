/*
 * Two-argument function from ARG1T and ARG2T to RETURNT; functionReturningValue builds one that
 * ignores both arguments and returns the given value.
 */
package com.elrafen.util;

public abstract class Function2<RETURNT, ARG1T, ARG2T> implements Function {
	public abstract RETURNT apply(ARG1T arg1, ARG2T arg2);
	public static <T, A1, A2> Function2<T, A1, A2> functionReturningValue(final T value) {
	    return new Function2<T, A1, A2>() {
	        public T apply(A1 arg1, A2 arg2) {
	            return value;
	        }
	    };
	}
	
}
