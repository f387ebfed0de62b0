package com.elrafen.db.properties;

import com.elrafen.db.Cursor;
import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.functions.SubstringFunction;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.ondeck.util.XMLUtil;

import java.util.logging.Level;

/** A String value on a {@link ManagedObject} row. */
public class StringProperty<T extends ManagedObject<T>> extends
                ManagedObjectProperty<T> {
    private String value = null;
    /**
     * Column offset cached by readRaw after the first lookup; -1 means not yet looked up, so the
     * first cursor's layout is reused for every later cursor.
     */
    private int rawIdx = -1;

    public StringProperty(T obj, StringColumnSpec<T> spec) {
        super(obj, spec);

        // Default is stored as its toString() form, so a non-string default becomes its text.
        if (spec.hasDefaultValue()) {
            value = spec.getDefaultValue().toString();
        }
    }

    /**
     * Set the value that you want the {@link ManagedObject} row to have in
     * memory.
     */
    public void set(String value) {
        // Rejected values are only logged; the old value stays and no change is reported.
        if(!columnSpec.validate(value)) {
            log.log(Level.SEVERE, target.getTableName() + "." + columnSpec.getName() + " - Invalid value: " + value);
        } else {
             this.value = value;
             target.propertyChanged(columnSpec);
        }
    }

    /**
     * Get the value of the {@link ManagedObject} row that is in memory, but may
     * not be in the database yet if the row hasn't been flushed.
     */
    public String get() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof StringProperty<?>) {
            StringProperty<?> other = (StringProperty<?>) obj;

            // Two null values count as equal; a null here and a non-null on the other side is
            // unequal.
            if (other.value == null) {
                if (other.value == value) {
                    result = true;
                }
            } else {
                result = other.value.equals(value);
            }
        } else if (obj instanceof String) {
            result = obj.equals(value);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // A null value hashes to 1, matching equals treating two nulls as equal.
        return value != null ? value.hashCode() : 1;
    }

    /**
     * Create a match criteria that matches the current value -- this can be
     * used to create {@link MatchQuery} objects.
     */
    public MatchCriteria equalCriteria(String val) {
        return new MatchCriteria(String.format("%s.%s = ?",
                target.getTableName(), columnSpec.getName()), val);
    }

    /**
     * Create a match criteria that matches the current value using like -- this
     * can be used to create {@link MatchQuery} objects.
     */
    public MatchCriteria isLikeCriteria(String val) {
        return new MatchCriteria(String.format("%s.%s LIKE ?",
                                               target.getTableName(),
                                               columnSpec.getName()), val);
    }

    @Override
    public String toString() {
        String text = get();

        if (text == null) {
            text = "(null)";
        }

        return text;
    }

    public boolean hasDefaultValue() {
        return columnSpec.hasDefaultValue();
    }

    @Override
    public boolean isNull() {
        // A column with a default never reports null, even when the value itself is null.
        return !hasDefaultValue() && value == null;
    }

    @Override
    public void clearCachedData() {
    }

    // Memory optimized functions for loading in bulk...
    // Read from a cursor instance, but reuse a previously discovered column offset...
    public String readRaw(Cursor srcRow) {
        // Index is looked up once by qualified name and reused on every later call.
        if(rawIdx == -1)
            rawIdx = srcRow.getColumnIndex(getFullyQualifiedColumnName());
        return srcRow.getString(rawIdx);
    }
    
    @Override
    public Object allocateColumnArray(int size) {
        return new String [size];
    }

    @Override
    public void copyColumnFromCursor(Cursor c, int row, int columnIndex,
            Object columnArray) {
        String data[] = (String[])columnArray;
        data[row] = c.getString(columnIndex);
    }

    @Override
    public void applyRowToManagedObject(ManagedObject<?> obj, Object data, int row) {
        String arr[] = (String[])data;
        set(arr[row]);
    }
    
    public StringProperty<?> firstLetterUpperCase() {
        // Example alias for table "swimmer", column "name": substring_1_1_swimmer_name.
        String alias = String.format("substring_1_1_%s_%s", getTableName(), getColumnName());
        return new SubstringFunction(this, alias, 1, 1, SubstringFunction.OPTION_UPPER_CASE);
    }

    @Override
    public Object getObject() {
        return isNull() ? null : get();
    }

    @Override
    public String getSQLValue() {
        return isNull() ? null : get();
    }

    @Override
    public void setFromProperty(ManagedObjectProperty<?> prop) {
        // A property of another type is ignored with no log entry.
        if(prop instanceof StringProperty)
            set(((StringProperty<?>)prop).value);
    }

    @Override
    public void setValueFromString(POM em, String value) {
        set(value);
    }

    @Override
    public String getAsXMLAttribute(POM em) {
        // A null value is passed to escapeXml as is; what appears in the attribute depends on that
        // method.
        return String.format("%s=\"%s\"", columnSpec.getName(), XMLUtil.escapeXml(value));
    }

    public CharSequence getFormattedValue(I18N i18n) {
        return value;
    }

    @Override
    public void setFromCursor(Cursor c) {
        // Uses the spec's fixed column index, not a lookup by name as readRaw does.
        int idx = columnSpec.getColumnIndex();
        setValueFromString(null, c.getString(idx));
    }

}
