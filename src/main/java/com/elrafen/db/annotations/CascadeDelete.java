/*
 * Field marker annotation that is kept at run time so reflection can read it; it has no members.
 */
package com.elrafen.db.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CascadeDelete {
}
