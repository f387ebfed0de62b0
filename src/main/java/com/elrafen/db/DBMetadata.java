/*
 * Maps the one-row metadata table, a vid and a version number, onto the managed-object machinery
 * through the static column specs and per-instance properties that every managed entity supplies.
 */
package com.elrafen.db;

import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.LongColumnSpec;

import java.util.ArrayList;

/**
 * The row that records the schema version of a database; POM keeps it under vid 1.
 */
public class DBMetadata extends ManagedObject<DBMetadata> {

	public static final String TABLE_NAME = "tuorm_meta";

	public static final LongColumnSpec<DBMetadata> VID = new LongColumnSpec<DBMetadata>("vid", null, null);
	public static final IntColumnSpec<DBMetadata> VERSION = new IntColumnSpec<DBMetadata>("version");

	/**
	 * Inherited columns come first, then vid and version; columnNames is built from this list, so
	 * it must stay declared after it.
	 */
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedObject.columns, VID, VERSION);
	public static final String[] columnNames = initializeColumnNames(columns);

	public final LongProperty<DBMetadata> vid = new LongProperty<DBMetadata>(this, VID);
	public final IntProperty<DBMetadata> version = new IntProperty<DBMetadata>(this, VERSION);

	/**
	 * Nothing is cached for this row.
	 */
	@Override
	protected void clearCachedData() {
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public ArrayList<ColumnSpec<?>> getColumnSpecs() {
		return columns;
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public DBMetadata makeTemplate() {
		return new DBMetadata();
	}

	@Override
	public ManagedObjectProperty[] getProperties() {
		// Properties follow the same order as the column specs.
		return joinedProperties(super.getProperties(), vid, version);
	}
}
