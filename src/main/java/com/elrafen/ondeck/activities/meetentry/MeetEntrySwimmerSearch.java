/*
 * Builds the swimmer search lists for a meet's entry screen from event_entry rows. The superclass
 * is handed the event, entry and swimmer-name columns through the three getters. It also calls one
 * of two loaders, depending on whether the search is limited by gender or by account. Each loader
 * joins events to entries with the same ten columns, filters them to the current meet's
 * non-deleted entries, runs the join through pom and sorts the result before returning it.
 */
package com.elrafen.ondeck.activities.meetentry;

import android.view.ViewGroup;

import com.elrafen.constants.Gender;
import com.elrafen.db.Expression;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.psuedo.EventSwimmerName;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.abstractmeet.IMeet;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.Meet;
import com.elrafen.ondeck.util.sort.AlphanumericComparator;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.Comparator;

public class MeetEntrySwimmerSearch extends MeetManagerSwimmerSearch {
	public MeetEntrySwimmerSearch(POM pom, OnDeckTabActivity context, ViewGroup searchContainer, IMeet meet, Account limitToAccount) {
		super(pom, context, searchContainer, meet, limitToAccount);
	}

	public MeetEntrySwimmerSearch(POM pom, OnDeckTabActivity context, ViewGroup searchContainer, IMeet meet, Gender includeGender) {
		super(pom, context, searchContainer, meet, includeGender);
	}

	public MeetEntrySwimmerSearch(POM pom, OnDeckTabActivity context, ViewGroup searchContainer, IMeet meet, String searchString, Gender gender) {
		super(pom, context, searchContainer, meet, searchString, gender);
	}

	@Override
	public LongProperty<?> getEventIDColumn() {
		return DB.event.id;
	}

	@Override
	public LongProperty<?> getEntryIDColumn() {
		return DB.event_entry.id;
	}

	@Override
	public ManagedObjectProperty<?> getSwimmerNameExpression() {
		return Expression.swimmerName(DB.event_entry);
	}

	@Override
	protected ManagedResultSet<ObjectArrayResultRow> getEntriesByGender(Gender gender) {
		int[] genders;

		// Mixed has no sys code of its own in this filter, so it is widened to the male and female
		// codes, which matches events of either gender.
		if (gender == Gender.Mixed) {
			genders = new int[]{Gender.Male.getSysCode(), Gender.Female.getSysCode()};
		} else {
			genders = new int[]{gender.getSysCode()};
		}

		IMeet meet = getMeet();
		ObjectManagedJoin entriesBySwimmer = new ObjectManagedJoin();
		// The same name expression object is both a selected column and the first sort key, so the
		// sort can refer to the column it selected.
		EventSwimmerName name = Expression.swimmerName(DB.event_entry);

		entriesBySwimmer.setColumns(DB.event.id, DB.event.eventSub, DB.event.stroke, DB.event.distance,
				DB.event_entry.indSwimmer, name, DB.event_entry.id, DB.event_entry.heat,
				DB.event_entry.lane, DB.event_entry.entryTime);
		// Relay and deleted entries are excluded by the condition, so only individual swims are
		// returned for the chosen genders.
		entriesBySwimmer.setJoinColumns(DB.event_entry.event)
				.setCondition(
				DB.event.meet.equalCriteria(meet.getId()),
				DB.event.gender.subsetCriteria(genders),
				DB.event_entry.isRelay.equalCriteria(false),
				DB.event_entry.isDeletedCriteria(false));

		ManagedResultSet<ObjectArrayResultRow> entries = pom.getManagedResult(entriesBySwimmer);
		// The comparator looks at the first value of each row. If those are equal, the second
		// values are ordered with AlphanumericComparator.compareSub. Otherwise the first values
		// are ordered by plain string comparison.
		entries.sort(new Comparator<Object[]>() {
			@Override
			public int compare(Object[] lhs, Object[] rhs) {
				return lhs[0].equals(rhs[0]) ? AlphanumericComparator.compareSub(lhs[1].toString(), rhs[1].toString()) : lhs[0].toString().compareTo(rhs[0].toString());
			}
		}, name, DB.event.eventSub);

		return entries;
	}

	@Override
	protected ManagedResultSet<ObjectArrayResultRow> getEntriesByAccount(Account limitToAccount) {
		ObjectManagedJoin entriesBySwimmer = new ObjectManagedJoin();
		// The cast assumes getMeet() returns a Meet here; any other IMeet implementation would
		// throw ClassCastException.
		Meet meet = (Meet) getMeet();
		// The account's member IDs are computed once and used for both the individual-swimmer
		// match and the relay-member match.
		long[] memberIDs = ManagedObject.getSubsetIDs(limitToAccount.getMembers(pom));
		EventSwimmerName name = Expression.swimmerName(DB.event_entry);

		entriesBySwimmer.setColumns(DB.event.id, DB.event.eventSub, DB.event.stroke, DB.event.distance,
				DB.event_entry.indSwimmer, name, DB.event_entry.id, DB.event_entry.heat,
				DB.event_entry.lane, DB.event_entry.entryTime);
		// The left join keeps entries that have no relay_team_member rows, so individual swims are
		// not dropped.
		entriesBySwimmer.setJoinColumns(
				DB.event_entry.event.reverseInnerJoin(),
				DB.relay_team_member.entry.reverseLeftJoin()
		);
		// The OR returns an entry when a member is its individual swimmer or belongs to its relay
		// team. Unlike the gender search, relay entries are kept.
		entriesBySwimmer.setCondition(
				DB.event.meet.equalCriteria(meet.id.get()), DB.event_entry.isDeletedCriteria(false),
				MatchCriteria.OR(DB.event_entry.indSwimmer.subsetCriteria(memberIDs),
						DB.relay_team_member.swimmer.subsetCriteria(memberIDs)));

		ManagedResultSet<ObjectArrayResultRow> entries = pom.getManagedResult(entriesBySwimmer);
		entries.sort(new Comparator<Object[]>() {
			@Override
			public int compare(Object[] lhs, Object[] rhs) {
				return lhs[0].equals(rhs[0]) ? AlphanumericComparator.compareSub(lhs[1].toString(), rhs[1].toString()) : lhs[0].toString().compareTo(rhs[0].toString());
			}
		}, name, DB.event.eventSub);

		return entries;
	}
}
