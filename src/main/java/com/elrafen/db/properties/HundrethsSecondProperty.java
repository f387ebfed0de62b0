/*
 * Formats an integer column that holds hundredths of a second as time text, reusing IntProperty
 * for storage and SQL. Only a ManagedResultRow source gives text: the cell is found by this
 * property's column index, read as a Number or parsed from its string, and any other source gets
 * "".
 */
package com.elrafen.db.properties;

import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.ondeck.util.TimeString;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

import java.util.logging.Level;

public class HundrethsSecondProperty<T extends ManagedObject<T>> extends IntProperty<T>
{
	public HundrethsSecondProperty(T obj, IntColumnSpec<T> spec)
	{
		super(obj, spec);
	}

	@Override
    public Object getFormattedValue(FieldDataSource data, I18N r)
	{
		String s;

		if (data instanceof ManagedResultRow)
		{
			ManagedResultRow row = (ManagedResultRow) data;
			int col = row.getColumnIndex(this);
			Object obj = row.getObject(col);
			// Stays -1 if parsing fails; the error is logged and formatting still runs.
			int tm = -1;

			if (obj instanceof Number)
			{
				tm = ((Number) obj).intValue();
			}
			else
			{
				try
				{
					tm = Integer.parseInt(obj.toString());
				}
				catch (Exception e)
				{
					log.log(Level.SEVERE, "Unable to format a time.", e);
				}
			}

			s = TimeString.toStringFromHS(tm, 1);
		}
		else
		{
			s = "";
		}

		return s;
	}
}
