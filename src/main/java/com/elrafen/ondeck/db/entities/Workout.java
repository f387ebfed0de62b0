/*
 * Persists a workout row in the "workout" table: static column specs describe the schema, and each
 * instance binds one property per column plus a one-to-many link to its tallies. The same eight
 * properties feed both getProperties, which prepends the parent's, and the XML attribute list used
 * for sync, while getXMLChildren adds only this workout's tallies that are locally modified.
 * getRecentWorkout finds the newest workout for a roster and location within an age limit. The two
 * aggregate builders produce SQL sub-select expressions that only work inside a query with an
 * outer table named workout in scope.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.annotations.Index;
import com.elrafen.db.annotations.Indexes;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.TimestampProperty;
import com.elrafen.db.properties.psuedo.DoubleFunction;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.SortOrder;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.validation.NotNullValidator;
import com.elrafen.db.xml.PushableBooleanColumn;
import com.elrafen.db.xml.PushableFKColumn;
import com.elrafen.db.xml.PushableIntColumn;
import com.elrafen.db.xml.PushableTimestampColumn;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * One composite index over the attendance timestamp, the sync-deletion flag, and the roster and
 * location keys.
 */
@Indexes({ @Index(columnNames = { 
	"dateTimeAttendanceTaken", "deleteOnSync", "rosterID", "locationID"
})})
public class Workout extends EditableRemoteObject<Workout>  {

	public static final String TABLE_NAME = "workout";
	public static final PushableBooleanColumn<Workout> 	CANCELLED		= new PushableBooleanColumn<Workout>("cancelled", false);
	public static final PushableTimestampColumn<Workout> DATE_TIME_ATTENDANCE_TAKEN = new PushableTimestampColumn<Workout>("dateTimeAttendanceTaken");
	public static final PushableIntColumn<Workout> 		DISTANCE			= new PushableIntColumn<Workout>("distance");
	public static final PushableBooleanColumn<Workout> DISTANCE_IS_METERS = new PushableBooleanColumn<Workout>("isMeters", false);
	public static final PushableIntColumn<Workout>      RECORDED_BY_ID      = new PushableIntColumn<Workout>("recordedByID");
	public static final PushableIntColumn<Workout> 		ROSTER_SIZE			= new PushableIntColumn<Workout>("rosterSize");
	// Both foreign keys carry a not-null validator, so a workout must point at a roster and a
	// location.
	public static final PushableFKColumn<Workout,Roster> 	ROSTER		= new PushableFKColumn<Workout,Roster>("rosterID", Workout.class, Roster.class, NotNullValidator.validator);
	public static final PushableFKColumn<Workout,Location>  LOCATION	= new PushableFKColumn<Workout,Location>("locationID", Workout.class, Location.class, NotNullValidator.validator);
	
	// Appends this table's columns to the parent's; the static list is shared by every instance
	// through getColumnSpecs.
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(EditableRemoteObject.columns, 
	    	CANCELLED, DATE_TIME_ATTENDANCE_TAKEN, DISTANCE, DISTANCE_IS_METERS, RECORDED_BY_ID, ROSTER_SIZE, ROSTER, LOCATION);
	
	// Static fields initialize in textual order, so this must stay below columns or it would read
	// a null list.
	public static final String[] columnNames = initializeColumnNames(columns); 
	
	public final BooleanProperty<Workout> cancelled = new BooleanProperty<Workout>(this, CANCELLED);
	public final TimestampProperty<Workout> dateTimeAttendanceTaken = new TimestampProperty<Workout>(this, DATE_TIME_ATTENDANCE_TAKEN);
	public final IntProperty<Workout> distance = new IntProperty<Workout>(this, DISTANCE);
	public final BooleanProperty<Workout> distanceIsMeters = new BooleanProperty<Workout>(this, DISTANCE_IS_METERS);
	public final IntProperty<Workout>	recordedByID = new IntProperty<Workout>(this, RECORDED_BY_ID);
	public final IntProperty<Workout> rosterSize = new IntProperty<Workout>(this, ROSTER_SIZE);
	public final FKProperty<Workout,Roster> roster = new FKProperty<Workout, Roster>(this, ROSTER); 
	public final FKProperty<Workout,Location> location = new FKProperty<Workout,Location>(this, LOCATION);
	
	// Tallies reached through their WORKOUT foreign key, marked for cascade deletion with the
	// workout.
	@CascadeDelete
	public final OneToMany<Workout,Tally> tallies = new OneToMany<Workout,Tally>(this, Tally.WORKOUT);

	public Workout(int dbid) {
		super(dbid);
	}

	public Workout(POM em2, boolean addToDatabase) {
		super(em2, addToDatabase);
	}
	
	public Workout() {
		this(null, false);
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

	// Returns a detached instance, with no unit of work and not added to the database, for use as
	// a query prototype, as getAll does with new Tally(null, false) below.
	@Override
	public Workout makeTemplate() {
		return new Workout(null, false);
	}

	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM uow) {
			// Filters on both this workout's id and the locally-modified flag, so unchanged
			// tallies are left out of the XML children.
			return uow.getAll(
	               new Tally(null, false), 
	               new MatchCriteria[]{
	                       DB.tally.workout.equalCriteria(id.get()),
	                       DB.tally.isLocallyModifiedCriteria()},
	                    null);
	}

	@Override
	public ManagedObjectProperty<?>[] getPropertiesForXMLAttributes() {
		return new ManagedObjectProperty[] { 
				cancelled, dateTimeAttendanceTaken, distance, distanceIsMeters, recordedByID, rosterSize, roster, location
			};
	}
	
	public static Workout getRecentWorkout(POM uow, int rosterID, int locationID, int minutesOld) {
		Workout w = new Workout(null, false);
		// Newest first with a limit of one, so at most the latest workout for this roster and
		// location comes back.
		ArrayList<Workout> workouts = uow.getAll(w, new MatchCriteria[] { w.roster.equalCriteria(rosterID), w.location.equalCriteria(locationID) },
				new SortOrder[] { w.dateTimeAttendanceTaken.orderDesc() }, 1);
		// The size check covers an empty result; the age test is strict, e.g. with minutesOld 30 a
		// workout taken 29 minutes ago is returned but one taken 30 minutes ago yields null.
		if (workouts.size() == 1 && workouts.get(0).dateTimeAttendanceTaken.ageInMinutes() < minutesOld) 
			return workouts.get(0);
		return null;
	}
	
	

	@Override
	public void onDelete(POM uow) {
	}

	@Override
	public void clearCachedData() {
	}
	
	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(), cancelled, dateTimeAttendanceTaken, distance, distanceIsMeters, recordedByID, rosterSize, roster, location);
	}

	


	public DoubleFunction expectedAggregate() {
		// Value is the total rosterSize over workouts with this roster and location whose
		// truncated timestamp equals the first ten characters of the outer workout's timestamp,
		// minus the excused tallies on those workouts; e.g. rosters of 12 and 10 with 3 excused
		// give 19. The roster match reads roster.id, so the outer query must also expose a table
		// or alias named roster.
		return new DoubleFunction(DB.workout.id, "expected_aggregate") {

			@Override
			public String getExpression() {
				return MessageFormat.format("(SELECT SUM(rosterSize) FROM workout w1 WHERE w1.rosterID = roster.id AND w1.locationID = workout.locationID AND {0} = {1}) "
						+ "- (SELECT count(t2.id) FROM workout w1 INNER JOIN tally t2 ON t2.workoutID = w1.id WHERE w1.rosterID = roster.id AND w1.locationID = workout.locationID AND {0} = {1} AND t2.excused = 1)", 
						TimestampProperty.dateTrunc(DB.workout.dateTimeAttendanceTaken, "w1.dateTimeAttendanceTaken", "").getExpression(), 
						"substr(workout.dateTimeAttendanceTaken, 1, 10)");
			}
			
		}; 
	}
	
	

	public DoubleFunction actualAggregate() {
		// Sums creditQuarters of non-visitor tallies on workouts sharing the outer row's location,
		// roster and truncated timestamp, then multiplies by .25: 6 quarters give 1.5.
		return new DoubleFunction(DB.workout.id, "atual_aggregate") {

			@Override
			public String getExpression() {
				return MessageFormat.format("(SELECT sum(creditQuarters) * .25 FROM workout w3, tally t on t.workoutID = w3.id WHERE w3.locationID = workout.locationID AND w3.rosterID = workout.rosterID AND {0} = {1} AND visitor = 0)", 
						TimestampProperty.dateTrunc(DB.workout.dateTimeAttendanceTaken, "w3.dateTimeAttendanceTaken", "").getExpression(), 
						"substr(workout.dateTimeAttendanceTaken, 1, 10)");
			}
			
		}; 
	}




}
