/*
 * Abstract zero-argument function yielding RETURNT; functionReturningValue wraps a fixed value in
 * an instance whose apply always returns it.
 */
package com.elrafen.util;

/**
 * Return RETURNT when applied.
 *
 */
public abstract class Function0<RETURNT> implements Function {
	public abstract RETURNT apply();
	public static <T> Function0<T> functionReturningValue(final T value) {
	    return new Function0<T>() {
	        public T apply() {
	            return value;
	        }
	    };
	}
}
