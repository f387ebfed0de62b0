/*
 * Read-only view of a race result: official flag, splits, optional voice note.
 */
package com.elrafen.ondeck.db.entities;

import java.util.ArrayList;

public interface Result {
	boolean isOfficial();
	ArrayList<Split> getEntrySplits();
	ArrayList<Split> getSplits();
	boolean hasVoicenote();
	MediaFile getVoicenote();

}
