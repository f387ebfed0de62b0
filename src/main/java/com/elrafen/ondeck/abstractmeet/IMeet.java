/*
 * Read-only meet data: name, start and end dates, id, a localized start date and a touchpad flag.
 */
package com.elrafen.ondeck.abstractmeet;

import java.util.Date;

public interface IMeet
{
	public abstract String getName();
	public abstract Date getStartDate();
	public abstract Date getEndDate();
	public abstract boolean isTouchpad();
	public abstract long getId();
	public abstract String getLocalizedStartDate();
}
