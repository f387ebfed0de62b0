/*
 * Field for a Course column, read through the row's get(RawCourseField) overload.
 */
package com.elrafen.ondeck.rest;

import com.elrafen.constants.Course;

public class RawCourseField extends RawField<Course> {

  public RawCourseField(String name) {
    super(name);
  }

  @Override
  public Course getValue(DataRow row) {
    return row.get(this);
  }
}
