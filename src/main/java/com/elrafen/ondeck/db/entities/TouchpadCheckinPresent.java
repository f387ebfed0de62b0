/*
 * Maps one row of the touchpad_checkin_present table, which ties a required entry identifier
 * (entryDBID, rejected when null) to a TouchpadCheckin through a foreign key. The static column
 * specs are appended to the inherited EditableRemoteObject columns once, at class load, and all
 * instances share them. Each instance binds its own properties to those specs. Only entryDBID is
 * written as an XML attribute, and no XML children are produced.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.validation.NotNullValidator;
import com.elrafen.db.xml.PushableLongColumn;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;

public class TouchpadCheckinPresent extends EditableRemoteObject<TouchpadCheckinPresent> {
	public static final String TABLE_NAME = "touchpad_checkin_present";
	public static final PushableLongColumn<TouchpadCheckinPresent> ENTRY_DBID = new PushableLongColumn<TouchpadCheckinPresent>("entryDBID", null, NotNullValidator.validator);
	public static final FKColumnSpec<TouchpadCheckinPresent, TouchpadCheckin> CHECKIN = new FKColumnSpec<TouchpadCheckinPresent, TouchpadCheckin>("checkin", TouchpadCheckinPresent.class, TouchpadCheckin.class); 
	/**
	 * Static initializers run top to bottom, so ENTRY_DBID and CHECKIN must be declared above this
	 * line, and columnNames must come after it because it is derived from this list.
	 */
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(EditableRemoteObject.columns, ENTRY_DBID, CHECKIN);
	public static final String[] columnNames = initializeColumnNames(columns);

	public final LongProperty<TouchpadCheckinPresent> entryDBID = new LongProperty<TouchpadCheckinPresent>(this, ENTRY_DBID);	
	public final FKProperty<TouchpadCheckinPresent, TouchpadCheckin> checkin = new FKProperty<TouchpadCheckinPresent, TouchpadCheckin>(this, CHECKIN);

	public TouchpadCheckinPresent() {
		// Creates an instance with no POM and without requesting a generated DBID, the same state
		// that makeTemplate produces.
		super(null, false);
	}

	public TouchpadCheckinPresent(POM em, boolean generateDBID) {
		super(em, generateDBID);
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public ArrayList<ColumnSpec<?>> getColumnSpecs() {
		return columns;
	}

	@Override
	public ManagedObjectProperty<?>[] getPropertiesForXMLAttributes() {
		// The checkin foreign key is left out of the XML attributes, so only entryDBID is
		// streamed.
		return new ManagedObjectProperty<?>[] { entryDBID };
	}

	@Override
	public TouchpadCheckinPresent makeTemplate() {
		return new TouchpadCheckinPresent(null, false);
	}
	
	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
		return null;
	}

	@Override
	protected void clearCachedData() {
	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		// Appends the two local properties after the inherited ones, in the same order as their
		// specs in columns.
		return joinedProperties(super.getProperties(),
				entryDBID, checkin);
	}
}
