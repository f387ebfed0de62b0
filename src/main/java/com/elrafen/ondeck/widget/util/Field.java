/*
 * A value source that is matched by name and formats its value from a row for display.
 */
package com.elrafen.ondeck.widget.util;

import com.elrafen.db.I18N;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

public interface Field {
	String[] getNames();
	
	Object getFormattedValue(FieldDataSource dataSource, I18N resources);
}
