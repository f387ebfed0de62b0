/*
 * Collects attendance and distance figures for one workout or a date span and exposes them as
 * named fields for a widget data source. Values arrive in one of three ways. setDataToStats copies
 * a finished per-workout row. addDataFromTally folds in one tally at a time. setAggregateData
 * stores totals for a range between start and end. getFields hands out AField descriptors, and
 * each one casts the row back to AttendanceStatistic and reads the matching public field.
 */
package com.elrafen.ondeck.attendance;

import com.elrafen.db.I18N;
import com.elrafen.ondeck.util.Distance;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;
import com.elrafen.ondeck.widget.util.Field;

import java.util.Date;

public class AttendanceStatistic implements FieldDataSource {

    /**
     * Public and read directly by AField.getFormattedValue; end is set only by setAggregateData
     * and stays null for per-workout rows.
     */
    public Date start;
    public int workoutID;
    public Date end;
    /**
     * A count of expected swimmers, while actualAttendance is credit that can be fractional, so
     * their ratio gives the attendance percentage.
     */
    public double expectedAttendance;
    public Distance expectedDistance;
    public double actualAttendance;
    public Distance actualDistance;

    /**
     * Overwrites every per-workout field except end, so it does not merge with values already
     * added through addDataFromTally.
     */
    public void setDataToStats(Date start, int workoutID, Distance expectedDistance, Distance actualDistance, double expectedCredit, double actualCredit) {
        this.start = start;
        this.workoutID = workoutID;
        this.expectedDistance = expectedDistance;
        this.actualDistance = actualDistance;
        this.expectedAttendance = expectedCredit;
        this.actualAttendance = actualCredit;
    }

    public AttendanceStatistic(){}
    /**
     * Starts a row that is then filled by repeated addDataFromTally calls; all counters begin at
     * zero and actualDistance at null.
     */
    public AttendanceStatistic(Date woDate) {
        this.start = woDate;
    }

    /**
     * Credit is counted in quarters: actCredit 4 adds 1.0 attendance and the whole expected
     * distance, and actCredit 2 adds 0.5 and half of it. An excused tally changes nothing, and a
     * visitor adds actual credit without raising the expected count.
     */
    public void addDataFromTally(int actCredit, Distance expectedDistance, boolean visitor, boolean excused)
    {
        if (this.actualDistance == null)
        {
            // Created lazily in the units of the first tally's expected distance, so later
            // increments add into those units; expectedDistance must not be null on the first
            // call.
            this.actualDistance = new Distance(0.0d, expectedDistance.getUnits());
        }

        if (excused == false)
        {
            this.actualAttendance = this.actualAttendance + (double)actCredit / 4.0d;
            this.actualDistance.incrementBy(expectedDistance.scaleToDistance((double)actCredit / 4.0d));

            if (visitor == false)
            {
                // Each non-excused, non-visitor tally raises the expected count by exactly one,
                // whatever its credit, so 3 tallies of credit 4, 2 and 0 give 1.5 out of 3.
                this.expectedAttendance += (double)1;
            }

        }
    }

    /**
     * Expected and actual distance receive the same object here, so an aggregate row reports one
     * distance in both fields.
     */
    public void setAggregateData(Date start, Date end, double actualAttendance, double expectedAttendance, Distance distance) {
        this.start = start;
        this.end = end;
        this.actualAttendance = actualAttendance;
        this.expectedAttendance = expectedAttendance;
        expectedDistance = distance;
        actualDistance = distance;
    }

    enum FieldID
    {
        WORKOUT_DATE, EXPECTED_DISTANCE, ACTUAL_DISTANCE,
        EXPECTED_ATTENDANCE, ACTUAL_ATTENDANCE, ATTENDANCE_PERCENT
    }

    static class AField implements Field {

        private String[] names = new String[1];
        private FieldID field;

        public AField(String name, FieldID field) {
            names[0] = name;
            this.field = field;
        }

        @Override
        public String[] getNames() {
            return names;
        }

        @Override
        public Object getFormattedValue(FieldDataSource row, I18N i18n) {
            AttendanceStatistic stat = (AttendanceStatistic) row;
            switch (field)
            {
                case WORKOUT_DATE:
                    return stat.start;
                case EXPECTED_ATTENDANCE:
                    return stat.expectedAttendance;
                case ACTUAL_ATTENDANCE:
                    return stat.actualAttendance;
                case ATTENDANCE_PERCENT:
                    // With nothing expected the percentage is reported as 1.0 instead of dividing
                    // by zero; otherwise, for example, 2.5 actual over 4 expected gives 0.625.
                    return (stat.expectedAttendance == 0.0d) ? 1.0d : stat.actualAttendance/stat.expectedAttendance;
                case EXPECTED_DISTANCE:
                    return stat.expectedDistance;
                case ACTUAL_DISTANCE:
                    return stat.actualDistance;
            }
            // Reached only by a FieldID constant that has no case above.
            return "";
        }
    }

    /**
     * Each instance builds its own descriptor array, and its order is the order getFields returns,
     * which is not the order of the FieldID constants.
     */
    private AField[] fields = new AField[] {
            new AField("workoutDate", FieldID.WORKOUT_DATE),
            new AField("expectedAttendance", FieldID.EXPECTED_ATTENDANCE),
            new AField("actualAttendance", FieldID.ACTUAL_ATTENDANCE),
            new AField("attendancePercentage", FieldID.ATTENDANCE_PERCENT),
            new AField("expectedDistance", FieldID.EXPECTED_DISTANCE),
            new AField("actualDistance", FieldID.ACTUAL_DISTANCE)
    };

    @Override
    public Field[] getFields() {
        return fields;
    }
}
