/*
 * Builds a SQL SELECT over one or more joined tables from column properties, join definitions,
 * match criteria and sort orders, and collects the criteria's values for binding. setColumns must
 * come first, since the query, getProperties and getFields all read the column list it builds; the
 * other setters may follow in any order and replace or extend their parts. getQuery assembles
 * SELECT, FROM, WHERE, GROUP BY with HAVING, ORDER BY and LIMIT in that order, and refills
 * queryArgs as it goes. getSelectionArgs only reflects the most recent getQuery call, so it should
 * be read after building the query.
 */
package com.elrafen.db.joins;

import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.ManagedResultField;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.SortOrder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public abstract class ManagedJoin<T extends ManagedResultRow> implements ManagedResultRowSource<T> {

    /**
     * Flattened select list: each composite property is replaced by its component columns. Null
     * until setColumns runs.
     */
    ManagedObjectProperty<?>[] columns = null;
    /**
     * The composite properties themselves; they are never selected, but getFields lists them after
     * the selected columns.
     */
    ManagedObjectProperty<?>[] formatOnlyColumn = null;
    TableJoin<?, ?>[] joins = null;
    MatchCriteria[] conditions = null;
    MatchCriteria[] having = null;
    SortOrder[] orderings = null;
    /**
     * Cleared and refilled on each getQuery; WHERE values come first, then HAVING values, matching
     * the order in which their conditions appear in the SQL text.
     */
    ArrayList<String> queryArgs = new ArrayList<String>(10);
    boolean hasAggregates = false;
    boolean distinct = false;
    /**
     * Only a positive value adds a LIMIT clause, so -1 or 0 both mean no limit.
     */
    int limit = -1;

    /**
     * Alias names to leave out of GROUP BY; because matching is by alias, every selected column
     * with that alias is left out.
     */
    private HashSet<String> ungroupedColumns = new HashSet<>();

    /**
     * Call to set result set columns. No other functions may be called until
     * this is done.
     * 
     * @param cols
     */
    public ManagedJoin<T> setColumns(ManagedObjectProperty<?>... cols) {
        // Example: cols a, composite c made of c1 and c2 where c2 is an aggregate, then b, gives
        // columns [a, c1, c2, b], formatOnlyColumn [c] and hasAggregates true. The flag is reset
        // first, so a later call with no aggregates clears it.
        ArrayList<ManagedObjectProperty<?>> selectColumns = new ArrayList<>(30);
        ArrayList<ManagedObjectProperty<?>> formatOnlyColumns = new ArrayList<>(3);
        hasAggregates = false;
        for (ManagedObjectProperty<?> p : cols) {
            if (p.isAggregateColumn()) {
                hasAggregates = true;
            }
            if (p.isCompositeColumn()) {
                selectColumns.addAll(p.getCompositeColumns());
                for (ManagedObjectProperty<?> cp : p.getCompositeColumns()) {
                    if (cp.isAggregateColumn()) {
                        hasAggregates = true;
                        // Stops only the scan of this composite's parts once one aggregate part is
                        // found; the outer loop continues.
                        break;
                    }
                }
                formatOnlyColumns.add(p);
            } else {
                selectColumns.add(p);
            }
        }
        columns = selectColumns.toArray(new ManagedObjectProperty[0]);
        formatOnlyColumn = formatOnlyColumns.toArray(new ManagedObjectProperty[0]);
        return this;
    }

    /**
     * Sets a single join, replacing any joins set before.
     * 
     * @param fkey
     */
    public ManagedJoin<T> setJoinColumns(TableJoin<?, ?> fkey) {
        // The order of joins matters: appendTableList chains each join onto the one before it when
        // they share a table.
        joins = new TableJoin[] { fkey };
        return this;
    }

    /**
     * Two sequential joins, for when a right-hand column cannot be made from a left-join
     * 
     * @param fkey1
     * @param fkey2
     */
    public <A, B, C> ManagedJoin<T> setJoinColumns(TableJoin<A, B> fkey1, TableJoin<B, C> fkey2) {
        // The shared type parameter B makes each join's right side match the next join's left
        // side, which lets appendTableList chain them onto one FROM item.
        joins = new TableJoin[] { fkey1, fkey2 };
        return this;
    }

    /**
     * Three sequential joins, for when a right-hand column cannot be made from a left-join
     * 
     * @param fkey1
     * @param fkey2
     */
    public <A, B, C, D> ManagedJoin<T> setJoinColumns(TableJoin<A, B> fkey1, TableJoin<B, C> fkey2,
                    TableJoin<C, D> fkey3) {
        joins = new TableJoin[] { fkey1, fkey2, fkey3 };
        return this;
    }

    /**
     * Four sequential joins, for when a right-hand column cannot be made from a left-join
     * 
     * @param fkey1
     * @param fkey2
     */
    public <A, B, C, D, E> ManagedJoin<T> setJoinColumns(TableJoin<A, B> fkey1, TableJoin<B, C> fkey2,
                    TableJoin<C, D> fkey3, TableJoin<D, E> fkey4) {
        joins = new TableJoin[] { fkey1, fkey2, fkey3, fkey4 };
        return this;
    }

    /**
     * Five sequential joins, for when a right-hand column cannot be made from a left-join
     * 
     * @param fkey1
     * @param fkey2
     */
    public <A, B, C, D, E, F> ManagedJoin<T> setJoinColumns(TableJoin<A, B> fkey1, TableJoin<B, C> fkey2,
                    TableJoin<C, D> fkey3, TableJoin<D, E> fkey4, TableJoin<E, F> fkey5) {
        joins = new TableJoin[] { fkey1, fkey2, fkey3, fkey4, fkey5 };
        return this;
    }

    /**
     * Six sequential joins, for when a right-hand column cannot be made from a left-join
     * 
     * @param fkey1
     * @param fkey2
     */
    public <A, B, C, D, E, F, G> ManagedJoin<T> setJoinColumns(TableJoin<A, B> fkey1, TableJoin<B, C> fkey2,
                    TableJoin<C, D> fkey3, TableJoin<D, E> fkey4, TableJoin<E, F> fkey5, TableJoin<F, G> fkey6) {
        joins = new TableJoin[] { fkey1, fkey2, fkey3, fkey4, fkey5, fkey6 };
        return this;
    }

    /**
     * Seven sequential joins, for when a right-hand column cannot be made from
     * a left-join
     * 
     * @param fkey1
     * @param fkey2
     */
    public <A, B, C, D, E, F, G, H> ManagedJoin<T> setJoinColumns(TableJoin<A, B> fkey1, TableJoin<B, C> fkey2,
                    TableJoin<C, D> fkey3, TableJoin<D, E> fkey4, TableJoin<E, F> fkey5, TableJoin<F, G> fkey6,
                    TableJoin<G, H> fkey7) {
        joins = new TableJoin[] { fkey1, fkey2, fkey3, fkey4, fkey5, fkey6, fkey7 };
        return this;
    }

    /**
     * Sets search conditions, replacing any conditions set before.
     * 
     * @param criteria
     */
    public ManagedJoin<T> setCondition(MatchCriteria... criteria) {
        // The array is stored as passed, so calling with no arguments leaves an empty array and no
        // WHERE clause is written.
        conditions = criteria;
        return this;
    }

    /**
     * Adds search conditions to existing conditions.
     * @param criteria
     */
    public ManagedJoin<T> addConditions(MatchCriteria... criteria) {
        if (conditions == null) {
            conditions = criteria;
        } else {
            // Existing conditions stay first and the new ones follow; for example, 2 existing plus
            // 1 new gives a 3-element array.
            MatchCriteria[] newConditions = new MatchCriteria[conditions.length + criteria.length];
            System.arraycopy(conditions, 0, newConditions, 0, conditions.length);
            System.arraycopy(criteria, 0, newConditions, conditions.length, criteria.length);
            conditions = newConditions;
        }
        return this;
    }

    /**
     * Sets ordering, replacing any ordering set before.
     * 
     * @param orders
     */
    public ManagedJoin<T> setOrder(SortOrder... orders) {
        this.orderings = orders;
        return this;
    }

    public String getQuery() {

        // Cleared so repeated calls, including the one inside toString, do not pile up duplicate
        // values.
        queryArgs.clear();
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        if (distinct) {
            sql.append("DISTINCT ");
        }

        // The column list must already be set, as the loop reads it directly.
        appendSelectColumns(sql);

        sql.append(" FROM ");
        appendTableList(sql);

        // conditions as zero args is treated as no conditions
        appendWhereClause(sql);

        // GROUP BY, and with it HAVING, is written only when a column is an aggregate, so
        // aggregate filters are dropped otherwise.
        if (hasAggregates()) {
            appendGroupings(sql);
        }

        // order by as zero args is treated as no ordering
        if (isOrdered()) {
            appendOrderBy(sql);
        }

        if (limit > 0) {
            sql.append(" LIMIT " + limit);
        }

        return sql.toString();
    }

    protected final void appendOrderBy(StringBuffer sql) {
        sql.append(" ORDER BY ");
        boolean hasOrders = false;
        for (SortOrder order : orderings) {
            if (hasOrders) {
                sql.append(", ");
            } else {
                hasOrders = true;
            }
            sql.append(order.toString());
        }

    }

    protected final boolean isOrdered() {
        return (orderings != null && orderings.length > 0);
    }

    /**
     * Keeps a non-aggregate column out of GROUP BY; it must be called before getQuery to take
     * effect.
     */
    public void setColumnUngrouped(ManagedObjectProperty<?> p) {
        ungroupedColumns.add(p.getAliasName());
    }

    /**
     * Groups by the fully qualified name of every non-aggregate column not marked ungrouped.
     * Example: columns A.x, COUNT(B.y) and A.z, with A.z marked ungrouped, gives " GROUP BY A.x".
     * HAVING values are appended after the WHERE values already in queryArgs.
     */
    protected void appendGroupings(StringBuffer sql) {
        StringBuffer clause = new StringBuffer();
        clause.append(" GROUP BY ");
        boolean hasGrouping = false;

        for (ManagedObjectProperty<?> p : columns) {
            if (!p.isAggregateColumn() && !ungroupedColumns.contains(p.getAliasName())) {
                if (hasGrouping) {
                    clause.append(", ");
                } else {
                    hasGrouping = true;
                }
                clause.append(p.getFullyQualifiedColumnName());
            }
        }

        // When every column is an aggregate or ungrouped, neither GROUP BY nor HAVING is written.
        if (hasGrouping) {
            sql.append(clause);

            if (having != null && having.length > 0) {
                sql.append(" HAVING ");
                boolean hasHaving = false;
                for (MatchCriteria crit : having) {
                    if (hasHaving) {
                        sql.append(" AND ");
                    } else {
                        hasHaving = true;
                    }
                    sql.append(crit.getCondition());
                    crit.appendTargetValues(queryArgs);
                }
            }
        }
    }

    protected final boolean hasAggregates() {
        return hasAggregates;
    }

    private void appendWhereClause(StringBuffer sql) {

        boolean hasCond = false;
        if (conditions != null && conditions.length != 0) {
            sql.append(" WHERE ");

            if (conditions != null) {
                for (MatchCriteria c : conditions) {
                    if (hasCond) {
                        sql.append(" AND ");
                    } else {
                        hasCond = true;
                    }
                    sql.append(c.getCondition());
                    // Each criterion appends its own values right after its condition text,
                    // keeping arguments in step with the SQL.
                    c.appendTargetValues(queryArgs);
                }
            }
        }
    }

    private void appendSelectColumns(StringBuffer sql) {
        boolean hasCol = false;
        for (ManagedObjectProperty p : columns) {
            if (hasCol) {
                sql.append(", ");
            } else {
                hasCol = true;
            }
            // Uses the property's expression rather than its bare column name, so aggregates and
            // aliases appear as each property defines them.
            sql.append(p.getExpression());
        }
    }

    /**
     * Writes the FROM list: tables used by the columns but not covered by any join come first,
     * separated by commas, followed by the joins.
     */
    private void appendTableList(StringBuffer sql) {
        HashSet<String> unjoinedTableNames = new HashSet<>(5);

        for (ManagedObjectProperty<?> prop : columns) {
            unjoinedTableNames.add(prop.getTableName());
        }

        // True only when no joins are given and every column comes from one table; that is the one
        // case where a table with no join is allowed.
        boolean isSingleTableQuery = true && (joins == null || joins.length == 0) && unjoinedTableNames.size() == 1;

        if (joins != null && joins.length > 0) {

            // ensure that all tables have joins associated with them
            String[] names = unjoinedTableNames.toArray(new String[unjoinedTableNames.size()]);
            for (String nm : names) {
                for (TableJoin<?, ?> join : joins) {
                    if (join.includesTableNamed(nm)) {
                        unjoinedTableNames.remove(nm);
                    }
                }
            }
        }

        // Example: columns from tables X and Y with no joins leaves both uncovered and not
        // single-table, so this throws.
        if (!(isSingleTableQuery || unjoinedTableNames.isEmpty())) {
            throw new RuntimeException("All tables must be in a join!");
        }

        // add remaining tables to from clause
        boolean hasOne = false;
        // By this point the set holds at most one name: the single table when no joins are given.
        for (Iterator<String> ni = unjoinedTableNames.iterator(); ni.hasNext();) {
            if (hasOne) {
                sql.append(",");
            } else {
                hasOne = true;
            }
            sql.append(ni.next());
        }

        // append Joins to left
        TableJoin<?, ?> lastJoin = null;
        // Example with a join A to B followed by a join B to C: the first writes "A LEFT JOIN B ON
        // A.a = B.b", and the second shares B, so it is extended to " LEFT JOIN C ON B.x = C.y"
        // instead of being added as a new comma-separated item.
        if (joins != null) {
            for (TableJoin<?, ?> join : joins) {

                boolean isAssociative = associatedJoins(join, lastJoin);
                if (hasOne && !isAssociative) {
                    sql.append(",");
                } else {
                    hasOne = true;
                }

                if (isAssociative) {
                    sql.append(getAssociativeExtension(lastJoin, join));
                } else {
                    sql.append(join.getFromClause());
                }
                lastJoin = join;
            }
        }
    }

    /**
     * Rewrites j2's FROM clause so it continues j1's join chain: the table j2 shares with j1 must
     * not be named again, so only j2's other table and its ON condition are kept.
     */
    private String getAssociativeExtension(TableJoin<?, ?> j1, TableJoin<?, ?> j2) {

        String sharedTableName = null;
        // find shared name
        for (String nm : j1.getTableNames()) {
            if (j2.includesTableNamed(nm)) {
                sharedTableName = nm;
                break;
            }
        }

        if (sharedTableName == null) {
            throw new RuntimeException("Cound not find shared table name in associative join!");
        }
        String s;

        String fromClause = j2.getFromClause();

        // The shared table is on j2's left, so only that prefix is removed; for "B LEFT JOIN C ON
        // B.x = C.y" this leaves " LEFT JOIN C ON B.x = C.y".
        if (fromClause.startsWith(sharedTableName)) {
            if (fromClause.contains("RIGHT JOIN")) {
                throw new RuntimeException(
                        "SQLite does not support RIGHT JOIN, and associative joins cannot be automatically reversed. Try rearranging your join columns, if possible");
            }
            s = fromClause.substring(sharedTableName.length());
        } else if (fromClause.contains("INNER JOIN")) {
            // The shared table is on the right, so j2's first token, its left table, is joined
            // instead; "C INNER JOIN B ON C.z = B.w" becomes " INNER JOIN C ON C.z = B.w".
            s = " INNER JOIN " + fromClause.substring(0, fromClause.indexOf(' '));
            final int onidx = fromClause.toUpperCase().indexOf(" ON ");
            if (onidx > 0) {
                s += fromClause.substring(onidx);
            }
        } else if (fromClause.contains("RIGHT JOIN")) {
            // Swapping sides turns RIGHT into LEFT so the same table keeps all its rows.
            s = " LEFT JOIN " + fromClause.substring(0, fromClause.indexOf(' '));
            final int onidx = fromClause.toUpperCase().indexOf(" ON ");
            if (onidx > 0) {
                s += fromClause.substring(onidx);
            }
        }

        else {
            // Reached, for example, by a LEFT JOIN whose shared table is on the right, which
            // cannot be turned around.
            throw new RuntimeException("Unable to create associative join. Try modifying your arguments to setJoinColumns.");
        }

        return s;
    }

    /**
     * True when any table of j1 is also named in j2; a null join, such as before the first join,
     * is never associative.
     */
    private boolean associatedJoins(TableJoin<?, ?> j1, TableJoin<?, ?> j2) {
        if (j1 == null || j2 == null) {
            return false;
        }

        for (String nm : j1.getTableNames()) {
            if (j2.includesTableNamed(nm)) {
                return true;
            }
        }

        return false;
    }

    public final String[] getSelectionArgs() {
        // Empty before the first getQuery call.
        return queryArgs.toArray(new String[0]);
    }

    @Override
    public ManagedObjectProperty<?>[] getProperties() {
        return columns;
    }

    /**
     * Selected columns come first so their positions match the SQL result columns; with no
     * composites the columns array itself is returned.
     */
    public ManagedResultField[] getFields() {
        ManagedResultField[] rv;
        if (formatOnlyColumn.length == 0) {
            rv = columns;
        } else {
            rv = new ManagedResultField[columns.length + formatOnlyColumn.length];
            System.arraycopy(columns, 0, rv, 0, columns.length);
            System.arraycopy(formatOnlyColumn, 0, rv, columns.length, formatOnlyColumn.length);
        }

        return rv;
    }

    @Override
    public String toString() {
        StringBuffer args = new StringBuffer("[ ");
        boolean hasEntry = false;
        // The arguments are read here, before getQuery runs below and rebuilds them, so they come
        // from the previous query build.
        for (String s : getSelectionArgs()) {

            if (hasEntry) {
                args.append(" | ");
            } else {
                hasEntry = true;
            }

            args.append(s);
        }

        args.append(" ]");

        return String.format("%s\n%s", getQuery(), args.toString());
    }

    /**
     * Used only when a GROUP BY is written; otherwise it is ignored.
     */
    public void setAggregateFilter(MatchCriteria... criteria) {
        having = criteria;
    }

    public ManagedJoin<T> setDistinct(boolean b) {
        distinct = b;
        return this;
    }

    /**
     * Zero or a negative value means no LIMIT clause.
     */
    public void setLimit(int i) {
        limit = i;
    }
}
