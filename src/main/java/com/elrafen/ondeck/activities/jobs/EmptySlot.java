/*
 * Stands in for an unfilled slot number within a job time period: it always reports empty and
 * never complete, gives "Empty" as its volunteer name, and keeps only a selection flag of its own.
 * Removing it hands its slot number to the time period, and comparisons go through
 * JobSlotComparator so it sorts among filled slots.
 */
package com.elrafen.ondeck.activities.jobs;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.JobSlot;
import com.elrafen.ondeck.db.entities.JobSlotComparator;
import com.elrafen.ondeck.db.entities.JobTimePeriod;

class EmptySlot implements JobSlot
{
	final JobTimePeriod timePeriod;
	final int slot;
	
	boolean selected = false;
	
	
	public EmptySlot(int slot, JobTimePeriod p) 
	{
		this.slot = slot;
		timePeriod = p;
	}

	@Override
	public boolean isSelected() 
	{
		return selected;
	}

	@Override
	public void setSelected(boolean v) 
	{
		this.selected = v;
	}

	@Override
	public int getJobSlot() 
	{
		return slot;
	}

	@Override
	public int compareSlot(JobSlot control) 
	{
		return new JobSlotComparator().compare(this, control);
	}

	@Override
	public void removeSlot(POM pom) 
	{
		// With no time period, removal does nothing.
		if (timePeriod != null)
			timePeriod.removeSlot(pom, slot);
	}

	@Override
	public boolean isEmpty() 
	{
		return true;
	}

	@Override
	public boolean isComplete() 
	{
		return false;
	}

	@Override
	public JobTimePeriod getTimePeriod(POM pom) 
	{
		return timePeriod;
	}

	@Override
	public String getVolunteerName(POM pom) 
	{
		return "Empty";
	}
}
