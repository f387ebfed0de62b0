/*
 * Common view of a job slot: state, selection, number, period, volunteer name and removal.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.POM;

public interface JobSlot {
	boolean isEmpty();
	boolean isComplete();

	// For multi select capability
	boolean isSelected();
	void setSelected(boolean b);
	
	int getJobSlot();
	JobTimePeriod getTimePeriod(POM em);
	
	int compareSlot(JobSlot other);
	
	String getVolunteerName(POM em);
	
	void removeSlot(POM em);
}
