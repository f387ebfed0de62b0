/*
 * An empty utility class that declares no fields or methods.
 */
package com.elrafen.db;

public class NewsUtil {
	
}
