/*
 * Generic parser for entities that carry only a dbid, a deleted flag and a name; its tag name is
 * the template class's simple name. Each element loads the stored object with that dbid, or keeps
 * a fresh one, overwrites those three fields and saves it.
 */
package com.elrafen.ondeck.xml.parsing;

import android.util.Log;

import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.ondeck.db.entities.NamedRemoteObject;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class NameIDParser<T extends NamedRemoteObject<T>> extends AttrElementParser {
	private T template;
	private POM em;

	public NameIDParser(T template,POM em) {
		super(false,template.getClass().getSimpleName(), BodyText.EMPTY, null);
		this.em = em;
		this.template = template;
	}
	
	@Override
	public void endTag(String elementName) {
		
	}

	@Override
	public void startTag(String elementName, HashMap<String, String> attr) {
		T obj = template.makeTemplate();
		int dbid = intAttribute(attr,"dbid",Integer.MIN_VALUE);
		// deleted is true only when the attribute is exactly 1; an absent attribute or any other
		// number gives false.
		boolean deleted = intAttribute(attr,"deleted",0)==1;

		// Elements without a dbid are logged and dropped, so no object is saved with dbid
		// Integer.MIN_VALUE.
		if (dbid==Integer.MIN_VALUE) {
			Log.e("OnDeck","Missing DBID on incoming "+elementName);
			return;
		}
		
		// The result of findAny is ignored: on a miss obj stays fresh and is saved as a new
		// object.
		em.findAny(obj,ManagedRemoteObject.DBID,dbid);
		
		((LongProperty) obj.getProperty(ManagedRemoteObject.DBID)).set(dbid);
		((BooleanProperty) obj.getProperty(NamedRemoteObject.DELETED)).set(deleted);
		// A missing name is stored as "UNKNOWN".
		obj.getProperty(NamedRemoteObject.NAME).setValueFromString(em, stringAttribute(attr,"name","UNKNOWN"));
		
		em.save(obj);
		
	}
}
