/*
 * Paints list rows in two alternating background colours by position, opaque light grey and white
 * by default. When built with the upcoming-meets activity, it also hands each row to that activity
 * after colouring it.
 */
package com.elrafen.ondeck.widget.adapter.highlighter;

import android.view.ViewGroup;

import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.ondeck.activities.meetentry.UpcomingMeetsActivity;
import com.elrafen.ondeck.widget.adapter.ManagedAdapterHighlighter;

public class AlternatingBGColorHighlighter implements ManagedAdapterHighlighter {
	private int firstColor = 0xFFCCCCCC;
	private int secondColor = 0xFFFFFFFF;
	private UpcomingMeetsActivity upcomingMeets = null;

	public AlternatingBGColorHighlighter() { }
	
	public AlternatingBGColorHighlighter(int firstColor, int secondColor) {
		this.firstColor = firstColor;
		this.secondColor = secondColor;
	}

	/**
	 * Keeps the default colours and only adds the per-row activity callback.
	 */
	public AlternatingBGColorHighlighter(UpcomingMeetsActivity upcomingMeetsActivity) {
		this.upcomingMeets = upcomingMeetsActivity;
	}

	@Override
	public void highlightRow(int position, ManagedResultRow resultSet, ViewGroup rowView) {
		// Even positions (0, 2, 4...) get firstColor and odd positions get secondColor.
		rowView.setBackgroundColor((position % 2) == 0 ? firstColor : secondColor);
		
		if (upcomingMeets != null)
			upcomingMeets.touchUpRow(resultSet, rowView);
	}
}
