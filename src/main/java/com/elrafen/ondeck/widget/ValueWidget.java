/*
 * A widget whose value is read as text or as an integer.
 */
package com.elrafen.ondeck.widget;

public interface ValueWidget {
	String getValueAsString();

	int getValueAsInt();
	
	int getValueAsInt(int defaultValue);

	void setValue(String value);
}
