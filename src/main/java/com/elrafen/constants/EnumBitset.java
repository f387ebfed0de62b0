package com.elrafen.constants;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility class to help with our Enum type bitset.
 */
public class EnumBitset {

	/**
	 * Select all enum values from possibleValues into a set given a code.  NOTE: values in the
	 * code not represented by any value in possibleValues will not be added.
	 */
	public static <S extends Enum<S>, T extends DBEnumeratedBitset<S>> Set<T> fromCode(int code, T[] possibleValues) {
		Set<T> rv = new HashSet<T>();
		for (T v : possibleValues) {
			// Uses > 0, so a value whose bit is the sign bit (negative int) would never be
			// selected.
			if ((v.getBit() & code) > 0) {
				rv.add(v);
			}
		}
		return rv;
	}

	/**
	 * Compute the bitset to store in the db given the selections in the selectedValues set.
	 */
	public static <S extends Enum<S>, T extends DBEnumeratedBitset<S>> int toCode(Set<T> selectedValues) {
		int rv = 0;
		for (T v : selectedValues) {
			// Always true while iterating the same set; every selected value's bit is ORed in.
			if (selectedValues.contains(v)) {
				rv |= v.getBit();
			}
		}
		return rv;
	}

	/**
	 * Looks up the single value matching the given bit, or dflt if none matches.
	 *
	 * @param bit			bit is 2^n, an int with a single bit set.
	 */
	public static <S extends Enum<S>, T extends DBEnumeratedBitset<S>> T lookup(int bit, T[] values, T dflt) {
		// A value with bit 0 never matches, so looking up 0 returns dflt.
		Set<T> v = fromCode(bit, values);
		if (!v.isEmpty()) {
			// Two values sharing a bit, or a bit argument with several bits set, throws here.
			if (v.size() > 1) {
				throw new IllegalArgumentException("More than one bit was set in lookup!");
			}
			dflt = v.iterator().next();
		}
		return dflt;
	}
}
