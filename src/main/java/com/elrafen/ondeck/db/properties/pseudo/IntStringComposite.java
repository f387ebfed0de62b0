/*
 * Presents an int column and a string column joined with the SQL || operator as one computed
 * string column named asName. The spec handed to the superclass has an empty name, so every naming
 * method is overridden to report asName instead, and equality and hashing depend only on that
 * alias.
 */
package com.elrafen.ondeck.db.properties.pseudo;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.spec.StringColumnSpec;

public class IntStringComposite extends StringProperty {
    private final String asName;
    private final StringProperty strProp;
    private final IntProperty iProp;

    public <T extends ManagedObject<T>> IntStringComposite (T target,
            String asName, IntProperty<T> iprop,
            StringProperty<T> sprop) {
        // The placeholder spec carries no real column; getColumnName, getAliasName and
        // getFullyQualifiedColumnName supply the alias instead.
        super(target, new StringColumnSpec<>(""));
        this.asName = asName;
        this.strProp = sprop;
        this.iProp = iprop;
    }

    @Override
    public String toString() {
        return asName;
    }

    @Override
    public boolean isNull() {
        // Always reports a value, since the expression is computed by the query rather than stored
        // here.
        return false;
    }

    @Override
    public void clearCachedData() {
    }

    @Override
    public boolean isFunctionColumn() {
        return true;
    }

    @Override
    public String getExpression() {
        // Both operands use fully qualified names so the expression stays unambiguous in joins,
        // and the result is labelled with asName.
        return String.format("(%s || %s) AS %s", iProp.getFullyQualifiedColumnName(), strProp.getFullyQualifiedColumnName(), asName);
    }

    @Override
    public String getFullyQualifiedColumnName() {
        return asName;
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

    /**
     * Two composites with the same alias are equal even when built from different columns, which
     * agrees with hashCode hashing that same alias.
     */
    @Override
    public boolean equals(Object obj) {
        boolean bEquals = this == obj;
        if (!bEquals) {
            if (obj instanceof IntStringComposite) {
                IntStringComposite b = (IntStringComposite) obj;
                bEquals = this.getAliasName().equals(b.getAliasName());
            }
        }

        return bEquals;

    }

    @Override
    public int hashCode() {
        return this.asName.hashCode();
    }
}
