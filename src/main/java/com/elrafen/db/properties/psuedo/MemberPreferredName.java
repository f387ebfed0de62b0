/*
 * Selects a member's display name: the preferred name when it is non-empty, otherwise the first
 * name, followed by a space and the last name; formatting returns the raw string.
 */
package com.elrafen.db.properties.psuedo;

import com.elrafen.db.I18N;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

public class MemberPreferredName extends StringFunction {
    private int colIdx = -1;
    public MemberPreferredName() {
        super(DB.member.dbid, "member_preferred_name");
    }

    @Override
    public String getExpression() {
        // length of a null preferredName is null, which is not greater than 0, so a null preferred
        // name also falls back to firstName.
        return "(CASE WHEN length(member.preferredName) > 0 " +
                "THEN member.preferredName " +
                "ELSE member.firstName END) " +
                "|| ' ' || member.lastName AS " + getAliasName();
    }

    @Override
    public Object getFormattedValue(FieldDataSource data, I18N r) {
        if(data instanceof ManagedResultRow) {
            ManagedResultRow row = (ManagedResultRow)data;
            if(colIdx == -1)
                colIdx = row.getColumnIndex(this);
            return (String) row.getObject(colIdx);
        }
        return "(bad result source)";
    }
}
