/*
 * Describes one row of location_to_hide, which links an integer location id to a User through a
 * foreign key. The static specs build the columns list and its name array. Each instance binds one
 * property per spec, and the base class works with the row through getColumnSpecs, getColumnNames
 * and getProperties.
 */
package com.elrafen.ondeck.db.prefs;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;

import java.util.ArrayList;

public class LocationToHide extends ManagedObject<LocationToHide> {
	public static final String TABLE_NAME = "location_to_hide";
	
	public static final IntColumnSpec<LocationToHide> LOCATION_ID = new IntColumnSpec<LocationToHide>("locationID");
	public static final FKColumnSpec<LocationToHide, User> USER = new FKColumnSpec<LocationToHide, User>("user_id", LocationToHide.class, User.class);
	
	/**
	 * Static fields initialise in textual order, so this line must stay below both specs and above
	 * columnNames, or it would be handed nulls.
	 */
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(com.elrafen.db.ManagedObject.columns, LOCATION_ID, USER);
	
	public static final String[] columnNames = initializeColumnNames(columns);
	
	public final IntProperty<LocationToHide> locationID = new IntProperty<LocationToHide>(this, LOCATION_ID);

	public final FKProperty<LocationToHide, User> user = new FKProperty<LocationToHide, User>(this, USER);

	@Override
	protected void clearCachedData() {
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
	public ArrayList<ColumnSpec<?>> getColumnSpecs() {
		return columns;
	}

	@Override
	public LocationToHide makeTemplate() {
		return new LocationToHide();
	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		// Appends locationID and user after whatever properties the base class already reports.
		return joinedProperties(super.getProperties(), locationID, user);
	}

}
