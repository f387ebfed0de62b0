/*
 * Looks up a meet's swimmer entries in the touchpad tables, either by event gender or by the
 * swimmers linked to an account, and returns them as sorted managed result sets for the inherited
 * search logic. The three column getters point the base class at the touchpad event id, the entry
 * id and the swimmer-name expression. Both query methods select the same ten columns in the same
 * order, so their rows have one shape. Each query joins entries to their events, keeps only the
 * current meet, and sorts by swimmer name and then by the eventSub column.
 */
package com.elrafen.ondeck.activities.meetentry;

import android.view.ViewGroup;

import com.elrafen.constants.Gender;
import com.elrafen.db.Expression;
import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.psuedo.TouchpadEventSwimmerName;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.abstractmeet.IMeet;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.SwimmerIdentity;
import com.elrafen.ondeck.db.entities.TouchpadMeet;
import com.elrafen.ondeck.util.sort.AlphanumericComparator;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import gnu.trove.list.array.TLongArrayList;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * TouchpadSwimmerSearch
 * <p>
 * Performs swimmer lookup using the touchpad tables and provides an activity to view results
 *
 */
public class TouchpadSwimmerSearch extends MeetManagerSwimmerSearch {
    public TouchpadSwimmerSearch(POM pom, OnDeckTabActivity activity, ViewGroup root, TouchpadMeet meet, Account account) {
        super(pom, activity, root, meet, account);
    }

    public TouchpadSwimmerSearch(POM pom, OnDeckTabActivity activity, ViewGroup root, TouchpadMeet meet, Gender gender) {
        super(pom, activity, root, meet, gender);
    }

    public TouchpadSwimmerSearch(POM pom, OnDeckTabActivity activity, ViewGroup root, IMeet meet, String searchTerm, Gender gender) {
        super(pom, activity, root, meet, searchTerm, gender);
    }

    @Override
    public LongProperty<?> getEventIDColumn() {
        return DB.touchpad_event.id;
    }

    @Override
    public LongProperty<?> getEntryIDColumn() {
        return DB.touchpad_entry.id;
    }

    @Override
    public ManagedObjectProperty<?> getSwimmerNameExpression() {
        return Expression.swimmerName(DB.touchpad_entry);
    }

    @Override
    protected ManagedResultSet<ObjectArrayResultRow> getEntriesByGender(Gender gender) {
        int[] genderCodes;
        // Mixed has no single code here and expands to both the male and female system codes, so a
        // Mixed search matches events coded either way, while Male or Female matches only its own
        // code.
        if (gender == Gender.Mixed) {
            genderCodes = new int[]{Gender.Male.getSysCode(), Gender.Female.getSysCode()};
        } else {
            genderCodes = new int[]{gender.getSysCode()};
        }

        // get all of the events for this meet, organized by gender, and do the swimmer lookup on all events after they are filtered for gender
        TouchpadMeet meet = (TouchpadMeet)getMeet();
        final ObjectManagedJoin entriesBySwimmer = new ObjectManagedJoin();
        // The same name expression object is passed both to the column list and to the sort below.
        final TouchpadEventSwimmerName name = Expression.swimmerName(DB.touchpad_entry);
        entriesBySwimmer.setColumns(
                DB.touchpad_event.id, DB.touchpad_event.getEventSubComposite("eventSub"), DB.touchpad_event.stroke, DB.touchpad_event.distance,
                DB.touchpad_entry.swimmer, name, DB.touchpad_entry.id,
                DB.touchpad_entry.heat, DB.touchpad_entry.lane, DB.touchpad_entry.seedTime.alias("entryTime")
        );

        entriesBySwimmer.setJoinColumns(DB.touchpad_entry.event);

        // Keeps only this meet's events whose gender code is in the list, and drops entries that
        // have no swimmer set.
        entriesBySwimmer.setCondition(
                DB.touchpad_event.meet.equalCriteria(meet.id.get()),
                DB.touchpad_event.gender.subsetCriteria(genderCodes),
                DB.touchpad_entry.swimmer.isNotEmptyCriteria()
        );

        final ManagedResultSet<ObjectArrayResultRow> entries = pom.getManagedResult(entriesBySwimmer);
        // The two properties after the comparator are the values it indexes: index 0 (swimmer
        // name) is compared as a plain string, and only on equal names is index 1 (eventSub)
        // compared with AlphanumericComparator.compareSub.
        entries.sort(new Comparator<Object[]>() {
            public int compare(Object[] r1, Object[] r2) {
                return ((r1[0].equals(r2[0])) ?
                        AlphanumericComparator.compareSub(r1[1].toString(), r2[1].toString()) :
                        r1[0].toString().compareTo(r2[0].toString()));
            }
        }, name, DB.touchpad_event.getEventSubComposite("eventSub"));
        return entries;
    }

    @Override
    protected ManagedResultSet<ObjectArrayResultRow> getEntriesByAccount(Account limitToAccount) {
        final ObjectManagedJoin entriesBySwimmer = new ObjectManagedJoin();
        TouchpadMeet meet = (TouchpadMeet)getMeet();
        // Converts the account's members to touchpad swimmer ids. A member whose identityDBID is
        // zero or less is skipped, as is one whose SwimmerIdentity row is not found, so the list
        // can be shorter than the member count.
        ArrayList<Member> members = limitToAccount.getMembers(pom);
        TLongArrayList swimmerIDs = new TLongArrayList(members.size());
        for (Member member : members) {
            // Only users with team memberships have identities
            if (member.identityDBID.get() > 0) {
                SwimmerIdentity swimmerIdentity = new SwimmerIdentity();
                // If the perform the query (to get the swimmer id) go ahead and grab it
                if (pom.findAny(swimmerIdentity, SwimmerIdentity.DBID, member.identityDBID.get()))
                    swimmerIDs.add(swimmerIdentity.id.get());
            }
        }

        // Passed to both subset criteria below, so the entry's own swimmer and relay legs are
        // matched against the same ids.
        long[] memberIDs = swimmerIDs.toArray();
        final TouchpadEventSwimmerName name = Expression.swimmerName(DB.touchpad_entry);

        entriesBySwimmer.setColumns(
                DB.touchpad_event.id, DB.touchpad_event.getEventSubComposite("eventSub"), DB.touchpad_event.stroke, DB.touchpad_event.distance,
                DB.touchpad_entry.swimmer, name, DB.touchpad_entry.id,
                DB.touchpad_entry.heat, DB.touchpad_entry.lane, DB.touchpad_entry.seedTime.alias("entryTime")
        );

        // The inner join keeps only entries that have an event. The left join on relay swimmers
        // keeps individual entries that have no relay rows, so the OR condition below can match a
        // swimmer either as the entry's own swimmer or as a relay leg.
        entriesBySwimmer.setJoinColumns(DB.touchpad_entry.event.reverseInnerJoin(), DB.touchpad_relay_swimmer.entry.reverseLeftJoin());

        entriesBySwimmer.setCondition(
                DB.touchpad_event.meet.equalCriteria(meet.id.get()),
                MatchCriteria.OR(DB.touchpad_entry.swimmer.subsetCriteria(memberIDs), DB.touchpad_relay_swimmer.swimmer.subsetCriteria(memberIDs)));

        final ManagedResultSet<ObjectArrayResultRow> entries = pom.getManagedResult(entriesBySwimmer);
        // Same ordering as the gender search: swimmer name as a string first, then eventSub with
        // compareSub on ties.
        entries.sort(new Comparator<Object[]>() {
            public int compare(Object[] r1, Object[] r2) {
                return ((r1[0].equals(r2[0])) ?
                        AlphanumericComparator.compareSub(r1[1].toString(), r2[1].toString()) :
                        r1[0].toString().compareTo(r2[0].toString()));
            }
        }, name, DB.touchpad_event.getEventSubComposite("eventSub"));
        return entries;
    }
}
