/*
 * Indexed read access to bar entries, numbered 0 to getSize() - 1. Each entry has a duration, a
 * short label and a full label.
 */
package com.elrafen.ondeck.widget;

/**
 * The entries that TimeStandardBarChartView draws as bars: entry 0 has the longest duration and
 * the last entry the shortest.
 */
public interface ITimeStandardData {
	public int getSize();
	public int getDuration(int entryIndex);
	public String getText(int entryIndex);
	public String getFullText(int entryIndex);
}
