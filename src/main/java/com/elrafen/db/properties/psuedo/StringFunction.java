/*
 * Base for a computed text column whose SQL a subclass supplies in getExpression, bound to the
 * target of the property it is applied to. The column, alias and qualified names all return the
 * alias, and equality and hashing use only that alias.
 */
package com.elrafen.db.properties.psuedo;

import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.spec.StringColumnSpec;

public abstract class StringFunction extends StringProperty {

    /**
     * Alias of the expression; the subclasses append it after AS in their SQL so the result column
     * carries this name.
     */
    private String asName;

    public StringFunction(ManagedObjectProperty columnAppliedTo, String asName) {
        super(columnAppliedTo.getTarget(), new StringColumnSpec<>("f"));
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

    /**
     * Instances of different subclasses sharing an alias compare equal; EventSwimmerName and
     * TouchpadEventSwimmerName both use swimmer_name.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;

        if(obj instanceof StringFunction) {
            StringFunction other = (StringFunction)obj;
            return getAliasName().equals(other.getAliasName());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return asName.hashCode();
    }
}
