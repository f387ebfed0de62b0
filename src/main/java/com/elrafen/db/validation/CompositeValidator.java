/*
 * Holds a list of validators, copied from the constructor arguments, and accepts an object only
 * when every one of them accepts it; an empty list accepts everything.
 */
package com.elrafen.db.validation;

import java.util.ArrayList;

public class CompositeValidator implements Validator {
    private ArrayList<Validator> validators = new ArrayList<Validator>();   
    
    public CompositeValidator(Validator ...validators) {
        for (Validator v : validators) {
            this.validators.add(v);
        }
    }

    @Override
    public boolean validate(Object obj) {
        // Stops at the first validator that rejects, so later validators are not called.
        for (Validator v : validators) {
            if (!v.validate(obj)) {
                return false;
            }
        }
        return true;
    }
}
