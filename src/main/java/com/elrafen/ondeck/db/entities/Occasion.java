/*
 * Defines an occasion: a named, hideable event with a deadline, a start date and a signup limit,
 * owning a set of jobs through Job.OCCASION. Its columns are appended to the inherited
 * ManagedRemoteObject columns. For sync, getXMLChildren returns the occasion's jobs where the job,
 * one of its time periods or one of their signups is locally modified. getActiveJobs loads the
 * jobs that are enabled and not deleted.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.TimestampProperty;
import com.elrafen.db.properties.TrimmedStringProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.spec.TimestampColumnSpec;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;

public class Occasion extends ManagedRemoteObject<Occasion> {
	public static final String TABLE_NAME = "occasion";

	public static final TimestampColumnSpec<Occasion> DEADLINE = new TimestampColumnSpec<Occasion>(
			"deadline");
	public static final StringColumnSpec<Occasion> NAME = new StringColumnSpec<Occasion>(
			"name");
	public static final BooleanColumnSpec<Occasion> HIDDEN = new BooleanColumnSpec<Occasion>(
			"hidden", false);
	public static final IntColumnSpec<Occasion> SIGNUP_LIMIT = new IntColumnSpec<Occasion>(
			"signupLimit");
	public static final TimestampColumnSpec<Occasion> START_DATE = new TimestampColumnSpec<Occasion>(
			"startDate");

	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(
			ManagedRemoteObject.columns, DEADLINE, NAME, SIGNUP_LIMIT,
			START_DATE, HIDDEN);
	public static final String[] columnNames = initializeColumnNames(columns);

	public final TimestampProperty<Occasion> deadline = new TimestampProperty<Occasion>(
			this, DEADLINE);
	/**
	 * A reverse relation keyed by Job.OCCASION, not a column here, so it is absent from columns
	 * and getProperties.
	 */
	@CascadeDelete
	public final OneToMany<Occasion, Job> jobs = new OneToMany<Occasion, Job>(
			this, Job.OCCASION);
	public final TrimmedStringProperty<Occasion> name = new TrimmedStringProperty<Occasion>(
			this, NAME);
	public final IntProperty<Occasion> signupLimit = new IntProperty<Occasion>(
			this, SIGNUP_LIMIT);
	public final TimestampProperty<Occasion> startDate = new TimestampProperty<Occasion>(
			this, START_DATE);
	public final BooleanProperty<Occasion> hidden = new BooleanProperty<Occasion>(
			this, HIDDEN);

	/**
	 * Leaves dbid unset; makeTemplate relies on this constructor.
	 */
	public Occasion() {

	}

	/**
	 * Sets the id property directly; nothing else is loaded.
	 */
	public Occasion(int dbid) {
		this.dbid.set(dbid);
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
	public Occasion makeTemplate() {
		return new Occasion();
	}

	@Override
	public void clearCachedData() {

	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(), deadline, name,
				signupLimit, startDate, hidden);
	}

	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {

		final ObjectManagedJoin changedJobs = new ObjectManagedJoin();
		changedJobs.setColumns(DB.job.id);
		changedJobs.setDistinct(true);
		changedJobs.setJoinColumns(DB.job.occasion.reverseInnerJoin(),
				DB.jobtimeperiod.job.reverseLeftJoin(),
				DB.jobsignup.timePeriod.reverseLeftJoin());
		changedJobs.setCondition(DB.occasion.id.equalCriteria(id.get()),
				MatchCriteria.OR(DB.jobsignup.isLocallyModifiedCriteria(),
						DB.job.isLocallyModifiedCriteria(),
						DB.jobtimeperiod.isLocallyModifiedCriteria()));

		// The full job rows are then loaded for the ids the subquery found.
		return em.getAll(DB.job,
				new MatchCriteria[] { DB.job.id.subsetCriteria(changedJobs) },
				null);

	}

	/**
	 * Filters on this occasion's id, enabled = true and not deleted.
	 */
	public ArrayList<Job> getActiveJobs(POM pom) {
		return pom.getAll(DB.job, new MatchCriteria[] {
				DB.job.occasion.equalCriteria(id.get()),
				DB.job.enabled.equalCriteria(true),
				DB.job.isDeletedCriteria(false) }, null);
	}
}
