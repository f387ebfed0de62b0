/*
 * Base for a computed integer column whose SQL a subclass supplies in getExpression. It can be
 * bound either to a target object directly or to the target of an existing property; either way
 * the column, alias and qualified names all return the alias, and equality and hashing use only
 * the alias.
 */
package com.elrafen.db.properties.psuedo;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.spec.IntColumnSpec;

public abstract class IntFunction extends IntProperty {

    private String asName;

    /**
     * Used when the expression is tied to a table rather than to one of its properties.
     */
    public IntFunction(ManagedObject target, String asName) {
        super(target, new IntColumnSpec<>("f"));
        this.asName = asName;
    }

    public IntFunction(ManagedObjectProperty columnAppliedTo, String asName) {
        super(columnAppliedTo.getTarget(), new IntColumnSpec<>("f"));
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
     * Any two IntFunction instances, of whatever subclass, are equal when their aliases match,
     * which keeps equals consistent with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;

        if(obj instanceof IntFunction) {
            IntFunction other = (IntFunction)obj;
            return getAliasName().equals(other.getAliasName());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return asName.hashCode();
    }
}
