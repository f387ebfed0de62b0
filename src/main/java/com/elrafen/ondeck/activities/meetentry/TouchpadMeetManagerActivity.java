/*
 * Supplies the touchpad-table queries behind the meet manager screen: the events of a day, the
 * entries of an event, and athlete counts by gender. Each query is narrowed by the superclass's
 * filter mode to the whole meet, the active team, or the user's own swimmers (or, for non-parent
 * users, swimmers on visible rosters). getFilteredIDSubexpression builds one distinct-id subquery
 * that the event and entry lookups share, each passing the id column it needs. selectedEvent is
 * the shared state, loaded by scrollToEventByID and read or replaced by the superclass through
 * getSelectedEvent and setSelectedEvent. When swimmers are selected, the extra nav button opens a
 * race timer.
 */
package com.elrafen.ondeck.activities.meetentry;

import android.view.ViewGroup;

import com.elrafen.constants.Gender;
import com.elrafen.db.AgeGroupFunction;
import com.elrafen.db.POM;
import com.elrafen.db.joins.CustomJoin;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.abstractmeet.IEvent;
import com.elrafen.ondeck.abstractmeet.IEventEntry;
import com.elrafen.ondeck.abstractmeet.IMeet;
import com.elrafen.ondeck.activities.meetentry.racetimer.RaceTimerActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.TouchpadEntry;
import com.elrafen.ondeck.db.entities.TouchpadEvent;
import com.elrafen.ondeck.db.entities.TouchpadMeet;
import com.elrafen.ondeck.db.entities.TouchpadTeam;
import com.elrafen.ondeck.db.properties.pseudo.IntStringComposite;
import com.elrafen.ondeck.util.sort.AlphanumericComparator;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TouchpadMeetManagerActivity extends MeetManagerActivity {
    /**
     * Used as the target of findAny in scrollToEventByID, so it is overwritten in place rather
     * than replaced.
     */
    private TouchpadEvent selectedEvent = new TouchpadEvent();
    private final TouchpadMeet meet;

    /**
     * Passes no activity, root view or layout to the superclass; only pom and the meet are set.
     */
    TouchpadMeetManagerActivity(POM pom, TouchpadMeet m) {
        super(pom, null, 0, null);
        meet = m;
    }

    public TouchpadMeetManagerActivity(POM pom, OnDeckTabActivity activity, ViewGroup root, TouchpadMeet m) {
        super(pom, activity, R.layout.meet_manage, root);
        meet = m;
    }

    @Override
    LongProperty getEventIDProperty() {
        return DB.touchpad_event.id;
    }

    @Override
    ManagedResultSet<ObjectArrayResultRow> getEventsForDay(int day) {
        // Selects display columns for this meet's events on the given day whose id also passes the
        // filter subquery, then sorts the rows on the eventSub column with AlphanumericComparator.
        ObjectManagedJoin join = new ObjectManagedJoin();
        ObjectManagedJoin filteredEventList = getFilteredIDSubexpression(DB.touchpad_event.id);
        IntStringComposite eventSubColumn = DB.touchpad_event.getEventSubComposite("eventSub");

        join.setColumns(DB.touchpad_event.id,
                eventSubColumn,
                new AgeGroupFunction(DB.touchpad_event.ageLow, DB.touchpad_event.ageHigh, "event_ageGroup"),
                DB.touchpad_event.distance,
                DB.touchpad_event.stroke,
                DB.touchpad_event.day,
                DB.touchpad_event.session,
                DB.touchpad_event.gender, DB.touchpad_event.relay);

        join.setCondition(DB.touchpad_event.meet.equalCriteria(meet.id.get()),
                DB.touchpad_event.day.equalCriteria(day),
                DB.touchpad_event.id.subsetCriteria(filteredEventList));

        ManagedResultSet<ObjectArrayResultRow> events = pom.getManagedResult(join);
        events.sort(eventSubColumn, new AlphanumericComparator());

        return events;
    }

    /**
     * Returns a distinct single-column subquery of idColumn, so a caller can pass the event id
     * (getEventsForDay) or the entry id (getEntriesForEvent) and test membership with
     * subsetCriteria. The All case adds no joins and only restricts rows to this meet.
     */
    ObjectManagedJoin getFilteredIDSubexpression(LongProperty idColumn) {
        ObjectManagedJoin rv = new ObjectManagedJoin();
        rv.setColumns(idColumn);
        rv.setDistinct(true);

        switch(getFilterMode()) {
            case All:
                rv.setCondition(DB.touchpad_event.meet.equalCriteria(meet.id.get()));
                break;
            case Team:
                long myTeamID = getMyTouchpadTeamID();

                //search all swimmers on team at this meet's events for individuals AND relays
                rv.setJoinColumns(DB.touchpad_meet_team_swimmer.meet, DB.touchpad_event.meet.reverseInnerJoin(),
                        DB.touchpad_entry.event.reverseInnerJoin(), DB.touchpad_relay_swimmer.entry.reverseLeftJoin());
                // Individual entries match on the entry's own swimmer, and relay entries match on
                // a relay swimmer row. The relay swimmer join is a left join, so individual
                // entries, which have no such rows, stay in the result.
                rv.setCondition(DB.touchpad_meet.id.equalCriteria(meet.id.get()), DB.touchpad_meet_team_swimmer.team.equalCriteria(myTeamID),
                        MatchCriteria.OR(MatchCriteria.AND(DB.touchpad_meet_team_swimmer.swimmer.equalCriteria(DB.touchpad_entry.swimmer),
                                DB.touchpad_event.relay.equalCriteria(false)),
                                MatchCriteria.AND(DB.touchpad_relay_swimmer.swimmer.equalCriteria(DB.touchpad_meet_team_swimmer.swimmer),
                                        DB.touchpad_event.relay.equalCriteria(true))));
                break;

            case Mine:
                // member.account holds the account's local id, not its server dbid (the user's userID)
                long myAccountID = MainMenu.getActiveUser().getAccount(pom).id.get();

                //search all this members's swimmers in this meet, OR if coach, search all visible swimmers on the team(s) at this meet for individuals AND relays
                rv.setJoinColumns(DB.member.roster.reverseInnerJoin(),
                        new CustomJoin(CustomJoin.JoinType.INNER, DB.member.identityDBID, DB.swimmer_identity.dbid),
                        DB.touchpad_meet_team_swimmer.swimmer.reverseInnerJoin(),
                        DB.touchpad_meet_team_swimmer.meet, DB.touchpad_event.meet.reverseInnerJoin(),
                        DB.touchpad_entry.event.reverseInnerJoin(),
                        DB.touchpad_relay_swimmer.entry.reverseLeftJoin());

                rv.setCondition(DB.touchpad_meet.id.equalCriteria(meet.id.get()),
                        MatchCriteria.OR(MatchCriteria.AND(DB.touchpad_meet_team_swimmer.swimmer.equalCriteria(DB.touchpad_entry.swimmer),
                                DB.touchpad_event.relay.equalCriteria(false)),
                                MatchCriteria.AND(DB.touchpad_relay_swimmer.swimmer.equalCriteria(DB.touchpad_meet_team_swimmer.swimmer),
                                        DB.touchpad_event.relay.equalCriteria(true))));

                // Parents see only swimmers whose member rows belong to their own account, matched
                // on the local account id. Other users see every swimmer on a visible roster.
                if (Dependencies.isParent.make()) {
                    rv.addConditions(DB.member.account.equalCriteria(myAccountID));
                } else {
                    rv.addConditions(DB.roster.visible.equalCriteria(true));
                }

                break;
        }

        return rv;
    }

    /**
     * Converts the active team's server dbid into the local touchpad team id by loading the
     * matching TouchpadTeam row.
     */
    private long getMyTouchpadTeamID() {
        long myTeamDBID = MainMenu.getActiveTeam(pom).dbid.get();
        TouchpadTeam myTeam = new TouchpadTeam();
        pom.findAny(myTeam, TouchpadTeam.DBID, myTeamDBID);
        return myTeam.id.get();
    }

    @Override
    ArrayList<IEventEntry> getEntriesForEvent(long eventID) {
        // All reads every entry of the event directly. Team and Mine keep only entries whose id
        // appears in the filter subquery built over the entry id column.
        ArrayList<IEventEntry> rv = new ArrayList<IEventEntry>();
        switch(getFilterMode()) {
            case All:
                pom.getAll(new TouchpadEntry(), rv, TouchpadEntry.EVENT, eventID);
                break;

            case Team: case Mine:
                ObjectManagedJoin entriesSubexpression = getFilteredIDSubexpression(DB.touchpad_entry.id);
                ArrayList<TouchpadEntry> rows = pom.getAll(new TouchpadEntry(),
                        new MatchCriteria[]{DB.touchpad_entry.event.equalCriteria(eventID), DB.touchpad_entry.id.subsetCriteria(entriesSubexpression)}, null);
                rv = new ArrayList<IEventEntry>(rows);
                break;
        }

        return rv;
    }

    @Override
    void startSearch(Gender gender) {
        TouchpadSwimmerSearch search = new TouchpadSwimmerSearch(pom, getActivity(), getRootViewGroup(), meet, gender);
        search.setActivitySink(this);
        startNestedActivity(search);
    }

    public void scrollToEventByID(long eventID) {
        pom.findAny(selectedEvent, TouchpadEvent.ID, eventID);
        // If the event is on another day, that day's list is rebuilt through updateEvents instead
        // of scrolling within the current list.
        if(selectedEvent.day.get() != selectedDay)
            updateEvents(selectedEvent.day.get(), false);
        else
            scrollTo(selectedEvent.id.get());
    }

    @Override
    public void onExtraNavPressed() {
        if (areSwimmersSelected()) {
            ArrayList<IEventEntry> entries = new ArrayList<IEventEntry>();
            // Only entries flagged by getTimeThisSwimmer go to the race timer, in currentEntries
            // order.
            for (IEventEntry e : currentEntries) {
                if (e.getTimeThisSwimmer())
                    entries.add(e);
            }

            startNestedActivity(new RaceTimerActivity(pom, getActivity(), entries, getRootViewGroup()));
        }
    }

    @Override
    public boolean isEventSelected() {
        return eventIsSelected;
    }

    @Override
    public boolean shouldShowExtraNav() {
        return areSwimmersSelected();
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
        selectedEvent = (TouchpadEvent)event;
    }

    @Override
    public IEvent getEvent(long eventID) {
        TouchpadEvent rv = new TouchpadEvent();
        pom.findAny(rv, TouchpadEvent.ID, eventID);
        return rv;
    }

    @Override
    Map<Gender, Integer> getAthleteCounts() {
        ObjectManagedJoin join = new ObjectManagedJoin();
        join.setColumns(DB.swimmer_identity.id, DB.swimmer_identity.gender);
        join.setDistinct(true);
        // The join runs from this meet's events to their entries to each entry's swimmer identity.
        // Distinct rows of id and gender make a swimmer entered in several events count once.
        join.setJoinColumns(DB.touchpad_entry.event.reverseInnerJoin(), DB.touchpad_entry.swimmer);
        join.setCondition(DB.touchpad_event.meet.equalCriteria(meet.id.get()));

        switch(getFilterMode()) {
            case Team:
                long myTeamID = getMyTouchpadTeamID();
                ObjectManagedJoin teamSwimmers = TouchpadMeet.getSubexpressionForSwimmersOnTeam(meet.id.get(), myTeamID);
                join.addConditions(DB.swimmer_identity.id.subsetCriteria(teamSwimmers));

                break;
            case Mine:
                ObjectManagedJoin mySwimmers = new ObjectManagedJoin();
                mySwimmers.setColumns(DB.swimmer_identity.id);
                mySwimmers.setCondition(DB.touchpad_meet_team_swimmer.meet.equalCriteria(meet.id.get()));

                if(Dependencies.isParent.make()) {
                    // Unlike the event filter, parents are matched here on the account's server
                    // dbid, taken from the user's userID, through the account join.
                    long myAccountDBID = MainMenu.getActiveUser().userID.get();
                    mySwimmers.setJoinColumns(DB.touchpad_meet_team_swimmer.swimmer,
                            new CustomJoin(CustomJoin.JoinType.INNER, DB.swimmer_identity.dbid, DB.member.identityDBID),
                            DB.member.account);
                    mySwimmers.addConditions(DB.account.dbid.equalCriteria(myAccountDBID));
                } else {
                    mySwimmers.setJoinColumns(DB.touchpad_meet_team_swimmer.swimmer,
                            new CustomJoin(CustomJoin.JoinType.INNER, DB.swimmer_identity.dbid, DB.member.identityDBID),
                            DB.member.roster);
                    mySwimmers.addConditions(DB.roster.visible.equalCriteria(true));
                }

                join.addConditions(DB.swimmer_identity.id.subsetCriteria(mySwimmers));
                break;
        }

        ManagedResultSet<ObjectArrayResultRow> result = pom.getManagedResult(join);
        int male = 0, female = 0;
        // Any gender that is not male is counted as female. Mixed is the sum, so 3 male and 4
        // female give Mixed 7.
        for(int idx = 0; idx < result.getCount(); ++idx) {
            Gender gender = result.get(idx, DB.swimmer_identity.gender);
            if(gender.isMale()) ++male;
            else ++female;
        }

        Map<Gender, Integer> counts = new HashMap<Gender, Integer>();
        counts.put(Gender.Male, male);
        counts.put(Gender.Female, female);
        counts.put(Gender.Mixed, (male + female));

        return counts;
    }

    @Override
    public int getNavButtonTitleResource() {
        // Shows the race timer title only while swimmers are selected, matching
        // shouldShowExtraNav; otherwise the title is blank.
        return areSwimmersSelected() ? R.string.meet_manage_time_race : R.string.blank;
    }

    @Override
    public BooleanProperty<?> getIsRelayProperty() {
        return DB.touchpad_event.relay;
    }
}
