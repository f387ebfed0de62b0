/*
 * Holds one cut time of a time standard for a single event, gender and age range, built from
 * integer codes or a JSON object, and serves it as a data row of four string fields. At
 * construction the course, stroke and distance are combined into an EventKey, and the bounds into
 * an AgeGroupRow, so callers can group details by event and by age range. The standard's name and
 * lsc are not stored here. They are looked up in TimeStandardsCache.allStandards by this detail's
 * id each time they are read.
 */
package com.elrafen.ondeck.activities.timestandards;

import com.elrafen.constants.Course;
import com.elrafen.constants.Gender;
import com.elrafen.constants.Progression;
import com.elrafen.constants.Stroke;
import com.elrafen.ondeck.rest.DataRow;
import com.elrafen.ondeck.rest.EventKey;
import com.elrafen.ondeck.rest.RawBooleanField;
import com.elrafen.ondeck.rest.RawCourseField;
import com.elrafen.ondeck.rest.RawDateField;
import com.elrafen.ondeck.rest.RawIntField;
import com.elrafen.ondeck.rest.RawProgressionField;
import com.elrafen.ondeck.rest.RawResultTimeField;
import com.elrafen.ondeck.rest.RawSplitsField;
import com.elrafen.ondeck.rest.RawStringField;
import com.elrafen.ondeck.rest.RawStrokeField;
import com.elrafen.ondeck.util.ResultTime;
import com.elrafen.ondeck.util.StringUtil;
import com.elrafen.ondeck.widget.util.Field;

import java.util.Date;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeStandardDetail implements DataRow, Comparable<TimeStandardDetail>
{
    @SuppressWarnings("unused")
    private static final Logger log = Logger.getLogger(TimeStandardDetail.class.getSimpleName());
    public final int id;
    public final int time;
    public final int distance;
    public final Course course;
    public final Stroke stroke;
    public final int ageHigh;
    public final int ageLow;
    public final String designator;
    public final Gender gender;

    public final EventKey key;
    public final AgeGroupRow ageGroup;

    /**
     * In this parameter order ageHigh comes before ageLow, and gender follows both, matching the
     * JSON constructor below. Course, stroke and gender arrive as integer codes and are turned
     * into enums here.
     */
    public TimeStandardDetail(int id,
                              int time,
                              int distance,
                              int course,
                              int stroke,
                              int ageHigh,
                              int ageLow,
                              int gender,
                              String desig)
    {
        this.id = id;
        this.time = time;
        this.distance = distance;
        this.course = Course.fromTUCode(course);
        this.stroke = Stroke.fromTUCode((short) stroke);
        this.ageHigh = ageHigh;
        this.ageLow = ageLow;
        this.designator = desig;
        this.gender = Gender.fromTUCode((short) gender);

        // Built once from the converted enums, so the details of one course, stroke and distance
        // can be found under the same key.
        this.key = new EventKey(this.course, this.stroke, this.distance);
        this.ageGroup = new AgeGroupRow(ageLow, ageHigh);
    }


    public TimeStandardDetail(JSONObject obj) throws JSONException
    {
        this(obj.getInt("id"),
             obj.getInt("time"),
             obj.getInt("distance"),
             obj.getInt("course"),
             obj.getInt("stroke"),
             obj.getInt("ageHigh"),
             obj.getInt("ageLow"),
             obj.getInt("gender"),
             obj.getString("designator")
        );
    }

    EventKey getEventKey()
    {
        return key;
    }

    public TimeStandard getStandard()
    {
        // An id that is not in the cache yields a blank placeholder with empty name and lsc, so
        // get returns empty strings instead of failing.
        TimeStandard s = TimeStandardsCache.allStandards.get(id);
        return (s == null) ? new TimeStandard("", "", 0 ,0) : s;
    }

    public AgeGroupRow getAgeGroup()
    {
        // Returns a new instance on each call; it equals ageGroup but is not the same object.
        return new AgeGroupRow(ageLow, ageHigh);
    }
    public static final RawStringField nameField = new RawStringField("name");
    public static final RawStringField designatorField = new RawStringField("designator");
    public static final RawStringField lscField = new RawStringField("lsc");
    public static final RawStringField timeField = new RawStringField("time");

    /**
     * The fields in the order a row presents them: name, designator, lsc, time.
     */
    private static final Field[] fields = new Field[] { nameField,
                                                        designatorField,
                                                        lscField,
                                                        timeField};

    @Override
    public String get(RawStringField f)
    {
        TimeStandard std = getStandard();
        // Fields are matched by identity against the static instances above, and any other field
        // yields an empty string. The stored time is divided by 100 before formatting, so 2534 is
        // formatted as 25.34.
        return (f == nameField)
                    ? ((std==null) ? "" : std.name)
                    : (f == designatorField)
                        ? designator
                        : (f == lscField)
                            ? ((std==null) ? "" : std.lsc)
                            : (f == timeField )
                                ? StringUtil.stringWithTimeInterval((double)time / 100, false)
                                : "";
    }

    @Override
    public int get(RawIntField f)
    {
        return 0;
    }

    @Override
    public Date get(RawDateField f)
    {
        return null;
    }

    @Override
    public Course get(RawCourseField f)
    {
        return null;
    }

    @Override
    public Stroke get(RawStrokeField f)
    {
        return null;
    }

    @Override
    public boolean get(RawBooleanField f)
    {
        return false;
    }

    @Override
    public Progression get(RawProgressionField f)
    {
        return null;
    }

    @Override
    public int[] get(RawSplitsField f)
    {
        return new int[0];
    }

    @Override
    public ResultTime get(RawResultTimeField f)
    {
        return null;
    }


    @Override
    public Field[] getFields()
    {
        return fields;
    }

    public int compareTo(TimeStandardDetail o)
    {
        // Orders by low bound, then high bound, then time, then designator; two 9-10 rows with
        // times 3100 and 2950 sort with 2950 first. Unlike AgeGroupRow, a 0-0 range gets no
        // special place here and sorts by its numbers.
        return (ageLow != o.ageLow)
                    ? ageLow - o.ageLow
                    : (ageHigh!=o.ageHigh)
                        ? ageHigh - o.ageHigh
                        : (time!=o.time)
                            ? time - o.time
                            : designator.compareTo(o.designator);
    }
}
