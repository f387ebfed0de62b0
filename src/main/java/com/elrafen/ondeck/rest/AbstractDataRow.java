/*
 * Supplies a fallback for each typed getter in DataRow: null for object types, 0 and false for the
 * primitives, and an empty array for splits. Subclasses such as the constant rows override only
 * the getters for the columns they expose, and they must still supply getFields.
 */
package com.elrafen.ondeck.rest;

import com.elrafen.constants.Course;
import com.elrafen.constants.Progression;
import com.elrafen.constants.Stroke;
import com.elrafen.ondeck.util.ResultTime;

import java.util.Date;

public abstract class AbstractDataRow implements DataRow {

  @Override
  public ResultTime get(RawResultTimeField f) {
    return null;
  }

  @Override
  public String get(RawStringField f) {
    return null;
  }

  @Override
  public int get(RawIntField f) {
    return 0;
  }

  @Override
  public Date get(RawDateField f) {
    return null;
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
}
