package com.elrafen.constants;

/**
 * Interface for bit fields in the database. They typically hold arbitrary groups of things selectively compiled together.
 *
 *  @param <T> the type of the Enum that supports this interface; listed as parameter so that comparison to self works out
 */
public interface DBEnumeratedBitset<T extends Enum<T>> {
	/**
	 * Each implementing enum value owns one bit of the stored int; lookupBit maps such a bit back
	 * to its value.
	 */
	public String localizedName();
	T lookupBit(int bit);
	int getBit();
}
