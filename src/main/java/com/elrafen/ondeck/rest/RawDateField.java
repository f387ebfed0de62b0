/*
 * Date column field, read through the row's get(RawDateField) overload.
 */
package com.elrafen.ondeck.rest;

import java.util.Date;

public class RawDateField extends RawField<Date> {
  public RawDateField(String name) {
    super(name);
  }

  @Override
  public Date getValue(DataRow row) {
    return row.get(this);
  }
}
