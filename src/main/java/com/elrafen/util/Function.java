package com.elrafen.util;

/**
 * Marker interface shared by the FunctionN classes.
 *
 */
public interface Function {
}
