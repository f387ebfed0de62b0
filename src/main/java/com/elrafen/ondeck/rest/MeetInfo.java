/*
 * A meet row with an id, name and date, built directly or from JSON, exposed through three raw
 * fields and sorted newest first. Each getter matches the requested field by identity against its
 * own static field and falls back to an empty value for anything else.
 */
package com.elrafen.ondeck.rest;

import com.elrafen.constants.Course;
import com.elrafen.constants.Progression;
import com.elrafen.constants.Stroke;
import com.elrafen.ondeck.util.DateUtil;
import com.elrafen.ondeck.util.ResultTime;
import com.elrafen.ondeck.widget.util.Field;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetInfo implements DataRow, Comparable<MeetInfo> {
  /**
   * Getters compare against these exact instances with ==, so a separately built RawIntField("id")
   * gets 0, not the id.
   */
  private static final Field idField = new RawIntField("id");
  private static final Field nameField = new RawStringField("name");
  private static final Field dateField = new RawDateField("date");
  private static final Field[] fields = new Field[] {
      idField, nameField, dateField
  };
  public final int id;
  public final String name;
  public final Date date;

  public MeetInfo(int id, String name, Date date) {
    this.id = id;
    this.name = name;
    this.date = date;
  }

  public MeetInfo(JSONObject obj) throws JSONException {
    this.id = obj.getInt("id");
    this.name = obj.getString("name");
    // Needs id, name and date keys, with date as an ISO string. A missing key or a wrong type
    // throws JSONException.
    this.date = DateUtil.fromISOString(obj.getString("date"));
  }

  /**
   * Converts the elements in order; one invalid element aborts the whole array.
   */
  public static MeetInfo[] toMeetInfo(JSONArray data) throws JSONException {
    MeetInfo[] rv = new MeetInfo[data.length()];
    for (int i = 0; i < rv.length; i++) {
      rv[i] = new MeetInfo(data.getJSONObject(i));
    }
    return rv;
  }

  @Override
  public Field[] getFields() {
    return fields;
  }

  @Override
  public String get(RawStringField f) {
    return f == nameField ? name : "";
  }

  @Override
  public int get(RawIntField f) {
    return f == idField ? id : 0;
  }

  @Override
  public Date get(RawDateField f) {
    return f == dateField ? date : com.elrafen.util.DateUtil.NULL_DATE;
  }

  @Override
  public Course get(RawCourseField f) {
    return null;
  }

  @Override
  public Stroke get(RawStrokeField f) {
    return null;
  }

  @Override
  public boolean get(RawBooleanField f) {
    return false;
  }

  @Override
  public Progression get(RawProgressionField f) {
    return null;
  }

  @Override
  public int[] get(RawSplitsField f) {
    return new int[0];
  }

  @Override
  public ResultTime get(RawResultTimeField f) {
    return null;
  }

  @Override
  public int compareTo(MeetInfo meetInfo) {
    // The arguments are reversed so later dates sort first. Equal dates fall back to ascending
    // name, so two meets on the same day sort "Alpha" before "Beta".
    int rv = meetInfo.date.compareTo(date);
    if (rv == 0) {
      rv = name.compareTo(meetInfo.name);
    }
    return rv;
  }
}
