/*
 * The date counterpart of ConstantDataRow. It has one date field named after the column, any date
 * lookup returns the fixed value, and the other getters keep AbstractDataRow's defaults.
 */
package com.elrafen.ondeck.rest;

import com.elrafen.ondeck.widget.util.Field;

import java.util.Date;

public class ConstantDateDataRow extends AbstractDataRow {

  private final Field[] fields;
  private final Date value;

  public ConstantDateDataRow(String columnName, Date value) {
    fields = new Field[] {new RawDateField(columnName)};
    this.value = value;
  }

  @Override
  public Field[] getFields() {
    return fields;
  }

  @Override
  public Date get(RawDateField f) {
    return value;
  }

}
