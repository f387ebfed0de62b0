/*
 * A single-column row. getFields exposes one string field named after the given column, and every
 * string lookup returns the fixed value, whichever field is asked for.
 */
package com.elrafen.ondeck.rest;

import com.elrafen.ondeck.widget.util.Field;

public class ConstantDataRow extends AbstractDataRow {

  private final Field[] fields;
  private final String value;

  public ConstantDataRow(String columnName, String value) {
    fields = new Field[] {new RawStringField(columnName)};
    this.value = value;
  }

  @Override
  public Field[] getFields() {
    return fields;
  }

  @Override
  public String get(RawStringField f) {
    return value;
  }

}
