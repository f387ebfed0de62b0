/*
 * Lets an SQL aggregate expression stand where an integer property is expected in a query. It has
 * no object and no stored value; it reports only its table and its expression as the column name,
 * and the value is read from the result.
 */
package com.elrafen.db.properties.psuedo;

import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.spec.IntColumnSpec;

/**
 * An integer aggregate such as count() or sum(); like DoubleAggregate, it belongs to no
 * ManagedObject, so its target is null and the query supplies the value.
 */
public class IntAggregate extends IntProperty {
	private static IntColumnSpec spec = new IntColumnSpec("f()");
	private String tableName;
	private String columnName;

	public IntAggregate(String tableName, String functionExpression) {
		super(null, spec);
		this.tableName = tableName;
		this.columnName = functionExpression;
	}

	/**
	 * Writes are ignored and reads give 0, since there is no object to hold a value.
	 */
	@Override
	public void set(int value) {
	}

	@Override
	public int get() {
		return 0;
	}

	@Override
	public String toString() {
		return "0";
	}

	@Override
	public boolean hasDefaultValue() {
		return false;
	}

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public void clearCachedData() {
	}

	/**
	 * The expression, e.g. "count(*)", goes into SQL unqualified, as given.
	 */
	@Override
	public String getFullyQualifiedColumnName() {
		return columnName;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public String getColumnName() {
		return columnName;
	}

	@Override
	public boolean isAggregateColumn() {
		return true;
	}
}
