/*
 * Fixed set of 46 time-standard entries with generated text and durations that fall evenly from
 * index 0; every accessor rejects indexes outside 0 to 45.
 */
package com.elrafen.ondeck.widget;

public class SampleTimeStandardData implements ITimeStandardData {

	@Override
	public int getSize() {
		return 46;
	}

	@Override
	public int getDuration(int entryIndex) {
		if (entryIndex < 0 || entryIndex > getSize()-1) {
			throw new IllegalArgumentException("Entry index out of range: " + entryIndex);
		}
		// inc is 200000 / 46 = 4347 after integer division, so index 0 gives 50000 + 45 * 4347 =
		// 245615 and index 45 gives 50000.
		int inc = (200*1000)/getSize();
		return (50*1000)+((getSize()-1-entryIndex) * inc);
	}

	@Override
	public String getText(int entryIndex) {
		if (entryIndex < 0 || entryIndex > getSize()-1) {
			throw new IllegalArgumentException("Entry index out of range: " + entryIndex);
		}
		return "Sample " + entryIndex + " Time Standard Number "+(entryIndex+1);
	}

	@Override
	public String getFullText(int entryIndex) {
		if (entryIndex < 0 || entryIndex > getSize()-1) {
			throw new IllegalArgumentException("Entry index out of range: " + entryIndex);
		}
		return getText(entryIndex) + " Full Text";
	}

}
