/*
 * Keeps an editable amount to digits and dots. beforeTextChanged records where text is inserted
 * and how many characters arrive. afterTextChanged then deletes any other characters in that range
 * and cuts everything past two decimal places. The busy flag stops the watcher from reacting to
 * its own edits.
 */
package com.elrafen.ondeck.widget.util;

import android.text.Editable;
import android.text.TextWatcher;

public class CurrencyFormattingTextWatcher implements TextWatcher {
	/**
	 * Count of characters being inserted; zero for a pure deletion, which is left untouched.
	 */
	private int beforeAfter;
	private int beforeStart;
	private boolean busy = false;

	@Override
	public void afterTextChanged(Editable s) {
		if (busy)
			return;
		busy = true;

		if (beforeAfter != 0) {
			int end = beforeStart + beforeAfter;
			for (int idx = beforeStart; idx < end; idx++) {
				if ("0123456789.".indexOf(s.charAt(idx)) == -1) {
					// the text shifts left after a deletion, so recheck this index
					s.delete(idx, idx + 1);
					idx--;
					end--;
				}
			}

			int dot = s.toString().indexOf('.');
			// Example: "12.345" has its dot at 2, and length 6 > 5, so text from index 5 is cut,
			// leaving "12.34".
			if (dot != -1 && s.length() > (dot + 3)) {
				s.delete(dot + 3, s.length());
			}
		}
		busy = false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (busy)
			return;
		beforeStart = start;
		beforeAfter = after;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
