/*
 * Base for a computed date-valued column: a subclass supplies the SQL in getExpression, the table
 * comes from the target of the property it is applied to, and every name accessor returns the
 * alias.
 */
package com.elrafen.db.properties.psuedo;

import com.elrafen.db.properties.DateProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.spec.DateColumnSpec;

public abstract class DateFunction extends DateProperty {

    /**
     * Alias given to the expression; it doubles as the column name.
     */
    private String asName;

    public DateFunction(ManagedObjectProperty columnAppliedTo, String asName) {
        super(columnAppliedTo.getTarget(), new DateColumnSpec<>("f"));
        this.asName = asName;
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
        // Reports the table of the target object, not a table of its own.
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
}
