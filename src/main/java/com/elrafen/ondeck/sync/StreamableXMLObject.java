/*
 * The contract for objects in the sync upload: stream writes the object's XML, indented from
 * indentLevels, whose eight entries cover depths 0 to 7, and getTagName names its element.
 */
package com.elrafen.ondeck.sync;

import com.elrafen.db.POM;

import java.io.PrintWriter;

/**
 * Anything written into the sync upload document.
 */
public interface StreamableXMLObject {
	/**
	 * Whitespace put before a tag at each nesting depth when the output is formatted; depth 0 has
	 * none.
	 */
	String[] indentLevels = { "", "\t", "\t\t", "\t\t\t", "\t\t\t\t", "\t\t\t\t\t", "\t\t\t\t\t\t", "\t\t\t\t\t\t\t" };

	/**
	 * Writes this object, and its children one level deeper, at the given depth; format adds
	 * newlines and indentation.
	 */
	void stream(PrintWriter out, POM em, boolean format, int indentLevel);

	String getTagName();
}
