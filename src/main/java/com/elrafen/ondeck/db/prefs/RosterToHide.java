/*
 * Describes one row of roster_to_hide, which pairs an integer roster id with a foreign key to a
 * User. The static specs feed the column list and its derived names. Each object ties one property
 * to each spec, so the base class can load and store the row through the overridden accessors.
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

public class RosterToHide extends ManagedObject<RosterToHide> {
	public static final String TABLE_NAME = "roster_to_hide";
	
	public static final IntColumnSpec<RosterToHide> ROSTER_ID = new IntColumnSpec<RosterToHide>("rosterID");
	public static final FKColumnSpec<RosterToHide, User> USER = new FKColumnSpec<RosterToHide, User>("user_id", RosterToHide.class, User.class);
	
	/**
	 * Must follow ROSTER_ID and USER and precede columnNames, because Java runs static
	 * initialisers in the order they appear.
	 */
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(com.elrafen.db.ManagedObject.columns, ROSTER_ID, USER);
	
	public static final String[] columnNames = initializeColumnNames(columns);
	
	public final IntProperty<RosterToHide> rosterID = new IntProperty<RosterToHide>(this, ROSTER_ID);

	public final FKProperty<RosterToHide, User> user = new FKProperty<RosterToHide, User>(this, USER);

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
	public RosterToHide makeTemplate() {
		return new RosterToHide();
	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		// Adds rosterID and user after the properties supplied by the base class.
		return joinedProperties(super.getProperties(), rosterID, user);
	}

}
