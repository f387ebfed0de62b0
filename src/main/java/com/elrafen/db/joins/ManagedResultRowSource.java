package com.elrafen.db.joins;

import com.elrafen.db.POM;
import com.elrafen.db.properties.ManagedObjectProperty;

/**
 * Source of managed result rows
 * 
 *
 */
public interface ManagedResultRowSource<T extends ManagedResultRow> {

	/**
	 * Returns the list of Managed Object properties that comprise this result row
	 */
	ManagedObjectProperty<?>[] getProperties();
	
	/**
	 * Creates an empty object
	 */
	T makeTemplate();
	
	/**
	 * Populates the object with the results from the result set
	 * @param pom
	 * @param rs
	 * @param row
	 */
	T fill(POM pom, ManagedResultSet<?> rs, int row);
}
