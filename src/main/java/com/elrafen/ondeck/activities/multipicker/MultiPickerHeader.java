/*
 * Holds one section's title and its header checkbox state; MultiPickerActivity recomputes and
 * reads selected.
 */
package com.elrafen.ondeck.activities.multipicker;

public class MultiPickerHeader {
	
	public String title;
	public boolean selected;
	
	public MultiPickerHeader(String title, boolean selected) {
		super();
		this.title = title;
		this.selected = selected;
	}

}
