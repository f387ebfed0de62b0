/*
 * Stores tallies nested inside a workout element. The parent WorkoutParser's current workout must
 * already be saved. Each tally is filled from its attributes, linked to that workout's local id,
 * marked clean and saved.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.Tally;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class TallyParser extends AttrElementParser
{
	private POM pom;

	/**
	 * asRoot is passed through to the base parser, while the other constructor fixes it to false.
	 */
	public TallyParser(boolean asRoot, POM pom)
	{
		super(asRoot, "tally", BodyText.EMPTY, null);
		this.pom = pom;
	}


	public TallyParser(POM pom)
	{
		super(false, "tally", BodyText.EMPTY, null);
		this.pom = pom;
	}


	@Override
	public void startTag(String elementName, HashMap<String, String> attr)
	{
		WorkoutParser p;

		// Precondition: this parser must be registered as a child of a WorkoutParser, or this cast
		// throws ClassCastException.
		p = (WorkoutParser) parent;

		// A workout that is still new has no saved local id to link to, so the tally is dropped.
		if (p.currentWorkout.isNewObject())
		{
			log.severe("Tally skipped. Parent account did not save!");
		}
		else
		{
			int dbid = intAttribute(attr, "dbid", Integer.MIN_VALUE);

			Tally t = new Tally(null, false);
			// The lookup is made only when a local row with this dbid exists. Otherwise the tally
			// stays new and is inserted.
			if (pom.existsLocally(t, dbid))
			{
				pom.findAny(t, Tally.DBID, dbid);
			}
			t.fillFromAttributes(pom, attr);
			// The tally is linked by the workout's local id, not by its dbid.
			t.workout.setByID(p.currentWorkout.id.get());
			t.markClean();
			pom.save(t);
		}
	}


	@Override
	public void endTag(String elementName)
	{}
}
