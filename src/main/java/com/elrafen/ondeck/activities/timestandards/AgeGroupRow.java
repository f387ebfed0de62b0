/*
 * Represents one age range, given by a low and a high bound, as a data row whose only string field
 * is the formatted range label, so it can serve as a list section heading. Every typed getter
 * except the string one returns a fixed empty value. Equality and hashing use both bounds, so rows
 * with the same range collapse into one in hash sets. compareTo sorts ranges by low bound, then by
 * high bound, with the 0-0 range first.
 */
package com.elrafen.ondeck.activities.timestandards;

import com.elrafen.constants.Course;
import com.elrafen.constants.Progression;
import com.elrafen.constants.Stroke;
import com.elrafen.db.I18N;
import com.elrafen.db.android.ResourcesWrapper;
import com.elrafen.ondeck.rest.DataRow;
import com.elrafen.ondeck.rest.RawBooleanField;
import com.elrafen.ondeck.rest.RawCourseField;
import com.elrafen.ondeck.rest.RawDateField;
import com.elrafen.ondeck.rest.RawIntField;
import com.elrafen.ondeck.rest.RawProgressionField;
import com.elrafen.ondeck.rest.RawResultTimeField;
import com.elrafen.ondeck.rest.RawSplitsField;
import com.elrafen.ondeck.rest.RawStringField;
import com.elrafen.ondeck.rest.RawStrokeField;
import com.elrafen.ondeck.util.AndroidStringUtils;
import com.elrafen.ondeck.util.ResultTime;
import com.elrafen.ondeck.widget.util.Field;

import java.util.Date;

public class AgeGroupRow implements DataRow, Comparable<AgeGroupRow>
{
    public final int ageLow;
    public final int ageHigh;

    public AgeGroupRow(int low, int high)
    {
        this.ageLow = low;
        this.ageHigh = high;
    }
    public static final RawStringField ageGroupField = new RawStringField("ageGroup");
    /**
     * The only field that getFields exposes, so a heading shows just the range label.
     */
    public static final Field[] fields = new Field[] { ageGroupField, };

    @Override
    public String get(RawStringField f)
    {
        // The requested field is not checked: any string field yields the range label, which is
        // built from the two bounds through the shared resources wrapper.
        I18N res = ResourcesWrapper.getInstance();
        return AndroidStringUtils.formattedAgeRange(res, ageLow, ageHigh).toString();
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

    /**
     * Orders rows by low bound, then by high bound; a 0-0 row sorts before any other.
     */
    public int compareTo(AgeGroupRow o)
    {
        int rv = 0;
        if (ageLow != o.ageLow || ageHigh != o.ageHigh)
        {
            // a 0-0 age group sorts before any other
            if (ageLow == 0 && ageHigh == 0) return -1;
            if (o.ageLow == 0 && o.ageHigh == 0) return 1;
            if (ageLow == o.ageLow)
            {
                // The low bounds match, so the high bound decides: 9-10 against 9-12 gives -2,
                // which places 9-10 first.
                rv = ageHigh - o.ageHigh;
            }
            else
            {
                // Different low bounds decide on their own: 11-12 against 9-14 gives 2, which
                // places 9-14 first even though its high bound is larger.
                rv = ageLow - o.ageLow;
            } 
        }
        return rv;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || !(o instanceof AgeGroupRow)) return false;

        AgeGroupRow that = (AgeGroupRow) o;

        return (ageHigh == that.ageHigh) && (ageLow == that.ageLow);
    }

    @Override
    public int hashCode()
    {
        // Combines both bounds, the same two values equals compares, so equal rows hash alike;
        // 9-10 hashes to 31*9+10 = 289.
        int result = ageLow;
        result = 31 * result + ageHigh;
        return result;
    }
}
