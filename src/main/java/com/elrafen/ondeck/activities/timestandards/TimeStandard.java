/*
 * Holds one named time standard, with its lsc, id and year, as a multi-picker item. The picker
 * groups items under lsc, labels them with name and keeps the user's choice in the mutable
 * selected flag, and items sort by lsc, then by name.
 */
package com.elrafen.ondeck.activities.timestandards;

import com.elrafen.db.I18N;
import com.elrafen.db.POM;
import com.elrafen.ondeck.util.MultiPickerItem;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeStandard implements MultiPickerItem<TimeStandard>
{
    private boolean selected = false;
    public final String name;
    public final String lsc;
    public final int id;
    public final int year;

    TimeStandard(String name, String lsc, int id, int year)
    {
        this.name = name;
        this.lsc = lsc;
        this.id = id;
        this.year = year;
    }

    /**
     * Reads four required keys; a missing key, or an id or year that is not an integer, makes the
     * JSONObject getter throw JSONException.
     */
    public TimeStandard(JSONObject jsonObject) throws JSONException
    {
        this(jsonObject.getString("name"),
             jsonObject.getString("lsc"),
             jsonObject.getInt("id"),
             jsonObject.getInt("year")
        );
    }

    public String getPickerSectionKey(POM pom, I18N res)
    {
        return lsc;
    }

    public String getPickerItemLabel(POM pom, I18N res)
    {
        return name;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean yn)
    {
        selected = yn;
    }

    public int compareTo(TimeStandard other)
    {
        int rv = lsc.compareTo(other.lsc);
        if (rv == 0) rv = name.compareTo(other.name);
        return rv;
    }

}
