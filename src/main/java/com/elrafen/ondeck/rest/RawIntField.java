/*
 * Integer column field; the row's primitive int is boxed on return.
 */
package com.elrafen.ondeck.rest;

public class RawIntField extends RawField<Integer> {

  public RawIntField(String name) {
    super(name);
  }

  @Override
  public Integer getValue(DataRow row) {
    return row.get(this);
  }
}
