package com.elrafen.constants;

/**
 * Interface for a type which is backed by an int token in the database. By implementing this interface, when we
 * load a query object result, we can pivot off the enum values easily. Every value should have a unique code
 * so that we have no ambiguity if names change.  Implementing the interface also allows a localized
 * name of the element.
 *
 * @param <T> the type of the Enum that supports this interface; listed as parameter so that comparison to self works out
 */
public interface DBEnumeration<T extends Enum<T>> {

	/**
	 * The int value we put into a db/use in another system to uniquely id this value.
	 * @return the unique int value
	 */
	int toCode();

	/**
	 * The localized name of this enum value for the UI.
	 * @return the localized name of this element
	 */
	String localizedName();

	/**
	 * Lookup by code.  We order this way to be consistent with toCode().  Example usage:
	 * ValueEnum v = ValueEnum.lookup(i.toCode);
	 * @param code - the int code to lookup
	 * @return The corresponding enum value.
	 */
	DBEnumeration<T> lookup(int code);
}
