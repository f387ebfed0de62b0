/*
 * Field for a Stroke column, read through the row's get(RawStrokeField) overload.
 */
package com.elrafen.ondeck.rest;

import com.elrafen.constants.Stroke;

public class RawStrokeField extends RawField<Stroke> {

  public RawStrokeField(String name) {
    super(name);
  }

  @Override
  public Stroke getValue(DataRow row) {
    return row.get(this);
  }
}
