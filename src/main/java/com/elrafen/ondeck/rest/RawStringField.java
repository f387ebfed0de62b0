/*
 * String column field, read through the row's get(RawStringField) overload.
 */
package com.elrafen.ondeck.rest;

public class RawStringField extends RawField<String> {

  public RawStringField(String name) {
    super(name);
  }

  @Override
  public String getValue(DataRow row) {
    return row.get(this);
  }
}
