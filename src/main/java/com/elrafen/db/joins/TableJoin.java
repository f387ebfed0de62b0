/*
 * Describes a table join: the tables it names and the FROM clause text it produces.
 */
package com.elrafen.db.joins;

public interface TableJoin<A,B> {

	public boolean includesTableNamed(String tableName);
	public abstract String getFromClause();
	public abstract String[] getTableNames();

	

}
