package com.elrafen.db.joins;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.properties.ManagedObjectProperty;

/**
 * Joins two tables on an explicit pair of columns
 *
 */
public class CustomJoin<A extends ManagedObject<?>, B extends ManagedObject<?>> implements TableJoin<A, B> {

    /**
     * Table and column names are read once in the constructor; later changes to the properties do
     * not reach the generated clause.
     */
    final String leftTable, rightTable, leftColumn, rightColumn;
    final JoinType kind;

    /**
     * Creates a table join with a given type and explicit ON condition
     * 
     * @param type
     *            The type of join (LEFT or INNER)
     * @param leftCol
     *            The left-hand column in the join
     * @param rightCol
     *            The right-hand column in the join
     */
    public CustomJoin(JoinType type, ManagedObjectProperty<A> leftCol, ManagedObjectProperty<B> rightCol) {
        leftTable = leftCol.getTableName();
        rightTable = rightCol.getTableName();
        leftColumn = leftCol.getColumnName();
        rightColumn = rightCol.getColumnName();
        kind = type;
    }

    @Override
    public String getFromClause() {
        // Argument 5 is the enum name, so the clause reads "left LEFT JOIN right ON left.lc =
        // right.rc"; ManagedJoin relies on the left table name coming first and on the " ON " text
        // when it chains joins.
        return String.format("%1$s %5$s JOIN %2$s ON %1$s.%3$s = %2$s.%4$s", leftTable, rightTable, leftColumn, rightColumn,
                        kind);
    }

    @Override
    public boolean includesTableNamed(String tableName) {
        // Match ignores case, so a column whose table name differs only in case from the join's
        // still counts as joined.
        return leftTable.equalsIgnoreCase(tableName) || rightTable.equalsIgnoreCase(tableName);
    }

    @Override
    public String[] getTableNames() {
        return new String[] { leftTable, rightTable };
    }

    public enum JoinType {
        LEFT, INNER
    }

}
