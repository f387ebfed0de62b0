/*
 * Typed access to a row's columns, with one get overload per raw field class. A RawField subclass
 * passes itself, so its static type picks the overload. The column list, getFields, comes from
 * FieldDataSource.
 */
package com.elrafen.ondeck.rest;

import com.elrafen.constants.Course;
import com.elrafen.constants.Progression;
import com.elrafen.constants.Stroke;
import com.elrafen.ondeck.util.ResultTime;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

import java.util.Date;

public interface DataRow extends FieldDataSource {
  public abstract int get(RawIntField f);

  public abstract Course get(RawCourseField f);

  public abstract Progression get(RawProgressionField f);

  public abstract Stroke get(RawStrokeField f);

  public abstract ResultTime get(RawResultTimeField f);

  public abstract String get(RawStringField f);

  public abstract Date get(RawDateField f);

  public abstract boolean get(RawBooleanField f);

  public abstract int[] get(RawSplitsField f);
}
