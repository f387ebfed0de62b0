/*
 * Groups a result set of workout rows into one RosterSection per roster, each holding a
 * date-ordered map of per-day AttendanceStatistic values. The rows are walked once. A change in
 * roster name closes the current section and starts a new map and distance total, and the final
 * section is added after the loop. Rows must arrive grouped by roster name, or one roster yields
 * several sections.
 */
package com.elrafen.db;

import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.ondeck.activities.attendance.RosterSection;
import com.elrafen.ondeck.activities.attendance.RosterTrackingActivity;
import com.elrafen.ondeck.attendance.AttendanceStatistic;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.util.Distance;
import com.elrafen.ondeck.util.TimestampUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class RosterUtil {
	public static ArrayList<RosterSection> getAttendanceStatisticsByDay(POM pom, RosterTrackingActivity activity, ManagedResultSet<?> results, Date start, Date end) {
		ArrayList<RosterSection> rv= new ArrayList<>();
		// Empty results or an end before start yield an empty list.
		if (results.getCount() < 1 || end.before(start))
			return rv;
		TimestampUtil.justAfterMidnight(start);
		TimestampUtil.justBeforeMidnight(end);
		Distance totalDistance = new Distance(0.0, Distance.Unit.Yards);
		
		Date currentStart = results.get(0, DB.workout.dateTimeAttendanceTaken.dateTrunc());
		
		String currentRoster = results.get(0, DB.roster.name);
		
		int numResults = results.getCount();
		TreeMap<Date, AttendanceStatistic> stats = new TreeMap<Date, AttendanceStatistic>();
		String name="";
		for(int i = 0; i < numResults; i++)
		{
			AttendanceStatistic as = new AttendanceStatistic();
			name = results.get(i, DB.roster.name);
			// Example: rows for roster A on two days and then roster B on one day close section A
			// with two entries when the B row is reached.
			if(!name.equals(currentRoster))
			{
				RosterSection section = new RosterSection(activity, currentRoster, stats);
				rv.add(section);
				currentRoster = name;
				stats = new TreeMap<Date, AttendanceStatistic>();
				// The new total takes its unit from the first row of the new roster, while the
				// first roster always starts in yards.
				totalDistance = new Distance(0.0, results.get(i, DB.workout.distanceIsMeters) ? Distance.Unit.Meters : Distance.Unit.Yards);
			}
			double actual=results.get(i, DB.workout.actualAggregate());
			double expected=results.get(i, DB.workout.expectedAggregate());
			Distance d = new Distance(results.get(i, DB.workout.distance), results.get(i, DB.workout.distanceIsMeters) ? Distance.Unit.Meters : Distance.Unit.Yards); 
			// totalDistance is not reset per day, so each day's statistic carries the running
			// distance of its roster so far.
			totalDistance.incrementBy(d);
			Date date2 = results.get(i, DB.workout.dateTimeAttendanceTaken.dateTrunc());
			if(!date2.equals(currentStart))
			{
				currentStart = date2;
			}
			
			as.setAggregateData(currentStart, currentStart, actual, expected, totalDistance);
			// A later row on the same truncated date replaces the earlier entry for that day.
			stats.put(currentStart, as);
		}
		// name holds the last row's roster, which is the section still open.
		RosterSection section = new RosterSection(activity, name, stats);
		rv.add(section);
		return rv;
	}


}
