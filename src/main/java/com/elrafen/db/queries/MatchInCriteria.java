package com.elrafen.db.queries;

import java.util.ArrayList;

public class MatchInCriteria extends MatchCriteria {
    long[] values; // null when the values are inlined in the condition

    public MatchInCriteria(String tableName, String colName, long[] values, boolean invert) {
        // The condition is built as "table.col in (" and the list is completed below; an empty
        // values array throws at values[0].
        super(tableName + "." + colName + (invert ? " not in (" : " in ("), null);
        // Above 20 values they are written into the condition instead of bound as parameters
        if (values.length > 20) {
            // literal list
            int i;
            // Loop leaves i at the last index, which then gets the closing paren; 21 values give
            // twenty "v," and one "v)".
            for (i = 0; i < values.length - 1; i++)
                condition += values[i] + ",";

            condition += values[i] + ")";

            this.values = null; // don't track them
        } else {
            // param list of values
            this.values = values;

            // One "?" per value, for example three values give "in (?,?,?)".
            for (int i = 0; i < values.length - 1; i++)
                condition += "?,";

            condition += "?)";
        }
    }

    public MatchInCriteria(String tableName, String colName, int[] values, boolean invert) {
        this(tableName, colName, toLongArray(values), invert);
    }

    public void appendTargetValues(ArrayList<String> array) {
        // Null when values were inlined, so there is nothing to bind.
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                // we already know the values
                String val = Long.toString(values[i]);
                array.add(val);
            }
        }
    }

    static long[] toLongArray(int[] values) {
        long[] v = new long[values.length];
        for (int i = 0; i < values.length; i++)
            v[i] = values[i];
        return v;
    }

}
