/*
 * Creates one AndroidXMLUtilImpl on the first call and returns that same instance afterwards.
 */
package com.elrafen.ondeck.util;

public class AndroidXMLUtilFactory {
	private static AndroidXMLUtil impl = null;
	
	public static AndroidXMLUtil getInstance() {
		if (impl != null) {
			return impl;
		} else {
			impl = new AndroidXMLUtilImpl();
			return impl;
		}
	}

}
