/*
 * Base for a computed column holding a time in hundredths of a second, whose SQL a subclass
 * supplies in getExpression. The column, alias and qualified names all return the alias, and
 * equality and hashing use only that alias. Formatting reads the value from a result row and turns
 * it into a time string, signed or not according to the flag set at construction.
 */
package com.elrafen.db.properties.psuedo;

import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.properties.HundrethsSecondProperty;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.ondeck.util.TimeString;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

import java.util.logging.Level;

public abstract class HSecFunction extends HundrethsSecondProperty {

    private String asName;
    /**
     * Chooses between TimeString.toSignedStringFromHS and TimeString.toStringFromHS(tm, 1) when
     * formatting.
     */
    boolean signed = false;

    public HSecFunction(HundrethsSecondProperty columnAppliedTo, String asName, boolean signed) {
        super(columnAppliedTo.getTarget(), new IntColumnSpec<>("f"));
        this.asName = asName;
        this.signed = signed;
    }

    /**
     * Lets a subclass bind to a target object directly when there is no source property to take it
     * from.
     */
    protected HSecFunction(ManagedObject<?> target, String asName, boolean signed) {
        super(target, new IntColumnSpec<>("f"));
        this.asName = asName;
        this.signed = signed;
    }

    @Override
    public boolean isFunctionColumn() {
        return true;
    }

    @Override
    public abstract String getExpression();

    @Override
    public String toString() {
        return "";
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public void clearCachedData() {

    }

    @Override
    public String getFullyQualifiedColumnName() {
        return getColumnName();
    }

    @Override
    public String getTableName() {
        return target.getTableName();
    }

    @Override
    public String getColumnName() {
        return asName;
    }

    @Override
    public String getAliasName() {
        return asName;
    }

    @Override
    public boolean isAggregateColumn() {
        return false;
    }

    @Override
    public Object getFormattedValue(FieldDataSource data, I18N r) {
        if(data instanceof ManagedResultRow) {
            ManagedResultRow row = (ManagedResultRow)data;
            // The column index is looked up on every call, not cached as in the name functions.
            int col = row.getColumnIndex(this);
            Object obj = row.getObject(col);

            // Numbers are truncated with intValue; other values are parsed as text, and if parsing
            // fails the error is logged and -1 is formatted.
            int tm = -1;
            if(obj instanceof Number) {
                tm = ((Number)obj).intValue();
            } else {
                try {
                    tm = Integer.parseInt(obj.toString());
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Unable to format a time.", e);
                }
            }
            return signed ? TimeString.toSignedStringFromHS(tm) : TimeString.toStringFromHS(tm,1);
        }
        return "";
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || ((obj instanceof HSecFunction) && getAliasName().equals(((HSecFunction) obj).getAliasName()));
    }

    @Override
    public int hashCode() {
        return asName.hashCode();
    }
}
