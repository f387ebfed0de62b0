/*
 * Base for typed fields that each name one column. Each subclass's getValue passes itself to the
 * row's matching get overload, and getFormattedValue returns that raw value unformatted.
 */
package com.elrafen.ondeck.rest;

import com.elrafen.db.I18N;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;
import com.elrafen.ondeck.widget.util.Field;

public abstract class RawField<T> implements Field {
  public final String name;

  public RawField(String name) {
    this.name = name;
  }

  public abstract T getValue(DataRow row);

  @Override
  public Object getFormattedValue(FieldDataSource row, I18N i18n) {
    Object value;
    if (row instanceof DataRow) {
      DataRow data = (DataRow) row;
      // Other sources yield an empty string, and i18n is not consulted.
      value = getValue(data);
    } else {
      value = "";
    }
    return value;
  }

  @Override
  public String[] getNames() {
    return new String[] {
        name
    };
  }
}
