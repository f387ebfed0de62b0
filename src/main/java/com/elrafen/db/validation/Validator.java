/*
 * A single check: validate returns true when the given object passes.
 */
package com.elrafen.db.validation;

public interface Validator {
    public boolean validate(Object obj);
}
