/*
 * Formats an integer position column for display: it reads the cell from a result row and shows
 * the POSITION_INVALID value as a dash, otherwise the number unscaled.
 */
package com.elrafen.db.properties;

import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

import java.util.logging.Level;

public class PositionProperty<T extends ManagedObject<T>> extends IntProperty<T> {
	
	private static final int POSITION_INVALID = 31000;
	
    public PositionProperty(T obj, IntColumnSpec<T> spec)
    {
    	super(obj,spec);
    }
    
    @Override
    public Object getFormattedValue(final FieldDataSource data, final I18N r) {
    	// Data sources other than ManagedResultRow give an empty string.
    	String text = "";
    	if(data instanceof ManagedResultRow) {
			ManagedResultRow row = (ManagedResultRow) data;
			int col = row.getColumnIndex(this);
			Object obj = row.getObject(col);
			int val = -1;
			// Numbers convert through intValue; anything else is parsed from its text, and a parse
			// failure is logged and leaves -1.
			if(obj instanceof Number) {
				val = ((Number)obj).intValue();
			} else {
				try {
					val = Integer.parseInt(obj.toString());
				} catch (Exception e) {
                    log.log( Level.SEVERE,  "Unable to format Position", e );
				}
			}
			// Unlike points the value is not scaled, e.g. 7 shows as 7, and a failed parse shows
			// as -1.
			text = (val == POSITION_INVALID) ? "-" : "" + val;
		}
    	return text;
    }
    
}
