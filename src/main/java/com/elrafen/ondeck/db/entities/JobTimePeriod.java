/*
 * Stores a job's time window with a point value and a slot count, and manages the numbered
 * JobSignup rows that fill those slots. The signups relation is found through JobSignup's time
 * period key and read through a POM. renumberSignupsAfterSlotChange moves duplicate or
 * out-of-range numbers to free ones via firstEmptySlotNumber. removeSlot deletes a slot, slides
 * later signups down and shrinks the count, and removeAssignmentInSlot deletes one signup after a
 * permission check. Format helpers render the times with MessageFormat.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.properties.DoubleProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.TimestampProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.validation.NotNullValidator;
import com.elrafen.db.xml.PushableDoubleColumn;
import com.elrafen.db.xml.PushableFKColumn;
import com.elrafen.db.xml.PushableIntColumn;
import com.elrafen.db.xml.PushableTimestampColumn;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import gnu.trove.set.hash.TIntHashSet;

import java.text.MessageFormat;
import java.util.ArrayList;

public class JobTimePeriod extends EditableRemoteObject<JobTimePeriod> {
	public static final String TABLE_NAME = "job_time_period";
	/**
	 * Patterns use the default locale: weekday and month abbreviations with day number, then
	 * optionally short start and end times; the time-only pattern drops the date.
	 */
	private static final String dateFormat = "{0,date,EEE MMM d}";
	private static final String timeRangeFormat = dateFormat + " {0,time,short} - {1,time,short}";
	private static final String timeRangeTimeOnlyFormat = "{0,time,short} - {1,time,short}";

	/**
	 * Not a column: it is built from JobSignup.TIME_PERIOD and left out of getProperties and the
	 * XML attributes.
	 */
	@CascadeDelete
	public final OneToMany<JobTimePeriod, JobSignup> signups;
	public final DoubleProperty<JobTimePeriod> points;
	public final FKProperty<JobTimePeriod, Job> job;
	public final IntProperty<JobTimePeriod> slots;
	public final TimestampProperty<JobTimePeriod> endTime;
	public final TimestampProperty<JobTimePeriod> startTime;

	public static final ArrayList<ColumnSpec<?>> columns;
	public static final PushableTimestampColumn<JobTimePeriod> END_TIME;
	public static final PushableFKColumn<JobTimePeriod, Job> JOB;
	public static final PushableDoubleColumn<JobTimePeriod> POINTS;
	public static final PushableIntColumn<JobTimePeriod> SLOTS;
	public static final PushableTimestampColumn<JobTimePeriod> START_TIME;
	public static final String[] columnNames;

	static {
		END_TIME = new PushableTimestampColumn<JobTimePeriod>("endTime");
		// Non-null job; firstEmptySlotNumber reads the job's name when logging an overflow.
		JOB = new PushableFKColumn<JobTimePeriod, Job>("job_id", JobTimePeriod.class, Job.class, NotNullValidator.validator);
		POINTS = new PushableDoubleColumn<JobTimePeriod>("points");
		SLOTS = new PushableIntColumn<JobTimePeriod>("slots");
		START_TIME = new PushableTimestampColumn<JobTimePeriod>("startTime");
		
		columns = initializeColumns(EditableRemoteObject.columns, 
				END_TIME, JOB, POINTS, SLOTS, START_TIME);
		columnNames = initializeColumnNames(columns);
	}
	
	public JobTimePeriod(int dbid) {
		super(dbid);
		signups = new OneToMany<JobTimePeriod, JobSignup>(this, JobSignup.TIME_PERIOD);
		points = new DoubleProperty<JobTimePeriod>(this, POINTS);
		slots = new IntProperty<JobTimePeriod>(this, SLOTS);
		endTime = new TimestampProperty<JobTimePeriod>(this, END_TIME);
		job = new FKProperty<JobTimePeriod, Job>(this, JOB);
		startTime = new TimestampProperty<JobTimePeriod>(this, START_TIME);
	}

	public JobTimePeriod(POM em, boolean newDBID) {
		super(em, newDBID);
		signups = new OneToMany<JobTimePeriod, JobSignup>(this, JobSignup.TIME_PERIOD);
		points = new DoubleProperty<JobTimePeriod>(this, POINTS);
		slots = new IntProperty<JobTimePeriod>(this, SLOTS);
		endTime = new TimestampProperty<JobTimePeriod>(this, END_TIME);
		job = new FKProperty<JobTimePeriod, Job>(this, JOB);
		startTime = new TimestampProperty<JobTimePeriod>(this, START_TIME);
	}
	
	private JobTimePeriod() {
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
	public JobTimePeriod makeTemplate() {
		return new JobTimePeriod(null, false);
	}

	@Override
	public void clearCachedData() {
	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(),
				endTime, job, points, slots, startTime
		);
	}

	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
		// Streams only this period's signups that are locally modified, chosen by two criteria,
		// with a fresh JobSignup as the query template.
		return em.getAll(new JobSignup(null, false),
				new MatchCriteria[] {
					DB.jobsignup.isLocallyModifiedCriteria(),
					DB.jobsignup.timePeriod.equalCriteria(id.get())
		        }, 
				null);
	}

	@Override
	public ManagedObjectProperty<?>[] getPropertiesForXMLAttributes() {
		return new ManagedObjectProperty<?>[] {
			endTime, job, points, slots, startTime
		};
	}

	@Override
	public void onDelete(POM pom) {
		
	}

	/**
	 * Call after the slot count or numbering changes. The first active holder of a number keeps
	 * it, and any repeat, zero, negative or above-count number moves to the lowest free one.
	 * Example: 3 slots with signups at 1, 1, 5 become 1, 2, 3. Moved values are set but not saved
	 * here.
	 */
	public void renumberSignupsAfterSlotChange(POM pom) {
		// Use a set to make sure all taken slots are numbered between 1 and Slots
		TIntHashSet slotsTaken = new TIntHashSet(10);
		int maxSlot = slots.get();
		for (JobSignup s : signups.get(pom)) {
			if (!s.isDeleted()) {
				int slot = s.slot.get();
				// If slot is duplicated or out of range, move it to the first empty slot
				if (slotsTaken.contains(slot) || (slot > maxSlot) || (slot < 1)) {
					// firstEmptySlotNumber rescans the signups' current slot values on each move,
					// rather than using this loop's set.
					int i = this.firstEmptySlotNumber(pom);
					s.slot.set(i);
				}
				// The final number is recorded whether or not it moved, so a later duplicate of it
				// gets moved.
				slotsTaken.add(s.slot.get());
			}
		}
	}
	
	/**
	 * Returns the lowest number from 1 to the slot count that no active signup holds. If all are
	 * taken, for example 2 slots both filled, it logs and returns count + 1, here 3, which is out
	 * of range.
	 */
	public int firstEmptySlotNumber(POM pom) {
		// Collect the slots taken by active signups
		TIntHashSet slotsTaken = new TIntHashSet(10);
		for (JobSignup s : signups.get(pom)) {
			if (!s.isDeleted())
				slotsTaken.add(s.slot.get());
		}
		int max = slots.get();
		for (int i = 1; i <= max; ++i)
			if (!slotsTaken.contains(i))
				return i;
		log.severe("There are more volunteers than slots in " + job.get(pom).name.get());
		return max + 1;
	}
	
	/**
	 * Higher-numbered signups are saved one by one; afterwards the count drops by one unless more
	 * signups still count as active. Example: with 5 slots and 3 counted, slots becomes 4; with 2
	 * slots and 2 counted, it stays 2.
	 */
	public void removeSlot(POM pom, int removedSlot) {
		int nslots = 0;
		for (JobSignup signup : signups.get(pom)) {
			int sslot = signup.slot.get();
			
			if (sslot == removedSlot) {
				// Delete slot
				signup.scheduleDelete(pom);
			}
			else if (sslot > removedSlot) {
				// slots after removed one slide down to take the removed slot
				// (i.e. 1st signup below removed slot gets signup slot from removed one)
				signup.slot.set(sslot-1);
				pom.save(signup);
			}

			if (!signup.isDeleted()) {
				// Count only active slots
				++nslots;
			}
		}
		
		// Update the slot count
		// (Drop one slot, but keep at least one slot per active signup).
		int oldnslots = slots.get();
		slots.set(nslots <= oldnslots - 1 ? oldnslots - 1 : nslots);
		// Saves the period so the new count persists with the shifted signups.
		pom.save(this);
	}
	
	public String getStringForTimeRange() {
		return MessageFormat.format(timeRangeFormat, startTime.get(), endTime.get());
	}
	
	public String getStringForTimeRangeTimeOnly() {
		return MessageFormat.format(timeRangeTimeOnlyFormat, startTime.get(), endTime.get());
	}
	
	public String getStringForDate() {
		return MessageFormat.format(dateFormat, startTime.get());
	}
	
	/**
	 * Schedules deletion of the first active signup in jobSlot when canEditJobs is set or
	 * activeUserID is its volunteer. The slot count and other numbers are left alone, so the slot
	 * becomes empty rather than removed.
	 */
	public void removeAssignmentInSlot(POM pom, long activeUserID,
			boolean canEditJobs, int jobSlot) {
		for (JobSignup signup : signups.get(pom)) {
			int sslot = signup.slot.get();
			boolean isVolunteer = (signup.volunteer.get() == activeUserID);
			
			if (!signup.isDeleted() && sslot == jobSlot && (canEditJobs || isVolunteer)) {
				// Delete slot
				signup.scheduleDelete(pom);
				break;
			}
		}
	}
}
