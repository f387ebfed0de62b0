/*
 * Builds a SQL substr expression over a string or date column under an alias, optionally wrapped
 * in upper() or lower(). Each row's result is read into a String array, and nothing flows back to
 * the row object. Date columns take their start and length from the chosen component and never use
 * case options.
 */
package com.elrafen.db.properties.functions;

import com.elrafen.db.Cursor;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.properties.DateProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.properties.psuedo.StringFunction;

public class SubstringFunction extends StringFunction {
    /**
     * Bit flags; they can be combined in options.
     */
    public static final int OPTION_UPPER_CASE = 1;
    public static final int OPTION_LOWER_CASE = 2;

    private int options = 0;
    private ManagedObjectProperty<?> column;
    private int start;
    private int length;

    public SubstringFunction(DateProperty<?> columnAppliedTo, String asName, DateProperty.Component component) {
        super(columnAppliedTo, asName);

        this.column = columnAppliedTo;
        this.options = 0; // no upper/lower case for date components
        // Start and length come from the component's own SQLite positions within the stored date
        // text.
        this.start = component.sqliteSubstringStart();
        this.length = component.sqliteSubstringLength();
    }

    public SubstringFunction(StringProperty<?> columnAppliedTo, String asName, int start, int length, int options) {
        super(columnAppliedTo, asName);

        this.column = columnAppliedTo;
        this.options = options;
        this.start = start;
        this.length = length;
    }

    @Override
    public Object allocateColumnArray(int size) {
        return new String [size];
    }

    @Override
    public void copyColumnFromCursor(Cursor c, int row, int columnIndex, Object columnArray) {
        String value= c.getString(columnIndex);
        String data[] = (String[])columnArray;
        data[row] = value;
    }

    @Override
    public String getExpression() {
        String prefix = "";

        if((options & OPTION_LOWER_CASE) == OPTION_LOWER_CASE) {
            prefix = "lower(";
        }
        // Checked after lower, so when both bits are set (options 3), upper wins.
        if((options & OPTION_UPPER_CASE) == OPTION_UPPER_CASE) {
            prefix = "upper(";
        }

        // The closing parenthesis is added for any nonzero options.
        boolean hasOptions = options != 0;

        // Length 0 leaves out the third argument, so substr runs to the end of the text. E.g.
        // start 1, length 1, upper, table person, column name, alias a gives
        // upper(substr(person.name,1,1)) AS a.
        return length == 0
                ? String.format("%4$ssubstr(%1$s,%2$d)%5$s AS %3$s",
                      target.getTableName() + "." + column.getColumnName(),
                      start, getAliasName(), prefix, hasOptions ? ")" : "")
                : String.format("%5$ssubstr(%1$s,%2$d,%3$d)%6$s AS %4$s",
                target.getTableName() + "." + column.getColumnName(),
                start,
                length,
                getAliasName(),
                prefix,
                hasOptions ? ")" : "");
    }

    @Override
    public void applyRowToManagedObject(ManagedObject obj, Object data, int row) {
        // don't do anything -- this function is read only
    }

}
