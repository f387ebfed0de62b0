/*
 * Lists a meet's events day by day and the entries of each, narrowed by the chosen filter mode, as
 * overrides for the MeetManagerActivity base. All mode narrows nothing. In Mine mode a parent's
 * events, entries and counts are limited to swimmers of their own account. Other non-All cases are
 * limited to swimmers on visible rosters, while event lists are narrowed only in Mine mode. Event
 * lists use the subqueries from getIndEventFilter and getRelayEventFilter, and entry lists use
 * getEntryFilter, which picks the relay or individual variant from the stored event. The extra nav
 * button opens the race timer when swimmers are selected, or else the deck entry screen matching
 * the selected event.
 */
package com.elrafen.ondeck.activities.meetentry;

import android.view.View;
import android.view.ViewGroup;

import com.elrafen.constants.Gender;
import com.elrafen.db.AgeGroupFunction;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.abstractmeet.IEvent;
import com.elrafen.ondeck.abstractmeet.IEventEntry;
import com.elrafen.ondeck.abstractmeet.IMeet;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.meetentry.racetimer.RaceTimerActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.Event;
import com.elrafen.ondeck.db.entities.EventEntry;
import com.elrafen.ondeck.db.entities.Meet;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.util.sort.AlphanumericComparator;
import com.elrafen.ondeck.widget.TURadioButton;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class MainMeetManagerActivity extends MeetManagerActivity {

	private final Meet meet;
	/**
	 * Starts as an empty Event, so getSelectedEvent never returns null before a selection is made.
	 */
	private Event selectedEvent = new Event();
	
	public MainMeetManagerActivity(final POM pom, final OnDeckTabActivity activity,
			final ViewGroup contentHolder,
			Meet meet) {
		super(pom, activity, R.layout.meet_manage, contentHolder);
		this.meet = meet;
	}

	@Override
	public void populateView(View v) {
		super.populateView(v);
		// The team filter is hidden on this screen; for parents the Mine filter is relabelled.
		v.findViewById(R.id.filter_team).setVisibility(View.GONE);
		if(Dependencies.isParent.make()) {
			findViewById(TURadioButton.class, R.id.filter_mine).setText(R.string.my_kids_filter_label);
		}
	}
	
	@Override
	public void onActivityCameToTop() {
		// Parents always land on the "mine" filter each time the screen comes to the top, whatever
		// they picked last time. It is set before the load that super starts: a second load asked
		// for while that one runs would be dropped (one progress task at a time).
		if(Dependencies.isParent.make()) {
			TURadioButton mine = findViewById(TURadioButton.class, R.id.filter_mine);
			mine.setChecked(true);
			setFilterMode(MeetFilterMode.Mine);
		}
		super.onActivityCameToTop();
	}
	
	@Override
	final ManagedResultSet<ObjectArrayResultRow> getEventsForDay(final int day) {
		ObjectManagedJoin join = new ObjectManagedJoin();
		join.setColumns(DB.event.id, DB.event.eventSub, 
				new AgeGroupFunction(DB.event.ageLow, DB.event.ageHigh, "event_ageGroup"), 
				DB.event.distance, DB.event.stroke,
				DB.event.day, DB.event.session, DB.event.gender, DB.event.isRelay);
		join.setCondition(DB.event.meet.equalCriteria(meet.id.get()), 
				DB.event.day.equalCriteria(day));
		// In Mine mode an event is kept only if its id appears in the individual or the relay
		// event subquery.
		if(getFilterMode() == MeetFilterMode.Mine)
			join.addConditions(
					MatchCriteria.OR(DB.event.id.subsetCriteria(getIndEventFilter()),
							DB.event.id.subsetCriteria(getRelayEventFilter())));
		ManagedResultSet<ObjectArrayResultRow> events = pom.getManagedResult(join);
		// Rows are ordered on eventSub with AlphanumericComparator.
		events.sort(DB.event.eventSub, new AlphanumericComparator());
		return events;
	}
	
	/**
	 * Builds a distinct list of ids of this meet's events reached through relay team members. For
	 * a parent, the member must be on their account and the entry must be a relay; for anyone
	 * else, the member must be on a visible roster. Only the id column is selected, since the
	 * result serves as a subquery.
	 */
	final ObjectManagedJoin getRelayEventFilter() {
		ObjectManagedJoin filter = new ObjectManagedJoin();
		filter.setColumns(DB.event.id);
		filter.setDistinct(true);
		User u = MainMenu.getActiveUser();
		if(Dependencies.isParent.make()) {
			filter.setJoinColumns(DB.member.account.reverseInnerJoin(), 
					DB.relay_team_member.swimmer.reverseInnerJoin(), 
							DB.relay_team_member.entry,
									DB.event_entry.event);
			filter.setCondition(
					DB.event.meet.equalCriteria(meet.id.get()), 
					DB.event_entry.isRelay.equalCriteria(true), 
					DB.account.dbid.equalCriteria(u.userID.get()));
		} else {
			filter.setJoinColumns(DB.member.roster.reverseInnerJoin(), 
					DB.relay_team_member.swimmer.reverseInnerJoin(),
					DB.relay_team_member.entry,
					DB.event_entry.event);
			filter.setCondition(DB.event.meet.equalCriteria(meet.id.get()),
					DB.roster.visible.equalCriteria(true));
		}
		return filter;
	}
	
	/**
	 * Builds a distinct list of ids of this meet's events with an individual entry whose swimmer
	 * belongs to the parent's account, or for non-parents, is on a visible roster.
	 */
	final ObjectManagedJoin getIndEventFilter() {
		ObjectManagedJoin filter = new ObjectManagedJoin();
		filter.setColumns(DB.event.id);
		filter.setDistinct(true);
		if(Dependencies.isParent.make()) {
			User u = MainMenu.getActiveUser();
			filter.setJoinColumns(DB.member.account.reverseInnerJoin(), 
					DB.event_entry.indSwimmer.reverseInnerJoin(),
					DB.event_entry.event);
			filter.setCondition(
					DB.event.meet.equalCriteria(meet.id.get()), 
					DB.account.dbid.equalCriteria(u.userID.get()));
		} else {
			filter.setJoinColumns(DB.member.roster.reverseInnerJoin(), 
					DB.event_entry.indSwimmer.reverseInnerJoin(), 
					DB.event_entry.event);
			filter.setCondition(
					DB.event.meet.equalCriteria(meet.id.get()), 
					DB.roster.visible.equalCriteria(true));
		}
		return filter;
	}

	/**
	 * Looks the event up by id only to choose between the relay and the individual entry filter.
	 */
	final ObjectManagedJoin getEntryFilter(final long eventID) {
		Event evt = new Event();
		pom.findAny(evt, ManagedObject.ID, eventID);
		return evt.isRelay.get() ? getRelayEntryFilter(evt) : getIndEntryFilter(evt);
	}
	
	final ObjectManagedJoin getRelayEntryFilter(Event evt) {
		ObjectManagedJoin entriesBySwimmer = new ObjectManagedJoin();
		entriesBySwimmer.setColumns(DB.event_entry.id);
		// Account filtering needs both Mine mode and a parent user. Every other case, including
		// Mine for a non-parent, falls back to swimmers on visible rosters. Deleted entries are
		// excluded in both branches.
		if(getFilterMode() == MeetFilterMode.Mine && Dependencies.isParent.make()) {
			User u = MainMenu.getActiveUser();
			entriesBySwimmer.setJoinColumns(DB.event_entry.event.reverseInnerJoin(),
					DB.relay_team_member.entry.reverseInnerJoin(),
					DB.relay_team_member.swimmer,
					DB.member.account);
			entriesBySwimmer.setCondition(DB.event.id.equalCriteria(evt.id.get()),
					DB.event_entry.isDeletedCriteria(false), 
					DB.account.dbid.equalCriteria(u.userID.get()));
		} else {
			entriesBySwimmer.setJoinColumns(DB.event_entry.event.reverseInnerJoin(),
					DB.relay_team_member.entry.reverseInnerJoin(),
					DB.relay_team_member.swimmer,
					DB.member.roster);
			entriesBySwimmer.setCondition(DB.event.id.equalCriteria(evt.id.get()),
					DB.event_entry.isDeletedCriteria(false), 
					DB.roster.visible.equalCriteria(true));
		}
		return entriesBySwimmer;
	}
	
	final ObjectManagedJoin getIndEntryFilter(Event evt) {
		ObjectManagedJoin entriesBySwimmer = new ObjectManagedJoin();
		entriesBySwimmer.setColumns(DB.event_entry.id);
		// Same rule as the relay variant, but the swimmer comes straight from the entry's
		// indSwimmer rather than through relay team members.
		if(getFilterMode() == MeetFilterMode.Mine
				&& Dependencies.isParent.make()) {
			User u = MainMenu.getActiveUser();
			entriesBySwimmer.setJoinColumns(DB.event_entry.event.reverseInnerJoin(),
					DB.event_entry.indSwimmer,
					DB.member.account);
			entriesBySwimmer.setCondition(DB.event.id.equalCriteria(evt.id.get()),
					DB.event_entry.isDeletedCriteria(false), 
					DB.account.dbid.equalCriteria(u.userID.get()));
		} else {
			entriesBySwimmer.setJoinColumns(DB.event_entry.event.reverseInnerJoin(),
					DB.event_entry.indSwimmer,
					DB.member.roster);
			entriesBySwimmer.setCondition(DB.event.id.equalCriteria(evt.id.get()),
					DB.event_entry.isDeletedCriteria(false), 
					DB.roster.visible.equalCriteria(true));
		}
		return entriesBySwimmer;
	}
	
	@Override
	ArrayList<IEventEntry> getEntriesForEvent(long eventID) {
		ArrayList<IEventEntry> rv = new ArrayList<>();
		// All mode loads every non-deleted entry of the event directly; other modes go through the
		// id subquery from getEntryFilter.
		if(getFilterMode() == MeetFilterMode.All) {
			pom.getAllExcludingDeleted(new EventEntry(null, false), rv, EventEntry.EVENT, eventID, null);
		} else {
			for(EventEntry entry : pom.getAll(DB.event_entry,
					new MatchCriteria[]{DB.event_entry.id.subsetCriteria(getEntryFilter(eventID))}, null)) {
				rv.add(entry);
			}
		}
		// Lists of zero or one entries skip sorting; longer ones are put in race order by
		// EventEntry.compareInRaceOrder.
		if(rv.size() > 1) {
			Collections.sort(rv, new Comparator<IEventEntry>() {
				@Override
				public int compare(IEventEntry lhs, IEventEntry rhs) {
					return EventEntry.compareInRaceOrder(pom, getI18N(), lhs, rhs);
				}
			});
		}
		return rv;
	}
	
	@Override
	void startSearch(Gender gender) {
		// The search reports back to this screen as its activity sink.
		MeetManagerSwimmerSearch search = new MeetEntrySwimmerSearch(pom, getActivity(), getRootViewGroup(), meet, gender);
		search.setActivitySink(this);
		startNestedActivity(search);
	}	

	@Override
	public IEvent getEvent(long eventID) {
		Event event = new Event();
		pom.findAny(event, Event.ID, eventID);
		return event;
	}
	
	@Override
	public void onExtraNavPressed() {
		// Selected swimmers take precedence over a selected event. Only entries flagged by
		// getTimeThisSwimmer go to the race timer, so the list handed over can be empty.
		if(areSwimmersSelected()) {
			ArrayList<IEventEntry> entries = new ArrayList<>();
			for(IEventEntry e : currentEntries) {
				if(e.getTimeThisSwimmer())
					entries.add(e);
			}
			startNestedActivity(new RaceTimerActivity(pom, getActivity(), entries, getRootViewGroup()));
		} else if(eventIsSelected) {
			NestedActivity activity;
			// The relay flag of the selected event chooses the deck entry screen;
			// IndividualDeckEntryActivity would close itself if given a relay event.
			if(selectedEvent.isRelay.get()) {
				activity = new RelayDeckEntryActivity(pom, getActivity(), getRootViewGroup(), selectedEvent);
			} else {
				activity = new IndividualDeckEntryActivity(pom, getActivity(), getRootViewGroup(), selectedEvent);
			}
			startNestedActivity(activity);
		}
	}

	@Override
	public boolean isEventSelected() {
		return eventIsSelected;
	}

	@Override
	public boolean shouldShowExtraNav() {
		// Extra nav is shown whenever an event is selected, the same condition that lets
		// onExtraNavPressed open deck entry.
		return isEventSelected();
	}

	@Override
	public IMeet getMeet() {
		return meet;
	}
	
	@Override
	public IEvent getSelectedEvent() {
		return selectedEvent;
	}

	@Override
	void setSelectedEvent(IEvent event) {
		// The cast means only Event instances may be passed here; any other IEvent throws
		// ClassCastException.
		selectedEvent = (Event)event;
	}

	@Override
	LongProperty getEventIDProperty() {
		// Names the id column that appears in rows from getEventsForDay.
		return DB.event.id;
	}
	
	@Override
	Map<Gender, Integer> getAthleteCounts() {
        // Counts distinct members with an individual entry in any event of this meet, split by
        // gender. Swimmers reached only through relay team members are not counted, since the join
        // goes through indSwimmer.
        ObjectManagedJoin join = new ObjectManagedJoin();
        join.setColumns(DB.member.id, DB.member.gender);
        join.setDistinct(true);
        join.setJoinColumns(DB.event_entry.event.reverseInnerJoin(),
                DB.event_entry.indSwimmer);
        join.setCondition(DB.event.meet.equalCriteria(meet.id.get()));

        if(getFilterMode() != MeetFilterMode.All) {
        	if(getFilterMode() == MeetFilterMode.Mine && Dependencies.isParent.make()) {
        		User u = MainMenu.getActiveUser();
        		Account account = u.getAccount(pom);
        		// A parent in Mine mode counts only members of their own account; any other
        		// non-All mode counts members on visible rosters.
        		join.addConditions(DB.member.account.equalCriteria(account.id.get()));
        	} else {
        		ObjectManagedJoin visibleRosters = new ObjectManagedJoin();
        		visibleRosters.setColumns(DB.roster.id);
        		visibleRosters.setCondition(DB.roster.visible.equalCriteria(true));
        		join.addConditions(DB.member.roster.subsetCriteria(visibleRosters));
        	}
        }
        ManagedResultSet<ObjectArrayResultRow> result = pom.getManagedResult(join);
        int male = 0;
        int female = 0;
        Gender gender;
        int val;
        for(int idx = 0; idx < result.getCount(); idx++) {
        	// Column 1 is the member's gender, read as a short code for Gender.fromTUCode.
        	val = result.getInt(idx, 1);
        	gender = Gender.fromTUCode((short)val);
            // Any gender that isn't male counts as female, and Mixed holds the sum. For example, 3
            // male and 4 other rows give Male 3, Female 4 and Mixed 7.
            if(gender.isMale())
                male++;
            else
                female++;
        }
        Map<Gender, Integer> counts = new HashMap<Gender, Integer>();
        counts.put(Gender.Male, male);
        counts.put(Gender.Female, female);
        counts.put(Gender.Mixed, male + female);
        return counts;
	}

    @Override
    public BooleanProperty<?> getIsRelayProperty() {
        // Names the relay flag column that appears in rows from getEventsForDay.
        return DB.event.isRelay;
    }
}
