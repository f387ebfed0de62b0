/*
 * Selects a swimmer name for each touchpad entry through a correlated subquery: relay entries
 * become a prefixed team name and others the swimmer's first and last name, and formatting turns
 * prefixed relay names into a localized label.
 */
package com.elrafen.db.properties.psuedo;

import com.elrafen.db.I18N;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;
import com.elrafen.ondeckparent.R;

public class TouchpadEventSwimmerName extends StringFunction {
    private int colIdx = -1;
	/**
	 * Must match the literal prefix built in getExpression, or relay names pass through
	 * unformatted.
	 */
	private static final String RELAY_TEAM = "Relay Team ";
    public TouchpadEventSwimmerName() {
        super(DB.touchpad_entry.id, "swimmer_name");
    }

    @Override
    public String getExpression() {
        // The left join keeps relay entries that have no swimmer identity; the subquery is
        // correlated on entry.id = touchpad_entry.id.
        return "(SELECT (case ev.relay when 1 then 'Relay Team ' || entry.teamName else sid.firstname || ' ' || sid.lastName end) as name " +
                "from touchpad_entry entry " +
                "inner join touchpad_event ev on ev.id = entry.eventid " +
                "left join swimmer_identity sid on sid.id = entry.swimmerID where entry.id = touchpad_entry.id) AS " + getAliasName();
    }

    @Override
    public Object getFormattedValue(FieldDataSource data, I18N r) {
        if(data instanceof ManagedResultRow) {
            ManagedResultRow row = (ManagedResultRow)data;
            if(colIdx == -1)
                colIdx = row.getColumnIndex(this);
            String object = (String) row.getObject(colIdx);

			// For example "Relay Team A" becomes the localized relay label filled with "A"; a null
			// name is returned as is.
			if(object != null && object.startsWith(RELAY_TEAM)) {
				String rv = object.substring(RELAY_TEAM.length());
				return String.format(r.getString(R.string.relayTeamName), rv);
			}
            return object;
        }
        return "(bad result source)";
    }
}
