/*
 * Maps one row of the "job" table: a named job with notes and an enabled flag, tied to an occasion
 * and owning a set of time periods. The column specs define the table and each instance binds its
 * properties to them. For XML sync the job writes no attributes; getXMLChildren sends the name and
 * notes as CDATA elements, followed by only those time periods that changed locally or have a
 * locally changed signup.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.properties.TrimmedStringProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.validation.NotNullValidator;
import com.elrafen.db.xml.OneOffCDATATag;
import com.elrafen.db.xml.PushableStringColumn;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;

public class Job extends EditableRemoteObject<Job> {

    public static final String TABLE_NAME = "job";
    /**
     * New jobs are enabled by default.
     */
    public static final BooleanColumnSpec<Job> ENABLED = new BooleanColumnSpec<>("enabled", true);
    public static final PushableStringColumn<Job> NAME = new PushableStringColumn<>("name");
    public static final PushableStringColumn<Job> NOTES = new PushableStringColumn<>("notes");
    /**
     * A job must have an occasion; the not-null validator rejects a missing occasion_id.
     */
    public static final FKColumnSpec<Job, Occasion> OCCASION = new FKColumnSpec<>("occasion_id", Job.class, Occasion.class, NotNullValidator.validator);
    public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(EditableRemoteObject.columns, ENABLED, NAME, NOTES, OCCASION);
    public static final String[] columnNames = initializeColumnNames(columns);

    public final BooleanProperty<Job> enabled = new BooleanProperty<>(this, ENABLED);
    public final TrimmedStringProperty<Job> name = new TrimmedStringProperty<>(this, NAME);
    public final StringProperty<Job> notes = new StringProperty<>(this, NOTES);
    public final FKProperty<Job, Occasion> occasion = new FKProperty<>(this, OCCASION);
    /**
     * Deleting a job also deletes its time periods.
     */
    @CascadeDelete
    public final OneToMany<Job, JobTimePeriod> timePeriods = new OneToMany<>(this, JobTimePeriod.JOB);

    /**
     * Builds an instance with no POM and without the usable-DBID cache check.
     */
    private Job() {
        this(null, false);
    }

    public Job(int dbid) {
        super(dbid);
    }

    public Job(POM em, boolean checkUsableDBIDCache) {
        super(em, checkUsableDBIDCache);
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
    public Job makeTemplate() {
        return new Job(null, false);
    }

    @Override
    public void onDelete(POM em) {

    }

    @Override
    public void clearCachedData() {

    }

    @Override
    public ManagedObjectProperty<?>[] getProperties() {
        return joinedProperties(super.getProperties(), enabled, name, notes, occasion);
    }

    @Override
    public ManagedObjectProperty<?>[] getPropertiesForXMLAttributes() {
        // An empty array rather than null: the job has nothing to write as attributes, only as
        // children.
        return new ManagedObjectProperty[0];
    }

    @Override
    public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
        // Empty instance used only as the prototype for the getAll query below.
        JobTimePeriod jobtimeperiod = new JobTimePeriod(null,false);
        ArrayList<StreamableXMLObject> children = new ArrayList<StreamableXMLObject>();
        children.add(new OneOffCDATATag("JobName", name.get()));
        children.add(new OneOffCDATATag("JobNotes", notes.get()));

        // Distinct ids of this job's time periods where the period itself or any of its signups is
        // locally modified; the reverse left join keeps periods that have no signups.
        ObjectManagedJoin changedPeriodIds = new ObjectManagedJoin();
        changedPeriodIds.setColumns(DB.jobtimeperiod.id);
        changedPeriodIds.setDistinct(true);
        changedPeriodIds.setJoinColumns(DB.jobsignup.timePeriod.reverseLeftJoin());
        changedPeriodIds.setCondition(DB.jobtimeperiod.job.equalCriteria(id.get()), MatchCriteria.OR(DB.jobsignup.isLocallyModifiedCriteria(),DB.jobtimeperiod.isLocallyModifiedCriteria()));

        // Loads the full JobTimePeriod rows whose ids fall in that set; with a null sort order the
        // periods come back in whatever order the query returns them.
        ArrayList<JobTimePeriod> jobTP = em.getAll(jobtimeperiod, new MatchCriteria[]{jobtimeperiod.id.subsetCriteria(changedPeriodIds)}, null);
        for (JobTimePeriod jtp : jobTP) {
            children.add(jtp);
        }
        return children;
    }
}
