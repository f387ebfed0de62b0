/*
 * Zero-argument supplier whose apply may throw the checked exception type E.
 */
package com.elrafen.util;

public interface Function0ThatThrows<T, E extends Exception> {
    public T apply() throws E;
}
