/*
 * Mutable holder for three job counts: available slots, filled slots and distinct accounts. The
 * constructor sets them and setters change them, with no checking, so any value, even a negative
 * one, is kept as given.
 */
package com.elrafen.ondeck.activities.jobs;

public class JobStatistics {

	private int availableSlots;
	
	private int filledSlots;
	
	private int distinctAccounts;

	public JobStatistics(int availableSlots, int filledSlots, int distinctAccounts) {
		super();
		this.availableSlots = availableSlots;
		this.filledSlots = filledSlots;
		this.distinctAccounts = distinctAccounts;
	}

	public int getAvailableSlots() {
		return availableSlots;
	}

	public void setAvailableSlots(int availableSlots) {
		this.availableSlots = availableSlots;
	}

	public int getFilledSlots() {
		return filledSlots;
	}

	public void setFilledSlots(int filledSlots) {
		this.filledSlots = filledSlots;
	}

	public int getDistinctAccounts() {
		return distinctAccounts;
	}

	public void setDistinctAccounts(int distinctAccounts) {
		this.distinctAccounts = distinctAccounts;
	}			
}
