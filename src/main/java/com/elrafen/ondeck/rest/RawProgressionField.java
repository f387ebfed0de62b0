/*
 * Field for a Progression column, read through the row's get(RawProgressionField) overload.
 */
package com.elrafen.ondeck.rest;

import com.elrafen.constants.Progression;

public class RawProgressionField extends RawField<Progression> {

  public RawProgressionField(String name) {
    super(name);
  }

  @Override
  public Progression getValue(DataRow row) {
    return row.get(this);
  }
}
