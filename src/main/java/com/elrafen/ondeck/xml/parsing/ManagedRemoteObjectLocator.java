/*
 * Finds the single stored object that an XML delete element refers to, from the element's tag name
 * and a server dbid. It returns null when the tag name doesn't match the locator's, ignoring case.
 * Without a join it queries the template's table directly by dbid and the extra condition. With a
 * join it first reads the local id through the joined tables, then loads the object by that id.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.joins.TableJoin;
import com.elrafen.db.queries.MatchCriteria;

import java.util.ArrayList;
import java.util.logging.Logger;

class ManagedRemoteObjectLocator<A,B> {
	private final static Logger log = Logger.getLogger("OnDeck");
	private final String tagName;
	private final TableJoin<A,B> join;
	private final MatchCriteria extraCondition; // extra criteria applied to the lookup
	private final ManagedRemoteObject<?> template;
	
	public ManagedRemoteObjectLocator(String tagName, ManagedRemoteObject<?> template, TableJoin<A,B> join, MatchCriteria extraCondition) {
		this.tagName = tagName;
		this.join = join;
		this.extraCondition = extraCondition;
		this.template = template;
	}
	
	/**
	 * Returns null on a tag mismatch, on zero or several matches, or when the id found through the
	 * join no longer loads; each lookup failure is logged as severe.
	 */
	public ManagedRemoteObject<?> getObject(POM pom, String xmlTag, long dbid) {
		if (!xmlTag.equalsIgnoreCase(tagName)) return null;
		if (join==null) {
			ArrayList<?> objs= pom.getAll(template, 
					new MatchCriteria[] { template.dbid.equalCriteria(dbid), extraCondition }, null);
			// Exactly one match is required; for example, two rows with the same dbid that both
			// pass extraCondition give null, not the first row.
			if (objs.size()!=1) {
				log.severe("Could not find unique item for delete on xml tag "+xmlTag);
				return null;
			} else {
				return (ManagedRemoteObject<?>) objs.get(0);
			}
			
		} 
			ObjectManagedJoin j = new ObjectManagedJoin();
			j.setColumns(template.id);
			j.setJoinColumns(join);
			j.setCondition(template.dbid.equalCriteria(dbid),extraCondition);
			ManagedResultSet<ObjectArrayResultRow> rows = pom.getManagedResult(j);
			if (rows.getCount()!=1) {
				log.severe("Unable to find row for delete of "+xmlTag);
				return null;
			}
			// The id is read from the only column selected by setColumns(template.id).
			long id = rows.get(0, template.id);
			// makeTemplate gives an empty object of the template's type for findAny to fill.
			ManagedRemoteObject<?> rv = (ManagedRemoteObject<?>) template.makeTemplate();
			if (pom.findAny(rv, ManagedRemoteObject.ID,id)) {
				return rv;
			} else {
				log.severe("Unable to find row for delete of "+xmlTag);
				return null;
			}
			
		
		
	}
	

}
