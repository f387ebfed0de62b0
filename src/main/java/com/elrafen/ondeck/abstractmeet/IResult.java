/*
 * A recorded swim with its total time, splits and recording date, plus stroke, distance, course,
 * swimmer, entry and voice note resolved through a POM. canBeDeleted decides per User, and the
 * entry's key is available without a lookup.
 */
package com.elrafen.ondeck.abstractmeet;

import com.elrafen.constants.Course;
import com.elrafen.constants.Stroke;
import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.MediaFile;
import com.elrafen.ondeck.db.prefs.User;

import java.util.Date;

public interface IResult
{
	public abstract ISwimmer getSwimmer(POM pom);
	public abstract IEventEntry getEntry(POM pom);
	public abstract MediaFile getVoiceNote(POM pom);
	public abstract Stroke getStroke(POM pom);
	public abstract int getDistance(POM pom);
	public abstract Course getCourse(POM pom);
	public abstract int[] getSplits();
	public abstract int getTime();
	public abstract Date getDatetimeRecorded();
	public abstract long getEntryPK();
	public abstract boolean canBeDeleted(User user);
	public abstract boolean isPostedOnFacebook();
	
}
