/*
 * Field for a ResultTime column, read through the row's get(RawResultTimeField) overload.
 */
package com.elrafen.ondeck.rest;

import com.elrafen.ondeck.util.ResultTime;

public class RawResultTimeField extends RawField<ResultTime> {

  public RawResultTimeField(String name) {
    super(name);
  }

  @Override
  public ResultTime getValue(DataRow row) {
    return row.get(this);
  }
}
