package com.elrafen.db.spec;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.validation.Validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This represents a String column of comma separated integer values
 * 
 */
public class IntegerCSVColumnSpec<T extends ManagedObject<T>> extends StringColumnSpec<T> {
    /**
     * Matches only digits and commas, including the empty string; it does not reject ",," or a
     * leading comma.
     */
    private static Pattern p = Pattern.compile("^[\\d,]*$");

    public IntegerCSVColumnSpec(String n) {
        super(n, "", new Validator() {
            @Override
            public boolean validate(Object value) {
                boolean result = true;

                // null and id arrays are accepted without checking the pattern
                if (!(value == null || value instanceof int[] || value instanceof long[])) {
                    String s = value.toString();
                    Matcher m = p.matcher(s);
                    if (!m.matches())
                        result = false;
                }
                return result;
            }
        });
    }
}
