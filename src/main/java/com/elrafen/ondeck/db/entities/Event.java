/*
 * Represents a meet event row: age range, course, stroke, gender, distance, relay flag, day,
 * session, three qualifying times and a foreign key to its Meet, plus a one-to-many list of
 * EventEntry rows. The constructor builds each property from its static column spec, and the
 * IEvent getters read those properties. The static birthdate helpers turn an age bound and an
 * event date into a date limit, and the instance versions feed them this event's ageLow and
 * ageHigh.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.constants.Course;
import com.elrafen.constants.Gender;
import com.elrafen.constants.Stroke;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.ondeck.abstractmeet.IEvent;
import com.elrafen.ondeck.abstractmeet.IMeet;
import com.elrafen.ondeck.db.properties.CourseProperty;
import com.elrafen.ondeck.db.properties.GenderProperty;
import com.elrafen.ondeck.db.properties.StrokeProperty;
import com.elrafen.ondeck.db.spec.CourseColumnSpec;
import com.elrafen.ondeck.db.spec.GenderColumnSpec;
import com.elrafen.ondeck.db.spec.StrokeColumnSpec;
import com.elrafen.ondeck.sync.StreamableXMLObject;
import com.elrafen.ondeck.util.TimestampUtil;

import java.util.ArrayList;
import java.util.Date;

public class Event extends ManagedRemoteObject<Event> implements IEvent {
	public static final String TABLE_NAME = "event";
	public static final IntColumnSpec<Event> AGE_HIGH = new IntColumnSpec<Event>("ageHigh");
	public static final IntColumnSpec<Event> AGE_LOW = new IntColumnSpec<Event>("ageLow");
	public static final StringColumnSpec<Event> COMBO = new StringColumnSpec<Event>("combo");
	public static final CourseColumnSpec<Event> COURSE = new CourseColumnSpec<Event>("course");
	public static final IntColumnSpec<Event> DAY = new IntColumnSpec<Event>("day");
	public static final IntColumnSpec<Event> DISTANCE = new IntColumnSpec<Event>("distance");
	public static final StringColumnSpec<Event> EVENT_SUB = new StringColumnSpec<Event>("eventSub");
	/**
	 * Defaults to Mixed, just as STROKE below defaults to Free and IS_RELAY to false.
	 */
	public static final GenderColumnSpec<Event> GENDER = new GenderColumnSpec<Event>("gender", Gender.Mixed);	
	public static final BooleanColumnSpec<Event> IS_RELAY = new BooleanColumnSpec<Event>("isRelay", false); 
	public static final FKColumnSpec<Event, Meet> MEET = new FKColumnSpec<Event, Meet>("meetID", Event.class, Meet.class);
	public static final IntColumnSpec<Event> QUALIFY_TIME_L = new IntColumnSpec<Event>("qualifyTimeL");
	public static final IntColumnSpec<Event> QUALIFY_TIME_S = new IntColumnSpec<Event>("qualifyTimeS");
	public static final IntColumnSpec<Event> QUALIFY_TIME_Y = new IntColumnSpec<Event>("qualifyTimeY");
	public static final IntColumnSpec<Event> SESSION = new IntColumnSpec<Event>("session");
	public static final StrokeColumnSpec<Event> STROKE = new StrokeColumnSpec<Event>("stroke", Stroke.Free);

	/**
	 * Lists the base columns plus the fifteen declared here. entries is absent because that
	 * relation is keyed by EventEntry's EVENT column, not by a column of this table.
	 */
	public static final ArrayList<ColumnSpec<?>> columns 
		= initializeColumns(ManagedRemoteObject.columns, AGE_HIGH, AGE_LOW, COMBO, COURSE,
				DAY, DISTANCE, EVENT_SUB, GENDER, IS_RELAY, MEET, QUALIFY_TIME_L, QUALIFY_TIME_S,
				QUALIFY_TIME_Y, SESSION, STROKE);
	public static final String[] columnNames = initializeColumnNames(columns);

	public final IntProperty<Event> ageHigh;
	public final IntProperty<Event> ageLow;
	public final StringProperty<Event> combo;
	public final CourseProperty<Event> course;
	public final IntProperty<Event> day;
	public final IntProperty<Event> distance;
	/**
	 * Marked with CascadeDelete, so the persistence layer can treat the related EventEntry rows as
	 * dependent on this event.
	 */
	@CascadeDelete
	public final OneToMany<Event, EventEntry> entries;
	public final StringProperty<Event> eventSub;
	public final GenderProperty<Event> gender;
	public final BooleanProperty<Event> isRelay;
	public final FKProperty<Event, Meet> meet;
	public final IntProperty<Event> qualifyTimeL;
	public final IntProperty<Event> qualifyTimeS;
	public final IntProperty<Event> qualifyTimeY;
	public final IntProperty<Event> session;
	public final StrokeProperty<Event> stroke;
	
	/**
	 * Plain in-memory flag that appears in neither columns nor getProperties, so it is not part of
	 * the stored row. New instances start unselected.
	 */
	public boolean selected = false;

	/**
	 * Each property is created here and bound to this instance and its column spec. entries is
	 * linked through EventEntry.EVENT, the child side's foreign key.
	 */
	public Event() {
		ageHigh = new IntProperty<Event>(this, AGE_HIGH);
		ageLow = new IntProperty<Event>(this, AGE_LOW);
		combo = new StringProperty<Event>(this, COMBO);
		course = new CourseProperty<Event>(this, COURSE);
		day = new IntProperty<Event>(this, DAY);
		distance = new IntProperty<Event>(this, DISTANCE);
		entries = new OneToMany<Event, EventEntry>(this, EventEntry.EVENT);
		eventSub = new StringProperty<Event>(this, EVENT_SUB);
		gender = new GenderProperty<Event>(this, GENDER);
		isRelay = new BooleanProperty<Event>(this, IS_RELAY);
		meet = new FKProperty<Event, Meet>(this, MEET);
		qualifyTimeL = new IntProperty<Event>(this, QUALIFY_TIME_L);
		qualifyTimeS = new IntProperty<Event>(this, QUALIFY_TIME_S);
		qualifyTimeY = new IntProperty<Event>(this, QUALIFY_TIME_Y);
		session = new IntProperty<Event>(this, SESSION);
		stroke = new StrokeProperty<Event>(this, STROKE);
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
	public Event makeTemplate() {
		return new Event();
	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		// Follows the same order as the columns list and leaves out entries, which is a relation
		// rather than a column.
		return joinedProperties(super.getProperties(), ageHigh, ageLow, combo, course,
				day, distance, eventSub, gender, isRelay, meet, qualifyTimeL, qualifyTimeS,
				qualifyTimeY, session, stroke);
	}

	@Override
	protected void clearCachedData() {
	}

	/**
	 * valid birthdate older than this
	 */
	public Date youngestBDate(Date eventDate) {
		// Passes this event's ageLow to the static overload, which holds the arithmetic.
		return youngestBDate(ageLow.get(), eventDate);
	}

	/**
	 * valid birthdate younger than this
	 */
	public Date oldestBDate(Date eventDate) {
		return oldestBDate(ageHigh.get(), eventDate);
	}

	/**
	 * valid birthdate older than this
	 */
	public static Date youngestBDate(int ageLow, Date eventDate) {
		// Steps back ageLow years of 365.25 days each; for example, ageLow 8 gives 2922 days
		// before eventDate. An ageLow of 0 or less returns the current time, not a date derived
		// from eventDate.
		return ageLow > 0 ? TimestampUtil.daysFrom(eventDate,
				(long) (-ageLow * 365.25)) : new Date();
	}

	/**
	 * valid birthdate younger than this
	 */
	public static Date oldestBDate(int ageHigh, Date eventDate) {
		// Steps back ageHigh+1 years, because a person stays ageHigh until the day before turning
		// ageHigh+1. For example, ageHigh 10 gives (long)(-11*365.25) = -4017 days. With no upper
		// bound (0 or less), the limit is 110 years back, which is (long)(-40177.5) = -40177 days.
		return (ageHigh > 0) ? TimestampUtil.daysFrom(eventDate,
				(long) (-((ageHigh + 1) * 365.25))) : TimestampUtil.daysFrom(
				eventDate, (long) (-110 * 365.25));
	}

	@Override
	public boolean getIsRelay() {
		return isRelay.get();
	}

	@Override
	public IMeet getMeet(POM pom) {
		// Resolves the foreign key through the given POM, whereas the other getters read only
		// local property values.
		return meet.get(pom);
	}

	@Override
	public Stroke getStroke() {
		return stroke.get();
	}

	@Override
	public Gender getGender() {
		return gender.get();
	}

	@Override
	public Course getCourse() {
		return course.get();
	}

	@Override
	public int getDistance() {
		return distance.get();
	}

	@Override
	public int getAgeLow() {
		return ageLow.get();
	}

	@Override
	public int getAgeHigh() {
		return ageHigh.get();
	}

	@Override
	public long getPK() {
		return id.get();
	}

	@Override
	public int getDay() {
		return day.get();
	}

	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM pom) {
		// Returns null, so no XML children are streamed and the entries list is not included.
		return null;
	}
}
