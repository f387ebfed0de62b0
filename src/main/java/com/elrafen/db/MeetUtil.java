/*
 * Counts for a meet. Each method runs two distinct-id joins, one over individual entries and one
 * over relay team members, and merges the ids into a primitive long set, so an id found by both
 * queries counts once.
 */
package com.elrafen.db;

import com.elrafen.constants.Gender;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.Event;
import com.elrafen.ondeck.db.entities.EventEntry;
import com.elrafen.ondeck.db.entities.Meet;
import com.elrafen.ondeck.db.entities.RelayTeamMember;

import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

public class MeetUtil {
	
	
	public static int getEnteredAthleteCount(Meet m,POM pom, I18N i18n) {
		// Gender.Mixed means no gender filter is added.
		return getEnteredAthleteCountByGender(m,pom,i18n,Gender.Mixed);
	}
	
	public static int getEnteredAthleteCountByGender(Meet meet,POM pom, I18N i18n,
			Gender gender) {
		// A swimmer entered in both individual and relay events is counted once, because both
		// result sets feed this set.
		TLongSet memberIDs = new TLongHashSet();
		// These blank entities only provide property objects for building the joins.
		Event event = new Event();
		EventEntry entry = new EventEntry(null, false);
		RelayTeamMember rtm = new RelayTeamMember();
		ManagedResultSet<ObjectArrayResultRow>result;
		
		ObjectManagedJoin j =
			new ObjectManagedJoin();

		j.setColumns(DB.member.id);
		j.setDistinct(true);
		// Path: member through the individual-swimmer link, then event, then meet.
		j.setJoinColumns(   
			entry.indSwimmer.reverseInnerJoin(),
			entry.event,
			event.meet
		);
		j.setCondition(
			entry.isRelay.equalCriteria(false),
			meet.id.equalCriteria(meet.id.get())
		);
		// The gender condition is added only for a specific gender.
		if (gender!=Gender.Mixed) {
			j.addConditions(DB.member.gender.equalCriteria(gender));
		}


		result = pom.getManagedResult(j);
		int cnt = result.getCount();
		for(int i=0; i < cnt; i++) {
			memberIDs.add(result.get(i,DB.member.id));
		}
		
	
		ObjectManagedJoin j2 =
			new ObjectManagedJoin();
		j2.setColumns(DB.member.id);
		// Path: member through the relay member's swimmer link, then the relay entry, its event
		// and the meet.
		j2.setJoinColumns(
			rtm.swimmer.reverseInnerJoin(),
			rtm.entry,	
			entry.event,
			event.meet
		);
		j2.setCondition(
				entry.isRelay.equalCriteria(true),
				meet.id.equalCriteria(meet.id.get())
				);
		j2.setDistinct(true);
		if (gender!=Gender.Mixed) {
			j2.addConditions(DB.member.gender.equalCriteria(gender));
		}

		result = pom.getManagedResult(j2);
		cnt = result.getCount();
		
		for(int i=0; i < cnt; i++) {
			memberIDs.add(result.get(i,DB.member.id));
		}
		
		return memberIDs.size();
	}
	
	
	public static int getEntryCountForAccount(POM pom,Meet meet,Account account,
			I18N i18n) {
		TLongHashSet entryIDs = new TLongHashSet();
		ManagedResultSet<ObjectArrayResultRow>result;
		Event event = new Event();
		EventEntry entry = new EventEntry(null, false);
		RelayTeamMember rtm = new RelayTeamMember();
		// IDs of the account's members, used to limit both queries to this account.
		long []memberIDs = ManagedObject.getSubsetIDs(account.getMembers(pom));

		ObjectManagedJoin j =
			new ObjectManagedJoin();

		j.setColumns(entry.id);
		j.setDistinct(true);
		j.setJoinColumns(   
			entry.event,
			event.meet
		);
		j.setCondition(
			entry.isRelay.equalCriteria(false),
			meet.id.equalCriteria(meet.id.get()),
			entry.indSwimmer.subsetCriteria(memberIDs)
		);

		result = pom.getManagedResult(j);
		int cnt = result.getCount();
		for(int i=0; i < cnt; i++) {
			entryIDs.add(result.get(i,entry.id));
		}
		
		ObjectManagedJoin j2 =
			new ObjectManagedJoin();
		j2.setColumns(entry.id);
		j2.setDistinct(true);
		j2.setJoinColumns(
			rtm.entry,	
			entry.event,
			event.meet
		);
		// A relay entry matches when any of the account's swimmers is on it; a relay with two of
		// them still counts once.
		j2.setCondition(
				entry.isRelay.equalCriteria(true),
				meet.id.equalCriteria(meet.id.get()),
				rtm.swimmer.subsetCriteria(memberIDs)
				);


		result = pom.getManagedResult(j2);
		cnt = result.getCount();
		
		for(int i=0; i < cnt; i++) {
			entryIDs.add(result.get(i,entry.id));			
		}
		
		return entryIDs.size();
	}
}
