/*
 * Stores one trimmed message string per canned_message row, on top of the ManagedRemoteObject
 * columns. Static column specs feed the per-instance property, which getProperties joins after the
 * inherited ones.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.TrimmedStringProperty;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;

public class CannedMessage extends ManagedRemoteObject<CannedMessage> {
	public static final String TABLE_NAME = "canned_message";
	public static final StringColumnSpec<CannedMessage> MESSAGE = new StringColumnSpec<CannedMessage>("message");
	/**
	 * The static columnNames array is built from this list, so this declaration must precede it in
	 * the static initialization order.
	 */
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(
			ManagedRemoteObject.columns, MESSAGE);
	public static final String[] columnNames = initializeColumnNames(columns);

	public final TrimmedStringProperty<CannedMessage> message = new TrimmedStringProperty<CannedMessage>(
			this, MESSAGE);

	public CannedMessage() {
	}

	/**
	 * Sets only the dbid. The message and the remaining properties keep their defaults until they
	 * are assigned or loaded.
	 */
	public CannedMessage(int dbid) {
		this.dbid.set(dbid);
	}

	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM pom) {
		// Returns null rather than an empty list, so any caller iterating the children must treat
		// null as having none.
		return null;
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public CannedMessage makeTemplate() {
		return new CannedMessage();
	}

	@Override
	protected void clearCachedData() {
	}

	@Override
	public ArrayList<ColumnSpec<?>> getColumnSpecs() {
		return columns;
	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(), message);
	}

}
