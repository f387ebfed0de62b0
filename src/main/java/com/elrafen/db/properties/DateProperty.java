/*
 * Holds one date column of a managed object as a java.util.Date, where null means no value. It
 * builds SQL match criteria and derived SQL functions (days to an annual date, age, year
 * substring) that refer to the column by name, and converts dates to and from their SQLite text
 * form through DateUtil for cursor reads, SQL writes and string input. Accepted changes are
 * reported to the owning object through propertyChanged, and rejected ones are logged at SEVERE
 * and ignored.
 */
package com.elrafen.db.properties;

import com.elrafen.db.Cursor;
import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.functions.AgeFunction;
import com.elrafen.db.properties.functions.DaysToAnnualDateFunction;
import com.elrafen.db.properties.functions.SubstringFunction;
import com.elrafen.db.properties.psuedo.StringFunction;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.spec.DateColumnSpec;
import com.elrafen.ondeck.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

public class DateProperty<T extends ManagedObject<T>> extends ManagedObjectProperty<T> {
	private Date value = null;

	public DateProperty(T obj, DateColumnSpec<T> spec) {
		super(obj, spec);

		if (spec.hasDefaultValue()) {
			value = (Date)spec.getDefaultValue();
		}
	}

	/**
	 * Month is 1-based and year is the full year; for example set(3, 15, 2020) builds Date(120, 2,
	 * 15), since Date counts years from 1900 and months from 0.
	 */
	public void set(int month, int day, int year) {
		set(new Date(year - 1900, month - 1, day));
	}

	public void set(Date value) {
		if (!columnSpec.validate(value)) {
			log.log(Level.SEVERE, target.getTableName() + "." + columnSpec.getName() + " - Invalid value: " + value);
			return;
		}

		// The check compares references, so an equal but distinct Date object still counts as a
		// change and notifies the owner.
		if (this.value == value)
			return;
		this.value = value;
		target.propertyChanged(columnSpec);
	}

	public Date get() {
		return value;
	}

	public boolean equals(Date d) {
		// Needs a non-null stored date, since it calls equals on get().
		return get().equals(d);
	}

	public boolean equals(int month, int day, int year) {
		boolean z = false;
		if (isNull() == false) {
			Date d = get();
			// Undoes the Date offsets: year 2020 is stored as 120 and March as month 2.
			z = (d.getYear() == year-1900 && d.getDate() == day && d.getMonth()+1 == month);
		}
		return z;
	}



	@Override
	public MatchCriteria isNotEmptyCriteria() {
		// Matches rows whose date text is not the empty string.
		return new MatchCriteria(String.format("%s <> ''", getMatchColumnName()));
	}
	
	public MatchCriteria equalCriteria(Date val) {
		// The date is bound as a parameter in its SQLite text form rather than written into the
		// SQL.
		return new MatchCriteria(String.format("%s = ?",getMatchColumnName()), DateUtil.toSQLite(val));
	}
	
	public MatchCriteria geCriteria(Date val) {
		return new MatchCriteria(String.format("%s >= ?", getMatchColumnName()), DateUtil.toSQLite(val));
	}
	
	public MatchCriteria leCriteria(Date val) {
		return new MatchCriteria(String.format("%s <= ?", getMatchColumnName()), DateUtil.toSQLite(val));
	}

	@Override
	public String toString() {
		Date d = get();
		// A missing date prints as the fixed text "1930-01-01"; otherwise the year, month and day
		// are zero-padded, e.g. 2020-03-05.
		return d == null ? "1930-01-01": String.format("%4d-%02d-%02d", d.getYear() + 1900, d.getMonth() + 1, d.getDate());
	}

	public String asLocalizedMonthDay() {
		Date d = get();
		String s;
		if (d == null)
			s = "";
		else {
			// Uses the default locale's short month name, e.g. "Mar 5".
			SimpleDateFormat fmt = new SimpleDateFormat("MMM d");
			s = fmt.format(d).toString();
		}
		return s;
	}

	public String asLocalizedMonthYear() {
		Date d = get();
		String s;
		if (d == null)
			s = "";
		else {
			SimpleDateFormat fmt = new SimpleDateFormat("MMM yyyy");
			s = fmt.format(d).toString();
		}
		return s;
	}
	public boolean hasDefaultValue() {
		return columnSpec.hasDefaultValue();
	}

	@Override
	public boolean isNull() {
		// Null whenever no date is held, whether or not the column has a default value.
		return value == null;
	}

	public boolean after(Date date) {
		return isNull() ? false : get().after(date);
	}
	
	public boolean before(Date date) {
		return isNull() ? false : get().before(date);
	}

	/**
	 * Dates before the epoch, 1970-01-01 UTC, get the same nullValue text as a missing date.
	 */
	public String asLocalizedDate(String nullValue) {
		Date d = get();

		// if date is null OR before the epoch
		if (d == null || d.before(new Date(0))) {
			return nullValue;
		}
		else {
			SimpleDateFormat fmt = new SimpleDateFormat("MMM d, yyyy");
			return fmt.format(d).toString();
		}
	}

	@Override
	public void clearCachedData() {
	}

	public DaysToAnnualDateFunction daysFrom(String when) {
		// Only the exact lowercase "now" is replaced by today's date in SQLite form; any other
		// text is passed on unchanged.
		if (when.equals("now")) {
			when = DateUtil.toSQLite(new Date());
		}
		// The alias joins table and column names, e.g. "days_to_person_birthday" for a birthday
		// column of table person.
		String alias = "days_to_" + getTableName() + "_" + getColumnName();
		return new DaysToAnnualDateFunction(this, alias, when);
	}

	public AgeFunction ageAsOf(String when) {
		String alias = "age_" + getTableName() + "_" + getColumnName();
		// Unlike daysFrom, "now" is matched here ignoring case.
		if (when.equalsIgnoreCase("now")) {
			when = DateUtil.toSQLite(new Date());
		}
		return new AgeFunction(this, alias, when);
	}

	public StringFunction yearField() {
		String alias = "year_" + getTableName() + "_" + getColumnName();
		return new SubstringFunction(this, alias, Component.Year);
	}

	/**
	 * One-based start and length for SQLite substr over a yyyy-MM-dd string: year is characters 1
	 * to 4, month 6 to 7 and day 9 to 10.
	 */
	public enum Component {
		Month(6, 2),
		Day(9, 2),
		Year(1, 4);
		private int start;
		private int length;
		private Component(int startPos, int len) {
			start = startPos;
			length = len;
		}
		public int sqliteSubstringStart() {
			return start;
		}
		public int sqliteSubstringLength() {
			return length;
		}
	}

	@Override
	public Object allocateColumnArray(int size) {
		return new Date [size];
	}

	@Override
	public void copyColumnFromCursor(Cursor c, int row, int columnIndex, Object columnArray) {
		Date [] data = (Date [])columnArray;
		// Cursor text is parsed now, so applyRowToManagedObject later only copies the Date.
		data[row] = DateUtil.fromSQLite(c.getString(columnIndex));
	}

	@Override
	public void applyRowToManagedObject(ManagedObject<?> obj, Object data, int row) {
		Date [] arr = (Date [])data;
		set(arr[row]);
	}

	@Override
	public Object getObject() {
		return isNull() ? (Object)null : (Object)get();
	}

	@Override
	public String getSQLValue() {
		return isNull() ? null : DateUtil.toSQLite(get());
	}
	

	@Override
	public void setFromProperty(ManagedObjectProperty<?> prop) {
		if (prop instanceof DateProperty) {
			set(((DateProperty)prop).value);
		}
	}

	
	@Override
	public void setValueFromString(POM em, String value) {
		if (value == null) set(null);
		else set(DateUtil.fromSQLite(value));
	}

	@Override
	public String getAsXMLAttribute(POM em) {
		// Writes the same "1930-01-01" text as toString when no date is held.
		String s = get() == null ? "1930-01-01": DateUtil.toSQLite(get());
		return String.format("%s=\"%s\"", columnSpec.getName(), s);
	}

	public CharSequence getFormattedValue(I18N i18n) {
		String s;
		if (get() == null) {
			s = "";
		} else {
			// With no pattern given, SimpleDateFormat uses the default locale's short date and
			// time style.
			SimpleDateFormat fmt = new SimpleDateFormat();
			s = fmt.format(get());
		}
		return s;
	}

	@Override
	public void setFromCursor(Cursor c) {
		int idx = columnSpec.getColumnIndex();
		// No POM is needed for parsing a date, so null is passed.
		setValueFromString(null, c.getString(idx));
	}


}
