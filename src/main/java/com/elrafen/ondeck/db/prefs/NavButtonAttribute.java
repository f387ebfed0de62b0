/*
 * Stores one navigation-bar button setting that belongs to a Preference row: a name, a position
 * number and a visible flag. Preference reads these rows back through its navButtonAttributes
 * collection. That collection is built on this class's PREFERENCE spec and annotated
 * CascadeDelete. Columns, column names and properties are all assembled from the static specs in
 * the same order.
 */
package com.elrafen.ondeck.db.prefs;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.validation.NotNullValidator;

import java.util.ArrayList;

public class NavButtonAttribute extends ManagedObject<NavButtonAttribute> {
	public static final String TABLE_NAME = "nav_button_attribute";

	public static final StringColumnSpec<NavButtonAttribute> NAME = new StringColumnSpec<NavButtonAttribute>("name");
	public static final IntColumnSpec<NavButtonAttribute> NAV_BAR_POSITION = new IntColumnSpec<NavButtonAttribute>("navBarPosition");
	/**
	 * This spec object is shared with Preference.navButtonAttributes, so renaming or replacing it
	 * changes both ends of the link. NotNullValidator means each row is expected to name a parent
	 * preference.
	 */
	public static final FKColumnSpec<NavButtonAttribute, Preference> PREFERENCE = new FKColumnSpec<NavButtonAttribute, Preference>("preference_id", NavButtonAttribute.class,
			Preference.class, NotNullValidator.validator);
	public static final BooleanColumnSpec<NavButtonAttribute> VISIBLE = new BooleanColumnSpec<NavButtonAttribute>("visible", true);

	/**
	 * The argument order sets the column order: the base columns come first, then name,
	 * navBarPosition, preference_id and visible. columnNames below is derived from this list, so
	 * it must be declared after it.
	 */
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedObject.columns, NAME, NAV_BAR_POSITION, PREFERENCE, VISIBLE);
	public static final String[] columnNames = initializeColumnNames(columns);

	public final StringProperty<NavButtonAttribute> name = new StringProperty<NavButtonAttribute>(this, NAME);
	public final IntProperty<NavButtonAttribute> navBarPosition = new IntProperty<NavButtonAttribute>(this, NAV_BAR_POSITION);
	public final FKProperty<NavButtonAttribute, Preference> preference = new FKProperty<NavButtonAttribute, Preference>(this, NavButtonAttribute.PREFERENCE);
	public final BooleanProperty<NavButtonAttribute> visible = new BooleanProperty<NavButtonAttribute>(this, NavButtonAttribute.VISIBLE);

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
	public NavButtonAttribute makeTemplate() {
		return new NavButtonAttribute();
	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(), name, navBarPosition, preference, visible);
	}

}
