/*
 * Selects a swimmer name for each event entry: relay entries use the relay team name and others
 * the member's first and last name joined by a space, and formatting may relabel relay values
 * before display.
 */
package com.elrafen.db.properties.psuedo;

import com.elrafen.db.I18N;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;
import com.elrafen.ondeckparent.R;

public class EventSwimmerName extends StringFunction {
    /**
     * Result column index, looked up on the first formatted row and reused afterwards, so one
     * instance should read rows of one column layout.
     */
    private int colIdx = -1;
    public EventSwimmerName() {
        super(DB.event_entry.dbid, "swimmer_name");
    }

    @Override
    public String getExpression() {
        // If no member row matches swimmerID, the subquery yields null.
        return "(CASE WHEN event_entry.isRelay = 1 " +
                "THEN event_entry.relayTeamName " +
                "ELSE (SELECT firstName || ' ' || lastName FROM member WHERE member.id = event_entry.swimmerID) END) AS " + getAliasName();
    }

    @Override
    public Object getFormattedValue(FieldDataSource data, I18N r) {
        if(data instanceof ManagedResultRow) {
            ManagedResultRow row = (ManagedResultRow)data;
            if(colIdx == -1)
                colIdx = row.getColumnIndex(this);
            String object = (String) row.getObject(colIdx);
            // A one-character value is taken as a relay team letter and wrapped in the localized
            // relay label; a null value is returned as is.
            if(object != null && object.length() == 1) {
                return String.format(r.getString(R.string.relayTeamName), object);
            }
            return object;
        }
        return "(bad result source)";
    }
}
