/*
 * Loosely checks that a string has the shape of an email address. It needs at least five
 * characters, exactly one '@' that is not first and has at least three characters after it, a dot,
 * and no spaces.
 */
package com.elrafen.ondeck.util;

public class EmailUtil {

    public static boolean isValidAddress(String addr) {
        boolean fValid = addr != null;
        if (fValid) {
            fValid = addr.length() >= 5;
        }
        if (fValid) {
            int atIndex = addr.indexOf('@');
            int lastAtIndex = addr.lastIndexOf('@');
            fValid = atIndex != -1 && atIndex == lastAtIndex && atIndex > 0 && atIndex < addr.length() - 3;
        }
        if (fValid) {
            // The dot may appear anywhere, including before the '@'.
            fValid = addr.indexOf('.') != -1;
        }
        if (fValid) {
            fValid = addr.indexOf(' ') == -1;
        }
        return fValid;
    }

}
