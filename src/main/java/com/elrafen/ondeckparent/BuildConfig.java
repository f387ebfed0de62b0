package com.elrafen.ondeckparent;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
