package com.elrafen.db.queries;

/**
 * Sort specified by column and direction, used in a query in the form "order by xxx asc, yyy desc". Note that no validation on columnName is done
 * to make sure it exists
 */
public class SortOrder {
	private String columnName;
	private boolean ascending;

	public SortOrder(String columnName, boolean ascending) {
		this.columnName = columnName;
		this.ascending = ascending;
	}

	/**
	 * For example "name ASC"; columnName goes into SQL unescaped.
	 */
	public String toString() {
		return String.format("%s %s", columnName, ascending ? "ASC" : "DESC");
	}
	
	// Builds the comma separated ORDER BY list, or null when there are no orders
	public static String toOrderClause(SortOrder[] orders) {
        // Null tells the caller to leave out the ORDER BY.
        if (orders == null || orders.length == 0)
            return null;

        StringBuilder orderBy = new StringBuilder();

        for (int i = 0; i < orders.length; i++) {
            orderBy.append(" ");
            orderBy.append(orders[i].toString());
            // For example two orders give " a ASC, b DESC".
            if (i != orders.length - 1)
                orderBy.append(",");
        }
        return orderBy.toString();
    }

}
