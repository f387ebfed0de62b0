/*
 * Holds one nullable java.util.Date for a row's column, seeded from the column spec's default. The
 * value changes only through set(Date), which validates it and tells the owning row only when the
 * value really differs. Values move to and from the database as SQLite text through TimestampUtil.
 * They load either one row at a time with setFromCursor, or in bulk: copyColumnFromCursor fills a
 * Date array, then applyRowToManagedObject replays each entry. Range criteria and the date-only
 * truncation compare just the first ten characters of the stored text.
 */
package com.elrafen.db.properties;

import com.elrafen.db.Cursor;
import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.psuedo.DateFunction;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.spec.TimestampColumnSpec;
import com.elrafen.ondeck.util.DateUtil;
import com.elrafen.ondeck.util.TimestampUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

/** A Date/Time value on a {@link ManagedObject} row. */
public class TimestampProperty<T extends ManagedObject<T>> extends
                ManagedObjectProperty<T> {
    private Date value = null;

    public TimestampProperty(T obj, TimestampColumnSpec<T> spec) {
        super(obj, spec);

        if (spec.hasDefaultValue()) {
            // The default is cast straight to Date, so a spec whose default is another type throws
            // ClassCastException here.
            value = (Date) spec.getDefaultValue();
        }
    }

    /**
     * Set the day value that you want the {@link ManagedObject} row to have in
     * memory.
     *
     * @param month
     *                (1-12)
     * @param day
     *                (1-31)
     * @param year
     *                (4 digit year)
     */
    public void set(int month, int day, int year, int h, int m, int s) {
        set(new Date(year - 1900, month - 1, day, h, m, s));
    }

    /**
     * A rejected value is only logged, and the old value stays. An accepted value notifies the row
     * only when it differs: null over null, or a Date equal to the current one, changes nothing,
     * while null over a non-null value does count as a change.
     */
    public void set(Date value) {
        if(!columnSpec.validate(value)) {
            log.log(Level.SEVERE, target.getTableName() + "." + columnSpec.getName() + " - Invalid value: " + value);
        } else if(this.value != value && (this.value == null || !this.value.equals(value))) {
            this.value = value;
            target.propertyChanged(columnSpec);
        }
    }

    public Date get() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        // A null current value never equals a Date argument, because Date.equals(null) is false.
        if (obj instanceof Date) {
            result = obj.equals(this.value);
        } else if (obj instanceof TimestampProperty<?>) {
            TimestampProperty<?> other = (TimestampProperty<?>) obj;

            // Two null values count as equal; a null and a non-null value do not.
            if (other.value == null) {
                if (other.value == value) {
                    result = true;
                }
            } else {
                result = other.value.equals(value);
            }
        }

        return result;
    }

    /**
     * Check date vs. current value.
     */
    public boolean
    equals(int month, int day, int year, int h, int m, int s) {
        boolean result = false;

        if (!isNull()) {
            Date d = get();

            // The deprecated getters store the year minus 1900 and the month from zero, and read
            // in the local time zone. So equals(3, 5, 2020, 14, 0, 0) matches when getYear() is
            // 120 and getMonth() is 2.
            if (d.getYear() == year - 1900 && d.getDate() == day
                            && d.getMonth() + 1 == month && d.getHours() == h
                            && m == d.getMinutes() && s == d.getSeconds()) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        Date d = get();

        // Fields are read in local time and zero-padded, e.g. "2020-03-05 14:07:09".
        return d == null ? "(null)": String.format("%4d-%02d-%02d %02d:%02d:%02d", d.getYear() + 1900, d.getMonth() + 1, d.getDate(), d.getHours(), d.getMinutes(), d.getSeconds());
    }

    public boolean hasDefaultValue() {
        return columnSpec.hasDefaultValue();
    }

    @Override
    public boolean isNull() {
        return value == null;
    }

    public boolean after(Date date) {
        // A null value answers false for both after and before.
        return isNull() ? false : get().after(date);
    }

    public boolean before(Date date) {
        return isNull() ? false : get().before(date);
    }

    public DateProperty<?> dateTrunc() {
        // The alias joins table, column and "_dateonly", e.g. table event with column start gives
        // event_start_dateonly.
        return dateTrunc(this, this.getFullyQualifiedColumnName(), this.getTableName() + "_" + this.columnSpec.getName() + "_dateonly");
    }
    public static DateFunction dateTrunc(TimestampProperty<?> baseColumn, final String columnName, final String aliasName) {
        return new DateFunction(baseColumn, aliasName) {

            @Override
            public String getExpression() {
                // A null or empty alias leaves out the AS clause. substr(...,1,10) keeps the first
                // ten characters of the stored text.
                return (aliasName==null || aliasName.length()==0) ? String.format("substr(%s, 1, 10)", columnName) : String.format("substr(%s, 1, 10) AS %s", columnName, getAliasName());
            }
        };
    }

    public int ageInMinutes() {
        // Whole minutes from the value to now, truncated toward zero. 90 seconds ago gives 1, and
        // a future value gives a negative count. A non-null value is required.
        return (int)((new Date().getTime() - get().getTime()) / (1000*60));
    }

    @Override
    public void clearCachedData() {
    }

    // Memory optimized functions for loading in bulk...

    @Override
    public Object allocateColumnArray(int size) {
        return new Date [size];
    }

    @Override
    public void copyColumnFromCursor(Cursor c, int row, int columnIndex,
            Object columnArray) {
        Date data[] = (Date[])columnArray;
        // Each cursor string is parsed into the Date slot for that row.
        data[row] = TimestampUtil.fromSQLite(c.getString(columnIndex));
    }

    @Override
    public void applyRowToManagedObject(ManagedObject<?> obj, Object data, int row) {
        // Goes through set, so validation and change notification run for each row.
        Date arr[] = (Date[])data;
        set(arr[row]);
    }

    @Override
    public Object getObject() {
        return isNull() ? null : get();
    }

    public MatchCriteria geCriteria(Date d, boolean ignoreTime) {
        MatchCriteria result;

        // With ignoreTime, the first ten characters of the column are compared with the date in
        // DateUtil's format. Otherwise the whole column is compared with TimestampUtil's format.
        // The comparison runs in SQL.
        if(ignoreTime)
            result = new MatchCriteria(String.format("substr(%s, 1, 10) >= ?", getMatchColumnName()), DateUtil.toSQLite(d));
        else
            result = new MatchCriteria(String.format("%s >= ?", getMatchColumnName()), TimestampUtil.toSQLite(d));

        return result;
    }

    public MatchCriteria leCriteria(Date d, boolean ignoreTime) {
        MatchCriteria result;

        // The same split as geCriteria, but it gives an inclusive upper bound.
        if(ignoreTime)
            result = new MatchCriteria(String.format("substr(%s, 1, 10) <= ?", getMatchColumnName()), DateUtil.toSQLite(d));
        else
            result = new MatchCriteria(String.format("%s <= ?", getMatchColumnName()), TimestampUtil.toSQLite(d));

        return result;
    }

    @Override
    public String getSQLValue() {
        return isNull() ? null : TimestampUtil.toSQLite(get());
    }

    @Override
    public void setFromProperty(ManagedObjectProperty<?> prop) {
        if(prop instanceof TimestampProperty)
            set(((TimestampProperty<?>)prop).value);
    }

    @Override
    public void setValueFromString(POM em, String value) {
        set(TimestampUtil.fromSQLite(value));
    }

    @Override
    public String getAsXMLAttribute(POM em) {
        return String.format("%s=\"%s\"", columnSpec.getName(), TimestampUtil.toSQLite(get()));
    }

    public CharSequence getFormattedValue(I18N i18n) {
        // A null value gives an empty string; otherwise the default locale's date-time style is
        // used.
        return value == null ? "" : SimpleDateFormat.getDateTimeInstance().format(value);
    }

    @Override
    public void setFromCursor(Cursor c) {
        int idx = columnSpec.getColumnIndex();
        // Reads by the spec's column index and goes through setValueFromString, so the SQLite text
        // parse and set validation both apply.
        setValueFromString(null, c.getString(idx));
    }

    public String asLocalizedDate(String nullValue) {
        String myResult = nullValue;
        Date d = get();

        if(d != null) {
            // Dates before the epoch are treated like null and return nullValue. Others format
            // like "Mar 5, 2020".
            if(d.before(new Date(0))) {
                myResult = nullValue;
            } else {
                SimpleDateFormat fmt = new SimpleDateFormat("MMM d, yyyy");
                myResult = fmt.format(d).toString();
            }
        }

        return myResult;
    }
}
