/*
 * Read-only view of a meet event: gender, age range, day, distance, stroke, relay flag and course,
 * with its meet looked up through the POM passed in.
 */
package com.elrafen.ondeck.abstractmeet;

import com.elrafen.constants.Course;
import com.elrafen.constants.Gender;
import com.elrafen.constants.Stroke;
import com.elrafen.db.POM;

public interface IEvent
{
	public abstract Gender getGender();
	public abstract int getAgeLow();
	public abstract int getAgeHigh();
	public abstract int getDay();
	public abstract int getDistance();
	public abstract Stroke getStroke();
	public abstract boolean getIsRelay();
	public abstract Course getCourse();
	public abstract IMeet getMeet(POM o);
	public abstract long getPK();
}
