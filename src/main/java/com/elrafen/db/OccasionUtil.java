/*
 * Builds job statistics for one occasion by running three aggregate joins through a POM: the slot
 * total over its job time periods, the signup count, and the count of distinct signed-up
 * volunteers. Each join is filtered on the occasion id, and its value is read from result row 0.
 */
package com.elrafen.db;

import android.util.Log;

import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.ondeck.activities.jobs.JobStatistics;
import com.elrafen.ondeck.db.entities.Job;
import com.elrafen.ondeck.db.entities.JobSignup;
import com.elrafen.ondeck.db.entities.JobTimePeriod;
import com.elrafen.ondeck.db.entities.Occasion;

public class OccasionUtil {
    private static final String TAG = "OccasionUtil";
    public static JobStatistics getJobStatistics(POM em, long occasionID) {
        // These instances only supply column specs to the joins; none is loaded or saved.
        Job job = new Job(0);
        Occasion occasion = new Occasion();
        JobTimePeriod jobtimeperiod = new JobTimePeriod(0);
        JobSignup jobsignup = new JobSignup(0);
        ManagedResultSet<ObjectArrayResultRow> result;

        ObjectManagedJoin availJoin = new ObjectManagedJoin();
        availJoin.setColumns(jobtimeperiod.slots.sum()).setJoinColumns(jobtimeperiod.job,job.occasion).setCondition(occasion.id.equalCriteria(occasionID));
        result = em.getManagedResult(availJoin);
        int avail = result.get(0,jobtimeperiod.slots.sum());

        ObjectManagedJoin filledJoin = new ObjectManagedJoin();
        filledJoin.setColumns(jobsignup.id.count()).setJoinColumns(jobsignup.timePeriod,jobtimeperiod.job,job.occasion).setCondition(occasion.id.equalCriteria(occasionID));
        result = em.getManagedResult(filledJoin);
        int filled = result.get(0,jobsignup.id.count());

        ObjectManagedJoin committedJoin = new ObjectManagedJoin();
        committedJoin.setColumns(jobsignup.volunteer.distinctCount()).setJoinColumns(jobsignup.timePeriod,jobtimeperiod.job,job.occasion).setCondition(occasion.id.equalCriteria(occasionID));
        result = em.getManagedResult(committedJoin);
        // distinctCount counts each volunteer once, so one volunteer with two signups adds 2 to
        // filled but 1 to committed.
        int committed = result.get(0,jobsignup.volunteer.distinctCount());
        // Only the third query's text is logged.
        Log.d(TAG,committedJoin.getQuery());

        return new JobStatistics(avail,filled,committed);
    }

    /**
     * Takes the occasion entity and reads its id, with arguments in the reverse order from the
     * other overload.
     */
    public static JobStatistics getJobStatistics(Occasion eventOccasion, POM db) {
        long occasionID =  eventOccasion.id.get();
        return getJobStatistics(db,occasionID);
    }
}
