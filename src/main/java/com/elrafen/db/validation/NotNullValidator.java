package com.elrafen.db.validation;

/**
 * Passes any non-null object; use the shared instance rather than building one.
 */
public final class NotNullValidator implements Validator {
    /** A singleton to make things easier */
    public static NotNullValidator validator = new NotNullValidator();
    
    /** Do not allow anybody to instantiate another NotNullValidator */
    private NotNullValidator() { }

    @Override
    public boolean validate(Object obj) {
        return obj != null;
    }
}
