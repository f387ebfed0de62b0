/*
 * Maps one swim-meet event to a row of the touchpad_event table, and also serves it to shared meet
 * code through IEvent. Static column specs are merged with the inherited base columns into
 * `columns` and `columnNames`. Each instance property is bound to one of those specs, and
 * `getProperties` returns the same fields in the same order. The event belongs to a TouchpadMeet
 * through the meetID foreign key and owns TouchpadEntry children that are deleted along with it.
 * Helper methods turn the age bounds into birth-date limits and build a display label from the
 * number, sub, distance and stroke.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.constants.Course;
import com.elrafen.constants.Gender;
import com.elrafen.constants.Stroke;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.annotations.Index;
import com.elrafen.db.annotations.Indexes;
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
import com.elrafen.ondeck.db.properties.pseudo.IntStringComposite;
import com.elrafen.ondeck.db.spec.CourseColumnSpec;
import com.elrafen.ondeck.db.spec.GenderColumnSpec;
import com.elrafen.ondeck.db.spec.StrokeColumnSpec;
import com.elrafen.ondeck.sync.StreamableXMLObject;
import com.elrafen.ondeck.util.TimestampUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * Indexes the meetID column written by MEET, which is the column that TouchpadMeet.events filters
 * on.
 */
@Indexes(value = {
        @Index(columnNames = {"meetID"})
})
public class TouchpadEvent extends ManagedRemoteObject<TouchpadEvent> implements IEvent {
    public static final String TABLE_NAME = "touchpad_event";
    public static final IntColumnSpec<TouchpadEvent> AGE_HIGH = new IntColumnSpec<TouchpadEvent>("ageHigh");
    public static final IntColumnSpec<TouchpadEvent> AGE_LOW = new IntColumnSpec<TouchpadEvent>("ageLow");
    public static final CourseColumnSpec<TouchpadEvent> COURSE = new CourseColumnSpec<TouchpadEvent>("course");
    public static final IntColumnSpec<TouchpadEvent> DAY = new IntColumnSpec<>("day");
    public static final IntColumnSpec<TouchpadEvent> DISTANCE = new IntColumnSpec<>("distance");
    public static final GenderColumnSpec<TouchpadEvent> GENDER = new GenderColumnSpec<TouchpadEvent>("gender", Gender.Mixed);
    public static final IntColumnSpec<TouchpadEvent> NUMBER = new IntColumnSpec<TouchpadEvent>("number");
    public static final IntColumnSpec<TouchpadEvent> SESSION = new IntColumnSpec<TouchpadEvent>("session");
    public static final StrokeColumnSpec<TouchpadEvent> STROKE = new StrokeColumnSpec<>("stroke", Stroke.Free);
    public static final BooleanColumnSpec<TouchpadEvent> RELAY = new BooleanColumnSpec<>("relay", false);
    public static final StringColumnSpec<TouchpadEvent> SUB = new StringColumnSpec<TouchpadEvent>("sub");
    public static final FKColumnSpec<TouchpadEvent, TouchpadMeet> MEET = new FKColumnSpec<TouchpadEvent, TouchpadMeet>("meetID", TouchpadEvent.class, TouchpadMeet.class);

    // Holds the inherited base columns followed by these twelve specs; getProperties lists the
    // matching properties in the same order, so a new column is added to both lists.
    public static final ArrayList<ColumnSpec<?>> columns =
            initializeColumns(ManagedRemoteObject.columns, AGE_HIGH, AGE_LOW, NUMBER, COURSE,
                    DAY, DISTANCE, SUB, GENDER, RELAY, MEET, SESSION, STROKE);

    // Static initializers run in source order, so this line must stay below `columns` or it would
    // read a null list.
    public static final String[] columnNames = initializeColumnNames(columns);

    @Override
    public String getTableName(){
        return TABLE_NAME;
    }

    // Each property ties this instance to its static column spec; instance fields are initialised
    // before any constructor body runs, so the constructors can call set on them.
    public final IntProperty<TouchpadEvent> ageHigh = new IntProperty<TouchpadEvent>(this, AGE_HIGH);
    public final IntProperty<TouchpadEvent> ageLow = new IntProperty<TouchpadEvent>(this, AGE_LOW);

    public final IntProperty<TouchpadEvent> number = new IntProperty<TouchpadEvent>(this, NUMBER);
    public final CourseProperty<TouchpadEvent> course = new CourseProperty<TouchpadEvent>(this, COURSE);
    public final IntProperty<TouchpadEvent> day = new IntProperty<TouchpadEvent>(this, DAY);

    public final IntProperty<TouchpadEvent> distance = new IntProperty<TouchpadEvent>(this, DISTANCE);
    public final StringProperty<TouchpadEvent> sub = new StringProperty<TouchpadEvent>(this, SUB);
    public final GenderProperty<TouchpadEvent> gender = new GenderProperty<TouchpadEvent>(this, GENDER);
    public final BooleanProperty<TouchpadEvent> relay = new BooleanProperty<TouchpadEvent>(this, RELAY);
    public final FKProperty<TouchpadEvent, TouchpadMeet> meet = new FKProperty<TouchpadEvent, TouchpadMeet>(this, MEET);
    // Holds the TouchpadEntry rows whose EVENT key points at this event, and @CascadeDelete marks
    // them for deletion with it; it is not a column, so it is absent from `columns` and
    // getProperties.
    @CascadeDelete
    public final OneToMany<TouchpadEvent, TouchpadEntry> entries = new OneToMany<TouchpadEvent, TouchpadEntry>(this, TouchpadEntry.EVENT);
    public final IntProperty<TouchpadEvent> session = new IntProperty<TouchpadEvent>(this, SESSION);
    public final StrokeProperty<TouchpadEvent> stroke = new StrokeProperty<TouchpadEvent>(this, STROKE);

    @Override
    public ArrayList<ColumnSpec<?>> getColumnSpecs() {
        return columns;
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    public TouchpadEvent() {
    }

    // Behaves like the fuller constructor below with relay fixed to false; the meet is set from a
    // raw id through setByID, with no entity manager.
    public TouchpadEvent(long id, long meetID, int number, String sub, Course course, Stroke stroke, int distanceInYards, Gender gender, int ageHigh, int ageLow, int day, int session) {
        this.dbid.set(id);
        this.meet.setByID(meetID);
        this.number.set(number);
        this.sub.set(sub);
        this.course.set(course);
        this.stroke.set(stroke);
        this.distance.set(distanceInYards);
        this.gender.set(gender);
        this.ageHigh.set(ageHigh);
        this.ageLow.set(ageLow);
        this.day.set(day);
        this.session.set(session);
        this.relay.set(false);
    }

    // Assigns every persisted field from its argument, including the relay flag; the distance
    // argument is named in yards.
    public TouchpadEvent(long id, long meetID, int number, String sub,
                         Course course, Stroke stroke, int distanceInYards, Gender gender, int ageHigh, int ageLow, int day, int session, boolean relay) {
        this.dbid.set(id);
        this.meet.setByID(meetID);
        this.number.set(number);
        this.sub.set(sub);
        this.course.set(course);
        this.stroke.set(stroke);
        this.distance.set(distanceInYards);
        this.gender.set(gender);
        this.ageHigh.set(ageHigh);
        this.ageLow.set(ageLow);
        this.day.set(day);
        this.session.set(session);
        this.relay.set(relay);
    }

    // Returns an empty instance, the kind of blank object that POM calls in this code (getAll,
    // findAny) receive as a template.
    @Override
    public TouchpadEvent makeTemplate() {
        return new TouchpadEvent();
    }

    // Appends this class's properties to the inherited ones, in the same order as `columns`.
    @Override
    public ManagedObjectProperty<?>[] getProperties() {
        return joinedProperties(super.getProperties(), ageHigh, ageLow,
                number, course, day, distance, sub, gender, relay, meet, session, stroke);
    }

    // Left empty because this entity keeps no derived data that would need resetting.
    @Override
    protected void clearCachedData() {

    }

    public Date youngestBDate() {
        return youngestBDate(ageLow.get());
    }

    public Date oldestBDate() {
        return oldestBDate(ageHigh.get());
    }

    // Turns a minimum age into the latest birth date allowed; for ageLow 9, -9 * 365.25 =
    // -3287.25, the cast truncates to -3287, and that day offset goes to
    // TimestampUtil.daysFromToday. The factor 365.25 averages in leap years. An ageLow of zero or
    // below means no lower bound and yields the current date.
    public static Date youngestBDate(int ageLow) {
        if (ageLow > 0) {
            ageLow = (int) (-ageLow * 365.25);
            Date youngest = TimestampUtil.daysFromToday(ageLow);
            return youngest;
        } else {
            Date youngest = new Date();
            return youngest;
        }
    }

    // Turns a maximum age into the earliest birth date allowed; ageHigh + 1 keeps a swimmer
    // eligible for the whole year they are ageHigh, so for ageHigh 10, -(11) * 365.25 = -4017.75,
    // which truncates to -4017 days from today.
    public static Date oldestBDate(int ageHigh) {
        if (ageHigh > 0) {
            ageHigh = (int) (-(ageHigh + 1) * 365.25);
            Date oldest = TimestampUtil.daysFromToday(ageHigh);
            return oldest;
        } else {
            // no upper age limit: go back about 110 years
            Date oldest = TimestampUtil.daysFromToday(-40177);
            return oldest;
        }
    }

    // Returns null rather than a list: this entity streams no XML children.
    @Override
    public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
        return null;
    }

    // Puts the number and sub together with no space between them, then the distance and the
    // stroke property's text; for number 5, sub "b" and distance 50 this gives "5b - 50 <stroke>",
    // with " Relay" appended when the relay flag is set.
    public String description() {
        if(relay.get())
            return String.format("%s%s - %d %s Relay", number.get(), sub.get(), distance.get(), stroke.toString());
        return String.format("%s%s - %d %s", number.get(), sub.get(), distance.get(), stroke.toString());
    }

    // Wraps the number and sub properties with the given separator in one composite value.
    public IntStringComposite getEventSubComposite(String separator) {
        return new IntStringComposite(this, separator, number, sub);
    }

    @Override
    public boolean getIsRelay() {
        return relay.get();
    }

    @Override
    public IMeet getMeet(POM entityManager) {
        // Resolves the meetID foreign key through the entity manager.
        return meet.get(entityManager);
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

    // Returns the `id` property, which is distinct from the `dbid` that the constructors set.
    @Override
    public long getPK() {
        return id.get();
    }

    @Override
    public int getDay() {
        return day.get();
    }
}
