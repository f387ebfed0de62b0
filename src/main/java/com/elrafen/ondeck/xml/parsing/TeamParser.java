/*
 * Drives a whole team sync as the root parser. The constructor registers the top-level child
 * parsers, seeds "Unassigned" rows with dbid 0, and reads the last download timestamp. startTag
 * fills and saves the root team while holding back the server's new timestamp, then switches the
 * POM into batch mode for the children. endTag leaves batch mode, clears the DBID cache and only
 * then commits the new timestamp; getSyncID exposes the sync id taken from the team element.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.BillingGroup;
import com.elrafen.ondeck.db.entities.Location;
import com.elrafen.ondeck.db.entities.NamedRemoteObject;
import com.elrafen.ondeck.db.entities.Roster;
import com.elrafen.ondeck.db.entities.SubBillingGroup;
import com.elrafen.ondeck.db.entities.Team;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class TeamParser extends AttrElementParser
{
	/**
	 * The download timestamp stored before this sync; 0.0 means none was recorded.
	 */
	private double lastServerTimestamp = 0.0;
	/**
	 * The timestamp sent by the server in this team element, which is applied in endTag.
	 */
	private double currentServerTimestamp = 0.0;
	private Team t = null;
	/**
	 * Stays -1 when the team element has no syncid attribute.
	 */
	private int syncID = -1;
	POM em;

	/**
	 * Root parser of a team sync. The object-defining elements all live at
	 * the top level, so each of them is registered here with its own parser.
	 **/
	public TeamParser(POM em)
	{
		super(true, "team", BodyText.EMPTY, new AttrElementParser[]
		{
			new NameIDParser<>(new BillingGroup(), em),
			new NameIDParser<>(new SubBillingGroup(), em),
			new NameIDParser<>(new Roster(), em),
			new NameIDParser<>(new Location(), em),
			new AccountParser(em),
			new WorkoutParser(em),
			new MeetParser(em),
			new SMSCarrierParser(em),
			new NewsParser(em),
			new OccasionParser(em),
			new UnofficialResultParser(em, "individualresult"),
			new UnofficialResultParser(em, "relayresult"),
			new SwimmerIdentityParser(em),
			new TouchpadTeamParser(em),
			new TouchpadMeetParser(em),
			new TouchpadEventParser(em, "touchpadindevent"),
			new TouchpadEventParser(em, "touchpadrelayevent"),
			new TouchpadEntryParser(em, "touchpadindentry"),
			new TouchpadEntryParser(em, "touchpadrelayentry"),
			new TouchpadResultParser(em, "touchpadindresult"),
			new TouchpadResultParser(em, "touchpadrelayresult"),
			new TouchpadCheckinOfficialParser(em),
			new TouchpadCheckinParser(em),
			new DeleteParser(em),
			new RemapParser(em),
			new CannedMessageParser(em),
			new ChargeCategoryParser(em)
		});
		this.em = em;
		
		// make sure an "Unassigned" entry with dbid 0 exists for each of these types
		for ( NamedRemoteObject<?> obj : new NamedRemoteObject<?>[] {
				new Roster(),
				new Location(),
				new BillingGroup(),
				new SubBillingGroup()
			})
		{
			if ( ! em.findAny(obj, NamedRemoteObject.DBID, 0l) )
			{
				obj.name.set("Unassigned");
				obj.dbid.set(0l);
				obj.deleted.set(false);
				em.save(obj);
			}
		}
		
		// t may be null here on a first sync, in which case startTag creates the team.
		t = Team.getRootTeam(em);
		if (t != null)
		{
			lastServerTimestamp = t.lastDownload.get();
		}
	}


	@Override
	public void endTag(String elementName)
	{
		if (!elementName.equals("team"))
		{
			log.severe("Skipping (endTag): Team parser asked to parse: " + elementName);
		}
		else
		{
			// Batch mode is ended and the DBID cache cleared before the final team save.
			em.setBatchMode(false);
			em.clearDBIDCache();

			log.info("Sync complete. Recorded new server timestamp");

			// A server value of 0.0 or less leaves the restored timestamp unchanged.
			if (currentServerTimestamp > 0.0)
			{
				t.lastDownload.set(currentServerTimestamp);
			}
			em.save(t);
		}
	}


	@Override
	public void startTag(String elementName, HashMap<String, String> attr)
	{
		if (!elementName.equals("team"))
		{
			log.severe("Skipping (startTag): Team parser asked to parse: " + elementName);
		}
		else
		{
			t = Team.getRootTeam(em);
			if (t != null)
			{
				lastServerTimestamp = t.lastDownload.get();
			}
			else
			{
				// There is no root team yet, so a new Team(0) is created and saved below.
				t = new Team(0);
			}

			t.fillFromAttributes(em, attr);
			if (attr.containsKey("syncid"))
			{
				// Integer.parseInt throws NumberFormatException for a non-numeric syncid.
				syncID = Integer.parseInt(attr.get("syncid"));
			}

			// fillFromAttributes has just overwritten lastDownload with the server's value. That
			// value is kept aside and the old one restored, so a sync that never reaches endTag
			// leaves the previous timestamp in place. Example: with 100.0 stored and 250.0
			// incoming, 100.0 is saved now and 250.0 only in endTag.
			currentServerTimestamp = t.lastDownload.get();

			// On a first sync the stored value is 0.0, so the incoming timestamp is kept and saved
			// immediately.
			if (lastServerTimestamp > 0.0)
			{
				t.lastDownload.set(lastServerTimestamp);
			}

			em.save(t);

			// Batch mode is turned on only after the team row is saved, and it stays on until the
			// matching end tag.
			em.setBatchMode(true);
		}
	}


	public int getSyncID()
	{
		return syncID;
	}
}
