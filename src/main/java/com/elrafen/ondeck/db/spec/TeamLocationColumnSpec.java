/*
 * Describes an integer column whose default is a required TeamLocation. Construction throws a
 * RuntimeException on null, so every instance reports a default and returns the supplied location.
 */
package com.elrafen.ondeck.db.spec;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.ondeck.db.entities.TeamLocation;

public class TeamLocationColumnSpec<T extends ManagedObject<T>> extends IntColumnSpec<T> {
	private TeamLocation defaultValue;
	
	public TeamLocationColumnSpec(String name, TeamLocation value) {
		super(name);
		if (value == null) {
			throw new RuntimeException("Team location MUST NOT BE NULL");
		}
		defaultValue = value;
	}
	
	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}
	
	@Override
	public boolean hasDefaultValue() {
		return true;
	}

}
