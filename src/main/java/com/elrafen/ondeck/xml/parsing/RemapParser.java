/*
 * Applies server "remap" elements, each of which replaces a temporary local id with the server's
 * dbid. startTag lowercases the entity attribute, translates it through nameResolver when it is
 * listed, checks tmpid and dbid, and then asks the POM to remap that entity. For news remaps it
 * also repoints media files owned by the temporary id. The parser has no children and ignores end
 * tags.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.MediaFile;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RemapParser extends AttrElementParser
{
	/**
	 * Maps lowercased wire entity names to the entity names passed to the POM. An empty value
	 * marks an entity whose remaps are ignored. Names that are not listed pass through lowercased,
	 * so "news" stays "news".
	 */
	private static HashMap<String, String> nameResolver = new HashMap<>();

	static
	{
		nameResolver.put("newspicture", "MediaFile");
		nameResolver.put("newsvoicenote", "");
		nameResolver.put("individualentry", "EventEntry");
		nameResolver.put("individualresult", "UnofficialResult");
		nameResolver.put("relayentry", "EventEntry");
		nameResolver.put("relayresult", "UnofficialResult");
		nameResolver.put("workout", "Workout");
		nameResolver.put("tally", "Tally");
		nameResolver.put("job", "Job");
		nameResolver.put("jobsignup", "JobSignup");
		nameResolver.put("jobtimeperiod", "JobTimePeriod");
	}

	POM em;


	public RemapParser(POM em)
	{
		super(false, "remap", BodyText.EMPTY, new AttrElementParser[0]);
		this.em = em;
	}


	@Override
	public void startTag(String elementName, HashMap<String, String> attr)
	{
		// Example: entity="RelayResult" lowercases to "relayresult" and resolves to
		// "UnofficialResult". A missing attribute becomes "" and fails the check below.
		String entityName = stringAttribute(attr, "entity", "").toLowerCase(Locale.getDefault());
		if (nameResolver.containsKey(entityName))
		{
			entityName = nameResolver.get(entityName);
			if (entityName.length() == 0)
			{
				log.fine("Ignore Remapping " + entityName);
				return;
			}
		}
		int tmpid = intAttribute(attr, "tmpid", 0);
		// The Integer.MIN_VALUE default makes a missing dbid fail the dbid < 0 test, while dbid 0
		// is accepted. A tmpid of 0 is treated as missing.
		int dbid = intAttribute(attr, "dbid", Integer.MIN_VALUE);
		
		if ((tmpid == 0) || (dbid < 0) || (entityName.length() == 0))
		{
			log.severe("Invalid REMAP tag. Missing attributes.");
		}
		else
		{
			log.info("Remapping " + entityName + " with tmpid " + tmpid + " to dbid " + dbid);
			em.remapByDBID(entityName, tmpid, dbid);
			
			/*
			 * now update all the files that are related to this news
			 */
			{
				if ( "news".equalsIgnoreCase(entityName) )
				{
					// Runs only for news remaps: any media file whose owner dbid
					// equals the temporary id is repointed to the new dbid and saved.
					List<MediaFile> list = em.getAll(new MediaFile(), MediaFile.OWNERDBID, tmpid);
					for ( MediaFile mf : list )
					{
						mf.ownerDbid.set(dbid);
						em.save(mf);
					}
				}
			}
		}
	}


	@Override
	public void endTag(String elementName)
	{
	}
}
