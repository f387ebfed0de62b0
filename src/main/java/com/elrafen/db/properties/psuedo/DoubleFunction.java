/*
 * Base for a computed double-valued column whose SQL a subclass supplies in getExpression. Unlike
 * the other bases in this package, its column spec copies the name of the source property's spec,
 * yet the column, alias and qualified names still all return the alias. Equality and hashing use
 * only the alias.
 */
package com.elrafen.db.properties.psuedo;

import com.elrafen.db.properties.DoubleProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.spec.DoubleColumnSpec;

public abstract class DoubleFunction extends DoubleProperty {

    private String asName;

    public DoubleFunction(ManagedObjectProperty<?> columnAppliedTo, String asName) {
        // The spec takes the source column's name; for example a source spec named price gives a
        // spec named price, while getColumnName still returns asName.
        super(columnAppliedTo.getTarget(), new DoubleColumnSpec<>(columnAppliedTo.getColumnSpec().getName()));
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
    public boolean equals(Object obj) {
        if(this == obj) return true;

        if(obj instanceof DoubleFunction) {
            DoubleFunction other = (DoubleFunction)obj;
            return getAliasName().equals(other.getAliasName());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return asName.hashCode();
    }
}
