/*
 * Reflective object creation from a Class.
 */
package com.elrafen.db;

import java.lang.reflect.Constructor;

public class ClassUtil {

	/**
	 * A new instance made through the class's no-argument constructor, which may be private.
	 */
	public static <T> T instanceFromClass(Class<T> cls) {
		try {
			Constructor<T> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			// Any failure, such as a missing no-argument constructor or one that throws, is
			// rethrown unchecked with the class name.
			throw new RuntimeException("Cannot instantiate " + cls.getName(), e);
		}
	}
}
