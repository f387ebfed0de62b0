/*
 * Persists one volunteer's signup for a numbered slot within a job time period. Static column
 * specs, built once in the static block and appended to the base columns, describe the table. Each
 * instance wraps those specs in property objects that read and write its values through a POM. It
 * implements JobSlot so signups can be sorted by slot, named by volunteer and removed, with
 * removal handed to the owning JobTimePeriod, which shifts later signups down.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.TimestampProperty;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.validation.NotNullValidator;
import com.elrafen.db.xml.PushableBooleanColumn;
import com.elrafen.db.xml.PushableFKColumn;
import com.elrafen.db.xml.PushableIntColumn;
import com.elrafen.db.xml.PushableTimestampColumn;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;

public class JobSignup extends EditableRemoteObject<JobSignup> implements JobSlot {
	public static final String TABLE_NAME = "job_signup";

	public final BooleanProperty<JobSignup> completed;
	public final BooleanProperty<JobSignup> reminded;
	public final TimestampProperty<JobSignup> signupDate;
	public final IntProperty<JobSignup> slot;
	public final FKProperty<JobSignup, JobTimePeriod> timePeriod;
	public final FKProperty<JobSignup, Account> volunteer;
	/**
	 * Multi-select state that getProperties and getPropertiesForXMLAttributes do not return, so it
	 * lives only on this instance.
	 */
	private boolean selected;

	public static final PushableBooleanColumn<JobSignup> COMPLETED;
	public static final PushableBooleanColumn<JobSignup> REMINDED;
	public static final PushableTimestampColumn<JobSignup> SIGNUP_DATE;
	public static final PushableIntColumn<JobSignup> SLOT;
	public static final PushableFKColumn<JobSignup, JobTimePeriod> TIME_PERIOD;
	public static final PushableFKColumn<JobSignup, Account> VOLUNTEER;
	public static final ArrayList<ColumnSpec<?>> columns;
	public static final String[] columnNames;

	static {
		COMPLETED = new PushableBooleanColumn<JobSignup>("completed", false);
		REMINDED = new PushableBooleanColumn<JobSignup>("reminded", false);
		SIGNUP_DATE = new PushableTimestampColumn<JobSignup>("signupDate");
		SLOT = new PushableIntColumn<JobSignup>("slot");
		// Both foreign keys carry NotNullValidator, so a signup needs a time period and an
		// account. JobTimePeriod.signups uses TIME_PERIOD to find a period's signups.
		TIME_PERIOD = new PushableFKColumn<JobSignup, JobTimePeriod>("jobtimeperiod_id", JobSignup.class, JobTimePeriod.class, NotNullValidator.validator);
		VOLUNTEER = new PushableFKColumn<JobSignup, Account>("accountID", JobSignup.class, Account.class, NotNullValidator.validator);
		
		// This entity's columns are appended after the base class columns. columnNames is derived
		// from the combined list, so it must come after it.
		columns = initializeColumns(EditableRemoteObject.columns, 
				COMPLETED, REMINDED, SIGNUP_DATE, SLOT, TIME_PERIOD, VOLUNTEER);
		columnNames = initializeColumnNames(columns);
	}
	
	/**
	 * Both public constructors build the same six properties bound to this instance; keep them in
	 * step when a column is added.
	 */
	public JobSignup(int dbid) {
		super(dbid);
		completed = new BooleanProperty<JobSignup>(this, COMPLETED);
		reminded = new BooleanProperty<JobSignup>(this, REMINDED);
		signupDate = new TimestampProperty<JobSignup>(this, SIGNUP_DATE);
		slot = new IntProperty<JobSignup>(this, SLOT);
		timePeriod = new FKProperty<JobSignup, JobTimePeriod>(this, TIME_PERIOD);
		volunteer = new FKProperty<JobSignup, Account>(this, VOLUNTEER);
	}

	public JobSignup(POM em, boolean newDBID) {
		super(em, newDBID);
		completed = new BooleanProperty<JobSignup>(this, COMPLETED);
		reminded = new BooleanProperty<JobSignup>(this, REMINDED);
		signupDate = new TimestampProperty<JobSignup>(this, SIGNUP_DATE);
		slot = new IntProperty<JobSignup>(this, SLOT);
		timePeriod = new FKProperty<JobSignup, JobTimePeriod>(this, TIME_PERIOD);
		volunteer = new FKProperty<JobSignup, Account>(this, VOLUNTEER);
	}
	
	private JobSignup() {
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

	@Override
	public JobSignup makeTemplate() {
		// Template with no POM and no new id, the same form JobTimePeriod.getXMLChildren passes as
		// its query template.
		return new JobSignup(null, false);
	}

	@Override
	public void clearCachedData() {
	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		// Base class properties come first, then this entity's six; the XML attribute list below
		// has only the six.
		return joinedProperties(super.getProperties(),
				completed, reminded, signupDate, slot, timePeriod, volunteer
		);
	}

	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
		return null;
	}

	@Override
	public ManagedObjectProperty<?>[] getPropertiesForXMLAttributes() {
		return new ManagedObjectProperty<?>[] {
			completed, reminded, signupDate, slot, timePeriod, volunteer
		};
	}

	@Override
	public void onDelete(POM pom) {
		
	}

	@Override
	public boolean isSelected() {
		return this.selected;
	}
	
	@Override
	public void setSelected(boolean tf) {
		this.selected = tf;
	}

	@Override
	public int getJobSlot() {
		return slot.get();
	}

	@Override
	public JobTimePeriod getTimePeriod(POM pom) {
		return timePeriod.get(pom);
	}
	
	@Override
	public int compareSlot(JobSlot other) {
		// Orders by slot number alone, ignoring time period and volunteer.
		return JobSlotComparator.compareSlots(this, other);
	}
	
	@Override
	public String getVolunteerName(POM pom) {
		// A missing account yields the placeholder name and a severe log entry with this id and
		// the volunteer property, instead of an exception.
		Account acc = volunteer.get(pom);
		String name = "[missing name]";
		if (acc == null) {
			log.severe("JobSignup.getVolunteerName: Missing Account for: "
					+ "Dbid=" + this.getDBID() + ", AcctID=" + this.volunteer.toString());
		}
		else {
			name = acc.getFullName();
		}
		return name;
	}

	@Override
	public void removeSlot(POM pom) {
		// The period schedules deletion of every signup holding this slot number and moves higher
		// numbers down one. If the period can't be loaded, nothing happens.
		JobTimePeriod p = timePeriod.get(pom);
		if (p != null)
			p.removeSlot(pom, slot.get());
	}
	
	@Override
	public boolean isEmpty() {
		// A signup always occupies its slot, so it never reports empty.
		return false;
	}
	
	@Override
	public boolean isComplete() {
		return completed.get();
	}
}
