/*
 * Records a stopwatch setup for a parent Preference row: a lap length, a race distance and a
 * short-course flag. The PREFERENCE spec is the same object that
 * Preference.stopwatchLapPreferences is built on, so this column alone defines which rows appear
 * in that collection. The static specs feed columns and columnNames, and each instance binds one
 * property per spec for the base class to read and write.
 */
package com.elrafen.ondeck.db.prefs;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.validation.NotNullValidator;

import java.util.ArrayList;

public class StopwatchLapPreference extends ManagedObject<StopwatchLapPreference> {
	public static final String TABLE_NAME = "stopwatch_lap_preference";

	/**
	 * Carries NotNullValidator, so a row without a parent preference is expected to fail
	 * validation.
	 */
	public static final FKColumnSpec<StopwatchLapPreference, Preference> PREFERENCE = new FKColumnSpec<StopwatchLapPreference, Preference>("preference_id", StopwatchLapPreference.class,
			Preference.class, NotNullValidator.validator);
	/**
	 * Integer.valueOf(50) is passed together with NotNullValidator. RACE_DISTANCE below follows
	 * the same pattern with 0, so both columns are required to hold a number.
	 */
	public static final IntColumnSpec<StopwatchLapPreference> PREFERRED_LAP_LENGTH = new IntColumnSpec<StopwatchLapPreference>("preferredLapLength", Integer.valueOf(50),
			NotNullValidator.validator);
	public static final IntColumnSpec<StopwatchLapPreference> RACE_DISTANCE = new IntColumnSpec<StopwatchLapPreference>("raceDistance", Integer.valueOf(0), NotNullValidator.validator);
	public static final BooleanColumnSpec<StopwatchLapPreference> SHORT_COURSE = new BooleanColumnSpec<StopwatchLapPreference>("shortCourse", false);

	/**
	 * The order here sets the column order and matches getProperties. It must sit after the four
	 * specs because static fields initialise in textual order.
	 */
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedObject.columns, PREFERENCE, PREFERRED_LAP_LENGTH, RACE_DISTANCE, SHORT_COURSE);
	public static final String[] columnNames = initializeColumnNames(columns);


	public final FKProperty<StopwatchLapPreference, Preference> preference = new FKProperty<StopwatchLapPreference, Preference>(this, StopwatchLapPreference.PREFERENCE);
	public final IntProperty<StopwatchLapPreference> preferredLapLength = new IntProperty<StopwatchLapPreference>(this, StopwatchLapPreference.PREFERRED_LAP_LENGTH);
	public final IntProperty<StopwatchLapPreference> raceDistance = new IntProperty<StopwatchLapPreference>(this, StopwatchLapPreference.RACE_DISTANCE);
	public final BooleanProperty<StopwatchLapPreference> shortCourse = new BooleanProperty<StopwatchLapPreference>(this, StopwatchLapPreference.SHORT_COURSE);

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
	public StopwatchLapPreference makeTemplate() {
		return new StopwatchLapPreference();
	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(), preference, preferredLapLength, raceDistance, shortCourse);
	}

}
