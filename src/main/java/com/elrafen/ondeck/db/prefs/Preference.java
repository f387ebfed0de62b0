/*
 * Holds one set of app-wide settings in the preference table. These are flags for UI and stopwatch
 * behaviour, a default screen name, a last-download timestamp, a shake sensitivity, a sync
 * interval, a time-standard filter and a set of visible standards. Two child tables,
 * NavButtonAttribute and StopwatchLapPreference, point back here through their own PREFERENCE
 * foreign-key specs. They are exposed as OneToMany collections annotated CascadeDelete. As in the
 * sibling classes, the static specs build columns, which yields columnNames, and each instance
 * binds one property per spec.
 */
package com.elrafen.ondeck.db.prefs;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.DoubleProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.properties.TimestampProperty;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.DoubleColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.IntegerCSVColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.spec.TimestampColumnSpec;
import com.elrafen.ondeck.db.properties.LongArrayProperty;
import com.elrafen.ondeck.db.properties.TimeStandardFilteringProperty;
import com.elrafen.ondeck.db.spec.TimeStandardFilteringColumnSpec;

import java.util.ArrayList;

public class Preference extends ManagedObject<Preference> {
	public static final String TABLE_NAME = "preference";

	public static final BooleanColumnSpec<Preference> ATTENDANCE_DEFAULTS_SWIMMER_PRESENT = new BooleanColumnSpec<Preference>("attendanceDefaultsSwimmerPresent", true);
	public static final BooleanColumnSpec<Preference> AUTO_HIDE_NAV_BAR = new BooleanColumnSpec<Preference>("autoHideNavBar", true);
	public static final BooleanColumnSpec<Preference> DECK_ENTRY_ALLOW_LEAD_LEGS = new BooleanColumnSpec<Preference>("deckEntryAllowLeadLegs", true);
	public static final StringColumnSpec<Preference> DEFAULT_SCREEN = new StringColumnSpec<Preference>("defaultScreen");
	public static final TimestampColumnSpec<Preference> LAST_DOWNLOAD = new TimestampColumnSpec<Preference>("lastDownload");
	public static final BooleanColumnSpec<Preference> PROGRAMMED = new BooleanColumnSpec<Preference>("programmed", true);
	public static final BooleanColumnSpec<Preference> REMEMBER_PASSWORDS = new BooleanColumnSpec<Preference>("rememberPasswords", false);
	/**
	 * Built with 2.3 and a null third argument. In the other classes that third slot carries
	 * NotNullValidator.validator, so no validator is attached here.
	 */
	public static final DoubleColumnSpec<Preference> SHAKE_SENSITIVITY = new DoubleColumnSpec<Preference>("shakeSensitivity", 2.3, null);
	public static final BooleanColumnSpec<Preference> SHAKE_TO_START = new BooleanColumnSpec<Preference>("shakeToStart", false);
	public static final BooleanColumnSpec<Preference> SHOW_EMPTY_ROSTERS = new BooleanColumnSpec<Preference>("showEmptyRosters", false);
	public static final BooleanColumnSpec<Preference> USE_WHEEL_FOR_HEAT_LANE_ASSIGNMENT = new BooleanColumnSpec<Preference>("useWheelForHeatLaneAssignment", false);
	public static final BooleanColumnSpec<Preference> VIBRATE_ON_START = new BooleanColumnSpec<Preference>("vibrateOnStart", false);
	public static final BooleanColumnSpec<Preference> GALLERY_TOOLBAR = new BooleanColumnSpec<Preference>("galleryToolbar", true);
	/**
	 * Same argument shape as SHAKE_SENSITIVITY, with 60 and no validator.
	 */
	public static final IntColumnSpec<Preference> SYNC_INTERVAL = new IntColumnSpec<Preference>("syncInterval", 60, null);
	public static final BooleanColumnSpec<Preference> WIFI_ONLY_SYNC = new BooleanColumnSpec<Preference>("wifiOnlySync", false);
	/**
	 * Given ShowAllActiveAthletes, which is also what TimeStandardFiltering.toTimeStandardFilter
	 * returns for any code it does not recognise.
	 */
	public static final TimeStandardFilteringColumnSpec<Preference> TIME_STANDARD_FILTER_TYPE = new TimeStandardFilteringColumnSpec<Preference>("timeStandardFilterType", TimeStandardFiltering.ShowAllActiveAthletes);
	public static final BooleanColumnSpec<Preference> TIME_STANDARD_SHOWAGE = new BooleanColumnSpec<Preference>("timeStandardShowAge", true);
	/**
	 * Paired below with a LongArrayProperty, so this integer-CSV column backs a long-array value;
	 * changing either type means checking the other.
	 */
	public static final IntegerCSVColumnSpec<Preference> VISIBLE_STANDARDS = new IntegerCSVColumnSpec<Preference>("visibleStandards");
	
	/**
	 * The argument order fixes the column order and should stay in step with getProperties, with
	 * the base ManagedObject columns first. Because static fields initialise top to bottom, this
	 * line has to follow every spec it lists.
	 */
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedObject.columns, ATTENDANCE_DEFAULTS_SWIMMER_PRESENT, AUTO_HIDE_NAV_BAR,
			DECK_ENTRY_ALLOW_LEAD_LEGS, DEFAULT_SCREEN, LAST_DOWNLOAD, PROGRAMMED, REMEMBER_PASSWORDS, SHAKE_SENSITIVITY, SHAKE_TO_START, SHOW_EMPTY_ROSTERS,
			USE_WHEEL_FOR_HEAT_LANE_ASSIGNMENT, VIBRATE_ON_START, GALLERY_TOOLBAR, SYNC_INTERVAL, WIFI_ONLY_SYNC, TIME_STANDARD_FILTER_TYPE,
			TIME_STANDARD_SHOWAGE, VISIBLE_STANDARDS);

	/**
	 * Derived from columns, so it must be declared after it. getColumnNames returns this one
	 * static array for every instance.
	 */
	public static final String[] columnNames = initializeColumnNames(columns);


	/**
	 * Each property is bound to its spec by passing this. That is why these are instance fields
	 * created per object, while the specs are static and shared.
	 */
	public final BooleanProperty<Preference> attendanceDefaultsSwimmerPresent = new BooleanProperty<Preference>(this, ATTENDANCE_DEFAULTS_SWIMMER_PRESENT);
	public final BooleanProperty<Preference> autoHideNavBar = new BooleanProperty<Preference>(this, AUTO_HIDE_NAV_BAR);
	public final BooleanProperty<Preference> deckEntryAllowLeadLegs = new BooleanProperty<Preference>(this, DECK_ENTRY_ALLOW_LEAD_LEGS);
	public final StringProperty<Preference> defaultScreen = new StringProperty<Preference>(this, DEFAULT_SCREEN);
	public final TimestampProperty<Preference> lastDownload = new TimestampProperty<Preference>(this, LAST_DOWNLOAD);
	
	/**
	 * Bound to NavButtonAttribute.PREFERENCE, so a child belongs here according to its own
	 * preference_id. The CascadeDelete annotation ties the children's deletion to this row.
	 */
	@CascadeDelete
	public final OneToMany<Preference, NavButtonAttribute> navButtonAttributes = new OneToMany<Preference, NavButtonAttribute>(this, NavButtonAttribute.PREFERENCE);
	
	public final BooleanProperty<Preference> programmed = new BooleanProperty<Preference>(this, PROGRAMMED);
	public final BooleanProperty<Preference> rememberPasswords = new BooleanProperty<Preference>(this, REMEMBER_PASSWORDS);
	public final DoubleProperty<Preference> shakeSensitivity = new DoubleProperty<Preference>(this, SHAKE_SENSITIVITY);
	public final BooleanProperty<Preference> shakeToStart = new BooleanProperty<Preference>(this, SHAKE_TO_START);
	public final BooleanProperty<Preference> showEmptyRosters = new BooleanProperty<Preference>(this, SHOW_EMPTY_ROSTERS);

	/**
	 * Same pattern for StopwatchLapPreference through its PREFERENCE spec. The link lives in the
	 * child table, so this collection has no column in the list above.
	 */
	@CascadeDelete
	public final OneToMany<Preference, StopwatchLapPreference> stopwatchLapPreferences = new OneToMany<Preference, StopwatchLapPreference>(this, StopwatchLapPreference.PREFERENCE);
	
	public final BooleanProperty<Preference> useWheelForHeatLaneAssignment = new BooleanProperty<Preference>(this, USE_WHEEL_FOR_HEAT_LANE_ASSIGNMENT);
	public final BooleanProperty<Preference> vibrateOnStart = new BooleanProperty<Preference>(this, VIBRATE_ON_START);
	public final BooleanProperty<Preference> galleryToolbar = new BooleanProperty<Preference>(this, GALLERY_TOOLBAR);
	public final IntProperty<Preference> syncInterval = new IntProperty<Preference>(this, SYNC_INTERVAL);
	public final BooleanProperty<Preference> wifiOnlySync = new BooleanProperty<Preference>(this, WIFI_ONLY_SYNC);
	public final TimeStandardFilteringProperty<Preference> timeStandardFiltering = new TimeStandardFilteringProperty<Preference>(this, TIME_STANDARD_FILTER_TYPE);
	public final BooleanProperty<Preference> timeStandardShowAge = new BooleanProperty<Preference>(this, TIME_STANDARD_SHOWAGE);
	public final LongArrayProperty<Preference> visibleStandards = new LongArrayProperty<Preference>(this, VISIBLE_STANDARDS);
	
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
	public Preference makeTemplate() {
		// Returns a new instance from the default constructor; no values from this object are
		// carried over.
		return new Preference();
	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		// Lists the scalar properties in the same order as columns; the two OneToMany collections
		// are not passed here.
		return joinedProperties(super.getProperties(), 
								attendanceDefaultsSwimmerPresent, autoHideNavBar, deckEntryAllowLeadLegs,
								defaultScreen, lastDownload, programmed, rememberPasswords, shakeSensitivity,
								shakeToStart, showEmptyRosters, useWheelForHeatLaneAssignment, vibrateOnStart,
								galleryToolbar, syncInterval, wifiOnlySync, timeStandardFiltering, timeStandardShowAge,
								visibleStandards);
	}

}
