/*
 * Holds one swim result, read from one entry of a swimmer's splashes JSON array or built directly
 * from values, in final public fields. Each static Raw*Field constant acts as a typed key: callers
 * pass it to the matching get overload to obtain that value, and getFields lists the keys for
 * generic row handling. compareTo and eventKey both group results by course, stroke and distance,
 * and ignore meet, date and time.
 */
package com.elrafen.ondeck.rest;

import com.elrafen.constants.Course;
import com.elrafen.constants.Progression;
import com.elrafen.constants.Stroke;
import com.elrafen.ondeck.db.properties.TimeType;
import com.elrafen.ondeck.util.DateUtil;
import com.elrafen.ondeck.util.ResultTime;
import com.elrafen.ondeck.widget.util.Field;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for a single JSONArray entry in swimmer.splashes
 *
 */
public class Splash implements DataRow, Comparable<Splash>
{
    /**
     * These are shared key instances. get(RawIntField) tells distanceField from meetIDField by
     * reference, so callers must pass these exact objects.
     */
    public static final RawBooleanField leadLegField = new RawBooleanField("isLeadLeg");
    public static final RawCourseField courseField = new RawCourseField("course");
    public static final RawDateField dateField = new RawDateField("swimDate");
    public static final RawIntField distanceField = new RawIntField("distance");
    public static final RawIntField meetIDField = new RawIntField("meetID");
    public static final RawResultTimeField timeField = new RawResultTimeField("time");
    public static final RawProgressionField progressionField = new RawProgressionField("progression");
    public static final RawSplitsField splitsField = new RawSplitsField("splits");
    public static final RawStrokeField strokeField = new RawStrokeField("stroke");

    public final Course course;
    public final int distance;
    public final Stroke stroke;
    public final boolean isLeadLeg;
    public final int meetID;
    public final Progression progression;
    public final int[] splits;
    public final Date swimDate;
    public final int time;
    /**
     * Lists all nine keys in one array that every Splash shares and that getFields returns as is.
     */
    public static final Field[] fields = { leadLegField, courseField, dateField, distanceField,
            meetIDField, timeField, progressionField, splitsField, strokeField };

    /**
     * Constructor
     *
     * @param splashData  JSONObject properly formatted TU REST member inside the 'splashes' array
     * @throws JSONException
     */
    public Splash(JSONObject splashData) throws JSONException {
        // A missing key or a value of the wrong type makes the org.json getters throw
        // JSONException, so no partly built Splash escapes. Stroke and progression codes are
        // narrowed to short before lookup.
        Stroke str = Stroke.fromTUCode((short)splashData.getInt("stroke"));
        Course cr = Course.fromTUCode(splashData.getInt("course"));

        course = cr;
        stroke = str;
        distance = splashData.getInt("distance");
        isLeadLeg = splashData.getBoolean("isLeadLeg");
        meetID = splashData.getInt("meetID");
        progression = Progression.fromTUCode((short)splashData.getInt("progression"));
        // Date text that the locale format rejects and that is not ten characters long becomes
        // DISTANT_PAST instead of an error.
        swimDate = DateUtil.fromISOString(splashData.getString("swimDate"));
        time = splashData.getInt("time");

        // Splits are copied element by element into a new array; an empty JSON array gives a
        // zero-length splits.
        JSONArray splitsData = splashData.getJSONArray("splits");
        splits = new int[splitsData.length()];
        for ( int i = 0; i < splits.length; ++i ) {
            splits[i] = splitsData.getInt(i);
        }
    }

    public Splash(Course course, Stroke stroke, int distance, boolean isLeadLeg,
                  int meetID, Progression progression, int[] splits, Date swimDate, int time)
    {
        this.course = course;
        this.stroke = stroke;
        this.distance = distance;
        this.isLeadLeg = isLeadLeg;
        this.meetID = meetID;
        this.progression = progression;
        // Keeps the caller's array itself, so later changes to it show through this Splash.
        this.splits = splits;
        this.swimDate = swimDate;
        this.time = time;
    }

    @Override
    public String toString() {
		return "Splash{" +
				"course=" + course +
				", stroke=" + stroke  +
				", distance=" + distance +
				", isLeadLeg=" + isLeadLeg +
				", meetID=" + meetID +
				", progression=" + progression +
				", splits=" + Arrays.toString(splits) +
				", swimDate=" + swimDate +
				", time=" + time +
				'}';
	}

    public String get(RawStringField f)
    {
        return null;
    }

    public int get(RawIntField f)
    {
        // Matches by reference: distanceField gives distance, meetIDField gives meetID, and any
        // other int key gives 0.
        return (f == distanceField) ? distance :
                (f == meetIDField) ? meetID : 0;
    }

    public Date get(RawDateField f)
    {
        return swimDate;
    }

    public Course get(RawCourseField f)
    {
        return course;
    }

    public Stroke get(RawStrokeField f)
    {
        return stroke;
    }

    public boolean get(RawBooleanField f)
    {
        return isLeadLeg;
    }

    public Progression get(RawProgressionField f)
    {
        return progression;
    }

    public int[] get(RawSplitsField f)
    {
        return splits;
    }

    public ResultTime get(RawResultTimeField g) {
        // Builds a new ResultTime on each call from time, distance, stroke and course. A lead leg
        // is tagged RelayLeadLeg and anything else None.
        return new ResultTime(time, distance, stroke, course, false,
                isLeadLeg ? TimeType.RelayLeadLeg : TimeType.None);
    }

    public Field[] getFields()
    {
        return fields;
    }

    @Override
    public int compareTo(Splash splash) {
        // Orders by course code, then stroke code, then distance. With the same course and stroke,
        // distances 50 and 100 give a negative result, so the 50 sorts first. Splashes of the same
        // event compare as 0 whatever their time or meet.
        int rv = new Integer(course.toTUCode()).compareTo(new Integer(splash.course.toTUCode()));
        if ( rv == 0 ) {
            rv = new Integer(stroke.toTUCode()).compareTo(new Integer(splash.stroke.toTUCode()));
            rv = (rv != 0) ? rv : new Integer(distance).compareTo(new Integer(splash.distance));
        }
        return rv;
    }

    public EventKey eventKey()
    {
        return new EventKey(course, stroke, distance);
    }
}
