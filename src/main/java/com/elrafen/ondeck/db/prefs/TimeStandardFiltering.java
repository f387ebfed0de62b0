/*
 * Lists three time-standard filter modes, each carrying an integer code used for storage.
 */
package com.elrafen.ondeck.db.prefs;

public enum TimeStandardFiltering {
	ShowAllActiveAthletes(1),
	FilterByAgeHigh(2),
	StrictAgeFiltering(3);

	private int code;
	TimeStandardFiltering(int pidx) {
		code = pidx;
	}
	public int getCode() {
		return code;
	}

	/**
	 * Searches the values by code; an unmatched code such as 0 or 4 returns ShowAllActiveAthletes.
	 */
	public static TimeStandardFiltering toTimeStandardFilter(int prefIdx) {
		TimeStandardFiltering result = ShowAllActiveAthletes;
		for(TimeStandardFiltering tsft : values()) {
			if(tsft.getCode() == prefIdx) {
				result = tsft;
				break;
			}
		}
		return result;
	}
}
