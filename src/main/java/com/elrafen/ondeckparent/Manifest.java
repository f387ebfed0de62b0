/*
 * Holds the name string of this package's C2D message permission.
 */
package com.elrafen.ondeckparent;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.elrafen.ondeckparent.permission.C2D_MESSAGE";
    }
}
