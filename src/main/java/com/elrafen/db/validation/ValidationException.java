/*
 * Checked exception that carries a message and the ManagedObject that failed validation, exposed
 * through the public badObject field.
 */
package com.elrafen.db.validation;

import com.elrafen.db.ManagedObject;

public class ValidationException extends Exception {
    private static final long serialVersionUID = -1330816993556550168L;
    public ManagedObject<?> badObject;
    
    public ValidationException(final ManagedObject<?> obj, final String msg) {
        super(msg);
        badObject = obj;
    }    
}
