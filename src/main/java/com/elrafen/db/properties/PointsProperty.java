/*
 * Formats an integer points column for display: it reads the cell from a result row, shows the
 * POINTS_INVALID value as a dash and otherwise divides by 100.
 */
package com.elrafen.db.properties;

import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

import java.util.logging.Level;

public class PointsProperty<T extends ManagedObject<T>> extends IntProperty<T> {
	
	private static final int POINTS_INVALID = 31000;
	
    public PointsProperty(T obj, IntColumnSpec<T> spec)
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
                    log.log( Level.SEVERE,  "Unable to format Points", e );
				}
			}
			// Integer division drops the remainder, e.g. 1250 shows as 12 and -150 as -1, while
			// the -1 left by a failed parse shows as 0.
			text = (val == POINTS_INVALID) ? "-" : ("" + (val/100));
		}
    	return text;
    }    
}
