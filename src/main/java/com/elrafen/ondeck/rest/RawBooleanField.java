/*
 * Boolean column field; the row's primitive boolean is boxed on return.
 */
package com.elrafen.ondeck.rest;

public class RawBooleanField extends RawField<Boolean> {

  public RawBooleanField(String name) {
    super(name);
  }

  @Override
  public Boolean getValue(DataRow row) {
    return row.get(this);
  }
}
