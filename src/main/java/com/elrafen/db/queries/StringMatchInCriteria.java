package com.elrafen.db.queries;

import java.util.ArrayList;

public class StringMatchInCriteria extends MatchCriteria {
    String[] values; // null when the values are inlined in the condition

    public StringMatchInCriteria(String tableName, String colName, String[] values, boolean invert) {
        // An empty values array throws at values[0] in either branch.
        super(tableName + "." + colName + (invert ? " not in (" : " in ("), null);
        // Above 20 values they are written into the condition instead of bound as parameters
        if (values.length > 20) {
            int i;
            // Inlined values are single quoted with embedded quotes doubled.
            for (i = 0; i < values.length - 1; i++)
                condition += quoted(values[i]) + ",";

            condition += quoted(values[i]) + ")";

            this.values = null; // don't track them
        } else {
            // Twenty or fewer are bound, one "?" each, in array order.
            this.values = values;

            for (int i = 0; i < values.length - 1; i++)
                condition += "?,";

            condition += "?)";
        }
    }

    public void appendTargetValues(ArrayList<String> array) {
        if (values != null) {
            for (int i = 0; i < values.length; i++)
                array.add(values[i]);
        }
    }

    static String quoted(String value) {
        // Doubles each single quote, for example "O'Neil" becomes 'O''Neil'; a null value throws.
        String escaped = value.replaceAll("[']", "''");
        return "'" + escaped + "'";
    }
}
