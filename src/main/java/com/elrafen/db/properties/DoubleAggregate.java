package com.elrafen.db.properties;

import com.elrafen.db.spec.DoubleColumnSpec;

/**
 * External functions and aggregates aren't tied to a specific ManagedObject, so the 
 * target argument below is allowed to be null, since it is ignored.
 */
public class DoubleAggregate extends DoubleProperty {
	/**
	 * One column spec is shared by every aggregate; the owning object is null, so set and other
	 * target-touching calls must stay overridden.
	 */
	private static DoubleColumnSpec spec = new DoubleColumnSpec("f()");
	private String tableName;
	private String columnName;

	public DoubleAggregate(String tableName, String function) {
		super(null, spec);
		this.tableName = tableName;
		this.columnName = function;
	}

	/**
	 * An aggregate is computed by the query, so writes are ignored and reads return fixed
	 * placeholders.
	 */
	@Override
	public void set(double value) {
	}

	@Override
	public double get() {
		return 0;
	}

	@Override
	public boolean equals(double value) {
		return false;
	}
	@Override
	public String toString() {
		return "0.0";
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
	public void clearCachedData() {}
	
	@Override
	public String getFullyQualifiedColumnName() {
		// The qualified name is the whole function expression, for example sum(t.c), so it can be
		// placed in a select list as is.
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
