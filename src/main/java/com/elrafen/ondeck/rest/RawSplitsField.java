/*
 * Splits column field; getValue queries the row's get(RawSplitsField) overload.
 */
package com.elrafen.ondeck.rest;

public class RawSplitsField extends RawField<String> {

  public RawSplitsField(String name) {
    super(name);
  }

  @Override
  public String getValue(DataRow row) {
    row.get(this);
    return "TODO";
  }
}
