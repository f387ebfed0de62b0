/*
 * Supplies the fields that one row exposes for formatting.
 */
package com.elrafen.ondeck.widget.adapter;

import com.elrafen.ondeck.widget.util.Field;

public interface FieldDataSource {
	
	Field[] getFields(); 
}
