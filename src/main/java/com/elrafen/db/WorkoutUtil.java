/*
 * Looks up the ids of workouts in which a swimmer has a tally on one calendar date. It joins
 * workouts to tallies and reads the id column of each result row.
 */
package com.elrafen.db;

import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.ondeck.db.entities.Tally;
import com.elrafen.ondeck.db.entities.Workout;

import java.util.Date;

public class WorkoutUtil {
	/*
	 * Get all workouts that swimmerID took part in on date
	 */
	public static long[] workoutsForMember(POM pom, long swimmerID, Date date) {
		Workout w = new Workout(null, false);
		Tally t = new Tally(null, false);
		ObjectManagedJoin j = new ObjectManagedJoin();
		j.setColumns(w.id, w.dateTimeAttendanceTaken.dateTrunc());
		j.setJoinColumns(t.workout);
		// Both conditions must hold, and the attendance timestamp is truncated to a date before it
		// is compared with date.
		j.setCondition(t.swimmer.equalCriteria(swimmerID)
					  ,w.dateTimeAttendanceTaken.dateTrunc().equalCriteria(date));
		
		ManagedResultSet<ObjectArrayResultRow> r = pom.getManagedResult(j);
		// The array length equals the row count, so no match gives an empty array.
		long[] ids = new long[r.getCount()];
		for(int i=0; i<ids.length; i++) {
			ids[i] = r.get(i, w.id);
		}
		
		return ids;

	}
}
