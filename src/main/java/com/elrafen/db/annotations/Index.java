/*
 * Type-level annotation, readable at run time, that names the columns of one index; unique
 * defaults to false.
 */
package com.elrafen.db.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies multi-column indexes for this object
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Index {
	public String[] columnNames();
	public boolean unique() default false;
}
