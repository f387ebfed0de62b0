/*
 * Describes an integer column that defaults to a Course. Both the name-only constructor and a null
 * value fall back to SCY, so hasDefaultValue is always true and getDefaultValue never returns
 * null.
 */
package com.elrafen.ondeck.db.spec;

import com.elrafen.constants.Course;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.spec.IntColumnSpec;

public class CourseColumnSpec<T extends ManagedObject<T>> extends IntColumnSpec<T> {
	private Course defaultValue;
	
	public CourseColumnSpec(String name) {
		this(name, Course.SCY);
	}
	
	public CourseColumnSpec(String name, Course value) {
		super(name);
		if (value == null) {
			defaultValue = Course.SCY;
		} else {
			defaultValue = value;
		}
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
