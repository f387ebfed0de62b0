/*
 * Stores one SMS carrier per "smscarrier" element. It looks up any local row with the same dbid,
 * overwrites it from the attributes and saves it. Elements with another name or with no dbid are
 * logged and skipped.
 */
package com.elrafen.ondeck.xml.parsing;

import android.util.Log;

import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.SMSCarrier;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class SMSCarrierParser extends AttrElementParser
{
	private POM em;


	public SMSCarrierParser(POM em)
	{
		super(false, "SMSCarrier", BodyText.EMPTY, null);
		this.em = em;
	}


	@Override
	public void endTag(String elementName)
	{
	}


	@Override
	public void startTag(String elementName, HashMap<String, String> attr)
	{
		if (!elementName.equals("smscarrier"))
		{
			Log.e("OnDeck", "Skipping: SMSCarrier parser asked to parse " + elementName);
		}
		else
		{
			int dbid = intAttribute(attr, "dbid", Integer.MIN_VALUE);
			// Integer.MIN_VALUE is the default from intAttribute, so it marks an element with no
			// dbid attribute.
			if (dbid == Integer.MIN_VALUE)
			{
				Log.e("OnDeck", "Missing DBID on incoming " + elementName);
			}
			else
			{
				SMSCarrier obj = new SMSCarrier();
				// The boolean from findAny is not checked, so a carrier with no local match is
				// still filled and saved.
				em.findAny(obj, ManagedRemoteObject.DBID, dbid);
				obj.fillFromAttributes(em, attr);
				em.save(obj);
			}
		}
	}
}
