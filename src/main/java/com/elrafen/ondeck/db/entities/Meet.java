/*
 * Defines the meet table and a row's fields: its name, dates, course code, type, and enforceQTime
 * and hidden flags, added to the columns inherited from ManagedRemoteObject. Its events are a
 * one-to-many link through Event.MEET, marked for cascade delete. The IMeet accessors read
 * straight from these properties. The course helpers interpret the course string by its length and
 * last letter.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.constants.Course;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.DateProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.properties.TrimmedStringProperty;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.DateColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.ondeck.abstractmeet.IMeet;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;
import java.util.Date;

public class Meet extends ManagedRemoteObject<Meet> implements IMeet {
	public static final String TABLE_NAME = "meet";
	public static final DateColumnSpec<Meet> AGE_UP_DATE = new DateColumnSpec<Meet>("ageUpDate");
	public static final StringColumnSpec<Meet> COURSE = new StringColumnSpec<Meet>("course");
	public static final DateColumnSpec<Meet> END_DATE = new DateColumnSpec<Meet>("endDate");
	public static final BooleanColumnSpec<Meet> ENFORCE_QTIME = new BooleanColumnSpec<Meet>("enforceQTime", false);
	public static final StringColumnSpec<Meet> NAME = new StringColumnSpec<Meet>("name");
	public static final DateColumnSpec<Meet> START_DATE = new DateColumnSpec<Meet>("startDate");
	public static final DateColumnSpec<Meet> ENTRY_DEADLINE = new DateColumnSpec<Meet>("entryDeadline");
	public static final StringColumnSpec<Meet> TYPE = new StringColumnSpec<Meet>("type");
	public static final DateColumnSpec<Meet> USE_DATE_SINCE = new DateColumnSpec<Meet>("useDateSince");
	public static final BooleanColumnSpec<Meet> HIDDEN = new BooleanColumnSpec<Meet>("hidden", false);
	/**
	 * ENTRY_DEADLINE and HIDDEN come after USE_DATE_SINCE here, and getProperties follows the same
	 * order.
	 */
	public static final ArrayList<ColumnSpec<?>> columns =
			initializeColumns(ManagedRemoteObject.columns,
				AGE_UP_DATE, COURSE, END_DATE,
				ENFORCE_QTIME, NAME, START_DATE,
				TYPE, USE_DATE_SINCE, ENTRY_DEADLINE,
				HIDDEN
				);
	public static final String[] columnNames = initializeColumnNames(columns);
			
	public final DateProperty<Meet> ageUpDate = new DateProperty<Meet>(this, AGE_UP_DATE);
	public final StringProperty<Meet> course = new StringProperty<Meet>(this, COURSE);
	public final DateProperty<Meet> endDate = new DateProperty<Meet>(this, END_DATE);
	public final BooleanProperty<Meet> enforceQTime = new BooleanProperty<Meet>(this, ENFORCE_QTIME);
	/**
	 * The events link is not a column and is left out of getProperties; Event rows point back
	 * through Event.MEET.
	 */
	@CascadeDelete
	public final OneToMany<Meet, Event> events = new OneToMany<Meet, Event>(this, Event.MEET);
	public final TrimmedStringProperty<Meet> name = new TrimmedStringProperty<Meet>(this, NAME);
	public final DateProperty<Meet> startDate = new DateProperty<Meet>(this, START_DATE);
	public final StringProperty<Meet> type = new StringProperty<Meet>(this, TYPE);
	public final DateProperty<Meet> useDateSince = new DateProperty<Meet>(this, USE_DATE_SINCE);
	
	public final DateProperty<Meet> entryDeadline = new DateProperty<Meet>(this, ENTRY_DEADLINE);
	
	public final BooleanProperty<Meet> hidden = new BooleanProperty<Meet>(this, HIDDEN);

	public Meet() {
		;
	}
	
	public Meet(int dbid) {
		this.dbid.set(dbid);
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
		return Meet.columns;
	}
	
	@Override
	public Meet makeTemplate() {
		return new Meet();
	}

	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
		return null;
	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(), ageUpDate, course, endDate, enforceQTime, name, startDate, type, useDateSince, entryDeadline, hidden);
	}

	@Override
	protected void clearCachedData() {
		// NoOp
	}

	@Override
	public String getName() {
		return name.get();
	}

	@Override
	public Date getStartDate() {
		return startDate.get();
	}

	@Override
	public Date getEndDate() {
		return endDate.get();
	}

	@Override
	public String getLocalizedStartDate() {
		return startDate.asLocalizedDate("");
	}
	
	/**
	 * Returns the raw course code without changing its case.
	 */
	public String getCourseOrder(){
		return course.get();
	}

	public boolean isOnlyCourse() {
		// course must be set, because the result of get() is dereferenced. Example: "xo" becomes
		// "XO" and gives true, while "XYZ" gives false.
		String strCode = course.get().toUpperCase();
		return strCode.length() == 2 && strCode.endsWith("O");
	}
	
	public boolean isMultiCut(){
		// True for any three-character code such as "ABC", without regard to letter case.
		return course.get().length() == 3;
	}
	
	/**
	 * Returns null for a two-letter code ending in O. Otherwise the first letter is looked up, for
	 * example "YS" becomes fromShortName("Y").
	 */
	public Course getCourseConversionTarget() {
		Course target = null;
		String strCode = course.get().toUpperCase();
		if(!isOnlyCourse())
			target = Course.fromShortName(strCode.substring(0, 1));
			
		
		return target;
	}
	
	@Override
	public long getId() {
		return id.get();
	}
	
	@Override
	public boolean isTouchpad() {
		return false;
	}
}
