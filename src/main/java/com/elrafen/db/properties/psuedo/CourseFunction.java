/*
 * Base for a computed course-valued column whose SQL comes from a subclass's getExpression, bound
 * to the same target object as the property it is applied to. The column, alias and fully
 * qualified names all resolve to the alias passed in, and equality and hashing use that alias
 * alone.
 */
package com.elrafen.db.properties.psuedo;

import com.elrafen.ondeck.db.properties.CourseProperty;
import com.elrafen.ondeck.db.spec.CourseColumnSpec;

public abstract class CourseFunction extends CourseProperty {

    /**
     * Alias under which the expression is selected; it also serves as the column name, so it must
     * be non-null for hashCode to work.
     */
    private String asName;

    public CourseFunction(CourseProperty columnAppliedTo, String asName) {
        super(columnAppliedTo.getTarget(), new CourseColumnSpec<>("course"));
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
        // No table prefix is added, since the value is addressed by its alias.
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

        if(obj instanceof CourseFunction) {
            CourseFunction other = (CourseFunction)obj;
            return getAliasName().equals(other.getAliasName());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return asName.hashCode();
    }
}
