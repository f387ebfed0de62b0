/*
 * Orders job slots by ascending slot number only; the static compareSlots also backs
 * JobSignup.compareSlot.
 */
package com.elrafen.ondeck.db.entities;

import java.util.Comparator;

public class JobSlotComparator implements Comparator<JobSlot> {
	public JobSlotComparator() {
	}
	
	@Override
	public int compare(JobSlot sa, JobSlot sb) {
		return compareSlots(sa, sb);
	}
	
	public static int compareSlots(JobSlot sa, JobSlot sb) {
		int slotA = sa.getJobSlot();
		int slotB = sb.getJobSlot();

		return slotA == slotB ? 0 : slotA < slotB ? -1 : 1;
	}
}
