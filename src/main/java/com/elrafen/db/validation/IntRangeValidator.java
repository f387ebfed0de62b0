/*
 * Checks a numeric value against a fixed inclusive range.
 */
package com.elrafen.db.validation;

/**
 * Passes whole numbers from low to high, both included.
 */
public class IntRangeValidator implements Validator {
	private final int low;
	private final int high;

	public IntRangeValidator(int low, int high) {
		this.low = low;
		this.high = high;
	}

	@Override
	public boolean validate(Object obj) {
		// null and non-numeric objects, strings included, fail.
		if (!(obj instanceof Number))
			return false;
		// longValue truncates, so 5.9 passes a range of 0 to 5.
		long value = ((Number) obj).longValue();
		return value >= low && value <= high;
	}
}
