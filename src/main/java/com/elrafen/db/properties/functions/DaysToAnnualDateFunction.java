/*
 * Computes in SQL the days from a reference date to the next yearly repeat of a date column's
 * month and day, under an alias. Each row's count is read into an int array;
 * applyRowToManagedObject leaves the row object alone.
 */
package com.elrafen.db.properties.functions;

import com.elrafen.db.Cursor;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.properties.DateProperty;
import com.elrafen.db.properties.psuedo.IntFunction;

public class DaysToAnnualDateFunction extends IntFunction {
    private DateProperty<?> column;
    private String referenceDate;

    public DaysToAnnualDateFunction(DateProperty<?> columnAppliedTo, String asName, String referenceDate) {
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
        // If the reference month-day is past the column's, the repeat falls in the next year,
        // otherwise in the reference year, so a matching month-day gives 0. E.g. reference
        // 2024-11-20, column 1990-03-05: julianday of 2025-03-05 minus 2024-11-20 is 105.
        return String.format("CAST(julianday(" +
                        "        (CASE WHEN strftime('%%m-%%d', '%3$s') > strftime('%%m-%%d', %1$s) " +
                        "              THEN strftime('%%Y', '%3$s') + 1 " +
                        "               ELSE strftime('%%Y', '%3$s') " +
                        "         END) || strftime('-%%m-%%d', %1$s)) " +
                        "   - julianday('%3$s') AS INTEGER) AS %2$s",
                target.getTableName() + "." + column.getColumnName(),
                getAliasName(),
                referenceDate);
    }

    @Override
    public void applyRowToManagedObject(ManagedObject obj, Object data, int row) {
        // don't do anything -- this function is read only
    }

}
