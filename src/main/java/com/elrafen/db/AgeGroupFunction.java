/*
 * Turns two integer age columns into one text column for queries and a display string for list
 * fields: the SQL joins low and high with a comma under the alias, and a shown row splits that
 * text back into two numbers for AndroidStringUtils.formattedAgeRange.
 */
package com.elrafen.db;

import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.psuedo.StringFunction;
import com.elrafen.ondeck.util.AndroidStringUtils;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

/**
 * An event's age group as a column: the query reads "low,high" from the two age columns, and the
 * field shows it as AndroidStringUtils.formattedAgeRange does ("Open", "8 & Under", "9-10").
 */
public class AgeGroupFunction extends StringFunction {
	private final IntProperty<?> ageLow;
	private final IntProperty<?> ageHigh;

	public AgeGroupFunction(IntProperty<?> ageLow, IntProperty<?> ageHigh, String alias) {
		// The low-age property is the one passed up as the function's base.
		super(ageLow, alias);
		this.ageLow = ageLow;
		this.ageHigh = ageHigh;
	}

	@Override
	public String getExpression() {
		// SQLite's || concatenates, so ages 9 and 10 become "9,10"; if either column is NULL the
		// whole value is NULL and both ages read as 0.
		return String.format("(%s || ',' || %s) AS %s", ageLow.getFullyQualifiedColumnName(),
				ageHigh.getFullyQualifiedColumnName(), getAliasName());
	}

	/**
	 * Outside a query the value comes from the object that the two age properties belong to.
	 */
	@Override
	public Object getObject() {
		return String.format("%d,%d", ageLow.get(), ageHigh.get());
	}

	@Override
	public Object getFormattedValue(FieldDataSource data, I18N r) {
		// Only a query result row holds the joined column; any other source shows an empty string.
		if (!(data instanceof ManagedResultRow))
			return "";
		ManagedResultRow row = (ManagedResultRow) data;
		Object value = row.getObject(row.getColumnIndex(this));
		int low = 0;
		int high = 0;
		if (value != null) {
			String[] parts = value.toString().split(",");
			low = parsePart(parts, 0);
			high = parsePart(parts, 1);
		}
		return AndroidStringUtils.formattedAgeRange(r, low, high);
	}

	/**
	 * A missing or null age reads as 0, which formattedAgeRange takes as no limit.
	 */
	private static int parsePart(String[] parts, int i) {
		try {
			// "9,10" gives 9 and 10; "9" gives 9 for index 0 and 0 for index 1; text that is not a
			// number gives 0.
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
