/*
 * Builds attendance statistics for one member from tally rows joined to workouts, skipping deleted
 * tallies. The single-day query produces one statistic per tally, turning credit quarters into a
 * fraction and scaling workout distance by it. The range query groups tallies by truncated workout
 * date in a TreeMap and feeds each one to addDataFromTally, so results come out in ascending date
 * order whatever order the query returns.
 */
package com.elrafen.db;

import android.util.Log;

import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.ondeck.attendance.AttendanceStatistic;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.util.Distance;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * Utility functions for the Member DB Entities that
 * are less obvious to place onto the objects themselves
 * or which need to run queries against POM for speed.
 *
 */
public class MemberUtil {

    private static final String TAG = "MemberUtil";

    public static ArrayList<AttendanceStatistic> getStatisticsForMemberOnDate(POM pom, 
            Member member, Date dateOfWorkout) {
        ArrayList<AttendanceStatistic> rv = new ArrayList<AttendanceStatistic>();

        ObjectManagedJoin j = new ObjectManagedJoin();
        j.setColumns(
                DB.workout.id,
                DB.workout.dateTimeAttendanceTaken,
                DB.workout.dateTimeAttendanceTaken.dateTrunc(),
                DB.tally.creditQuarters, DB.tally.visitor,
                DB.workout.distance, DB.workout.distanceIsMeters)
        .setJoinColumns(DB.tally.workout);
        j.setCondition(
                DB.tally.isDeletedCriteria(false),
                DB.tally.swimmer.equalCriteria(member.id.get()),
                DB.workout.dateTimeAttendanceTaken.dateTrunc().geCriteria(dateOfWorkout),
                DB.workout.dateTimeAttendanceTaken.dateTrunc().leCriteria(dateOfWorkout)
        );
        j.setOrder(DB.workout.dateTimeAttendanceTaken.orderAsc());
        // The generated SQL is logged at error level on every call.
        Log.e(TAG, j.getQuery());

        ManagedResultSet<ObjectArrayResultRow> results =
            pom.getManagedResult(j);
        int cnt = results.getCount();
        for(int i = 0; i < cnt; i++) {
            AttendanceStatistic stat =
                new AttendanceStatistic(results.get(i,DB.workout.dateTimeAttendanceTaken));
            boolean isVisitor = results.get(i,DB.tally.visitor);
            // Visitors are not expected to attend, so their expected attendance is 0.
            stat.expectedAttendance = isVisitor ? 0.0 : 1.0;
            // Four quarters make full credit; for example, 3 quarters gives 0.75.
            stat.actualAttendance = results.get(i, DB.tally.creditQuarters)/4.0;
            // Distance is scaled by attendance: 0.75 of 4000 gives 3000, in meters when
            // distanceIsMeters is true and in yards otherwise.
            stat.actualDistance = new Distance(
                    stat.actualAttendance * results.get(i, DB.workout.distance),
                    results.get(i, DB.workout.distanceIsMeters) ?
                            Distance.Unit.Meters :
                                Distance.Unit.Yards);
            int workoutCol = results.getColumnIndex(DB.workout.id);
            // The id is read by column index as a Long and narrowed to int.
            long workoutID = (Long) results.getObject(i, workoutCol);
            stat.workoutID = (int)workoutID;
            rv.add(stat);
        }
        return rv;
    }
    
    /**
     * Compile the attendance data (in order) and create and populate the statistics for each entry.
     * The response will be in ASC order by date taken.
     */
    public static ArrayList<AttendanceStatistic> getAttendanceStatsForDateRange(Member member, POM pom,
        Date startDate, Date endDate) {
        
        ObjectManagedJoin j = new ObjectManagedJoin();
        j.setColumns(DB.tally.excused, DB.tally.id, DB.tally.creditQuarters,
            DB.tally.visitor, DB.workout.id, DB.workout.dateTimeAttendanceTaken.dateTrunc(),
            DB.workout.distanceIsMeters, DB.workout.distance)
         .setJoinColumns(DB.tally.workout);
        j.setCondition(
                DB.tally.isDeletedCriteria(false),
                DB.tally.swimmer.equalCriteria(member.id.get()),
                DB.workout.dateTimeAttendanceTaken.dateTrunc().geCriteria(startDate),
                DB.workout.dateTimeAttendanceTaken.dateTrunc().leCriteria(endDate)
                );
        // Rows arrive newest first, but the TreeMap re-sorts them by date.
        j.setOrder(DB.workout.dateTimeAttendanceTaken.orderDesc());
        ManagedResultSet<ObjectArrayResultRow>results = pom.getManagedResult(j);
        int cnt = results.getCount();
        // Column positions are looked up once, before the loop.
        int truncDateTime = results.getColumnIndex(DB.workout.dateTimeAttendanceTaken.dateTrunc());
        int visitorIDX = results.getColumnIndex(DB.tally.visitor);
        int excusedIDX = results.getColumnIndex(DB.tally.excused);
        int actCredsIDX = results.getColumnIndex(DB.tally.creditQuarters);
        int expDistIDX = results.getColumnIndex(DB.workout.distance);
        int isMetersIDX = results.getColumnIndex(DB.workout.distanceIsMeters);
        int woIDIDX = results.getColumnIndex(DB.workout.id);
        TreeMap<Date, AttendanceStatistic> statsByDate = new TreeMap<Date, AttendanceStatistic>();
        for(int i = 0; i < cnt; i++) {
            Date woDate = results.getDate(i, truncDateTime);
            int woID = results.getInt(i, woIDIDX);
            boolean isMeters = results.getBoolean(i, isMetersIDX);
            Distance.Unit unit = isMeters ? Distance.Unit.Meters : Distance.Unit.Yards;             
            // The first tally on a date creates the statistic, and later tallies on that date add
            // into it.
            AttendanceStatistic as = statsByDate.get(woDate);
            if (as == null) {
                as = new AttendanceStatistic(woDate);
                statsByDate.put(woDate, as);
            }
            boolean visitor = results.getBoolean(i, visitorIDX);
            boolean excused = results.getBoolean(i, excusedIDX);
            int actualCredit = results.getInt(i, actCredsIDX);
            // Distance is read as an int and widened to float.
            float expectedDistance = results.getInt(i, expDistIDX);			
            Distance expDistance = new Distance(expectedDistance, unit);	
            // Each row overwrites the id; because rows run newest first, the earliest workout of
            // the day is the one kept.
            as.workoutID = woID;
            as.addDataFromTally(actualCredit, expDistance, visitor, excused);
        }
        
        
        // Values come out in ascending date order; no rows gives an empty list.
        return new ArrayList<AttendanceStatistic>(statsByDate.values());
    }    
}
