/*
 * Mutable progress value that pairs a string resource id with the count parsed so far; setValue
 * lets one instance be reused.
 */
package com.elrafen.ondeck.xml.parsing;

import android.content.res.Resources;

import java.util.Locale;

public class ParsingProgressMessage {
	private int entityNameID;
	private int nparsed;
	
	public ParsingProgressMessage(int entityNameID, int nparsed) {
		this.entityNameID = entityNameID;
		this.nparsed = nparsed;
	}
	
	public void setValue( int strID, int nparsed) {
		this.entityNameID = strID;
		this.nparsed = nparsed;
	}
	
	// String.format(<resolved string in strings.xml>, nparsed)
	public String toString(Resources messages) {
		// The resolved string must hold one integer placeholder for nparsed; the default locale is
		// used.
		return String.format(messages.getString(entityNameID),nparsed);
	}
	
	public String toString() {
		// Debug form showing the raw resource id and count, for example "nameID=5, nParsed=12".
		return String.format(Locale.getDefault(), "nameID=%d, nParsed=%d",entityNameID,nparsed);
	}
	
}
