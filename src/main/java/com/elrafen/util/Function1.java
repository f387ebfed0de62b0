package com.elrafen.util;

/**
 * Function taking one argument of type ARG1T and returning RETURNT.
 *
 */
public abstract class Function1<RETURNT, ARG1T> implements Function {
	public abstract RETURNT apply(ARG1T arg1);
	/**
	 * This returns a Function1 that ignores its argument and always yields the given value.
	 */
	public static <T, A1> Function1<T, A1> functionReturningValue(final T value) {
	    return new Function1<T, A1>() {
	        public T apply(A1 arg1) {
	            return value;
	        }
	    };
	}
}
