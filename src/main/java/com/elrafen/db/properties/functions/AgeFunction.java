/*
 * Computes in SQL the whole years between a date column and a fixed reference date, under an
 * alias. Each row's result is read into an int array, and nothing is written back to the row
 * object.
 */
package com.elrafen.db.properties.functions;

import com.elrafen.db.Cursor;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.properties.DateProperty;
import com.elrafen.db.properties.psuedo.IntFunction;

public class AgeFunction extends IntFunction {
    private DateProperty<?> column;
    private String referenceDate;

    public AgeFunction(DateProperty<?> columnAppliedTo, String asName, String referenceDate) {
        super(columnAppliedTo, asName);

        this.column = columnAppliedTo;
        this.referenceDate = referenceDate;
    }

    @Override
    public Object allocateColumnArray(int size) {
        return new int[size];
    }

    @Override
    public void copyColumnFromCursor(Cursor c, int row, int columnIndex, Object columnArray) {
        int value= c.getInt(columnIndex);
        int data[] = (int[])columnArray;
        data[row] = value;
    }

    @Override
    public String getExpression() {
        // The year difference loses one when the reference month-day is earlier than the column's;
        // that comparison yields 1 or 0. E.g. column 2000-06-15, reference 2024-03-01: 24 - 1 =
        // 23. referenceDate is spliced in quoted, so it must be text that strftime accepts.
        return String.format("(strftime('%%Y', '%3$s') - strftime('%%Y', %1$s)) - (strftime('%%m-%%d', '%3$s') < strftime('%%m-%%d', %1$s)) AS %2$s",
                target.getTableName() + "." + column.getColumnName(),
                getAliasName(),
                referenceDate);
    }

    @Override
    public void applyRowToManagedObject(ManagedObject obj, Object data, int row) {
        // don't do anything -- this function is read only
    }

}
