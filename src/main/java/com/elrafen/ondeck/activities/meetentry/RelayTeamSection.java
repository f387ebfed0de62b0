/*
 * Holds one relay team's legs as a list of Member slots, where null marks an empty leg. A team is
 * either loaded from a stored EventEntry or started empty under a given team name. Each member's
 * cached best time comes from the shared bestTimesMap, keyed per leg by swimmer, quarter distance,
 * leg stroke and course. The editing calls set changed, which makes getEntryTime sum those cached
 * times instead of using the stored entry time.
 */
package com.elrafen.ondeck.activities.meetentry;

import com.elrafen.constants.Course;
import com.elrafen.constants.Stroke;
import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.Event;
import com.elrafen.ondeck.db.entities.EventEntry;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.RelayTeamMember;

import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A named relay team: an ordered list of member slots (normally four legs),
 * any of which may be empty.
 */
public class RelayTeamSection {
    private int entryTime;
    private final LinkedList<Member> members;
    String teamName;
    private boolean justAdded;
    private boolean changed;
    final EventEntry entry;
    private final TObjectIntHashMap<SplashKey> bestTimesMap;
    final Event event;

    public RelayTeamSection(POM pom, EventEntry entry, TObjectIntHashMap<SplashKey> bestTimesMap) {
        super();
        this.members = new LinkedList<Member>();
        this.teamName = "A";
        this.justAdded = false;
        this.changed = false;
        this.entry = entry;
        this.bestTimesMap = bestTimesMap;

        this.event = entry.event.get(pom);

        Stroke stroke = event.stroke.get();
        Course course = event.course.get();
        int distance = event.distance.get();
        this.teamName = entry.relayTeamName.get();

        ArrayList<RelayTeamMember> tm = entry.relayTeamMembers.get(pom);
        // Pads the list to four empty slots so a team with fewer stored members still shows four
        // legs. Ordinals are 1-based, so ordinal 3 fills slot 2 and ordinal 5 extends the list to
        // five slots.
        ensureSize(4);
        for(RelayTeamMember rtm : tm) {
            int idx = rtm.ordinal.get() - 1;
            Member m = rtm.swimmer.get(pom);
            // Each leg swims a quarter of the event distance (400 gives 100), in the stroke that
            // strokeForRelayLeg picks for this slot.
            SplashKey k = new SplashKey((int)m.dbid.get(), distance / 4, stroke.strokeForRelayLeg(idx, false), course);
            m.setCachedTime(bestTimesMap.get(k));
            ensureSize(idx + 1);
            members.set(idx, m);
        }
    }

    public RelayTeamSection(String nextTeamName, Event event, TObjectIntHashMap<SplashKey> bestTimesMap) {
        super();
        this.members = new LinkedList<Member>();
        this.justAdded = false;
        this.changed = false;
        this.teamName = nextTeamName;
        this.bestTimesMap = bestTimesMap;
        this.event = event;
        this.entry = null;
        ensureSize(4);
    }

    /**
     * Example: cached times 3000, 3100, 2900 and 3050 sum to 12050. If any of the first four slots
     * is empty or holds a time below 1, the sum resets to 0 and the value given to setEntryTime is
     * returned instead.
     */
    public int getEntryTime() {
        int tm;
        if(shouldUseSystemEntryTime())
            tm = entry.entryTime.get();
        else {
            int sum = 0;
            for(int i = 0; i < 4; ++i) {
                Member m = i < members.size() ? members.get(i) : null;
                if(m == null || m.getCachedTime() < 1) {
                    sum = 0;
                    break;
                } else
                    sum += m.getCachedTime();
            }

            if(sum == 0) sum = entryTime;
            tm = sum;
        }

        return tm;
    }

    public EventEntry getEntry() {
        return entry;
    }

    /**
     * The stored time is used only for a team loaded from an entry, when that time is positive and
     * the team has not been edited since.
     */
    private boolean shouldUseSystemEntryTime() {
        return entry != null && entry.entryTime.get() >= 1 && !changed;
    }

    public String getTeamName() {
        return teamName;
    }

    public int size() {
        return members.size();
    }

    public boolean isEmpty() {
        int sz = members.size();
        for(int i = 0; i < sz; ++i)
            if(members.get(i) != null) return false;

        return true;
    }

    public void setJustAdded(boolean value) {
        justAdded = value;
    }

    public boolean isJustAdded() {
        return justAdded;
    }

    /**
     * Fills an empty slot in place; otherwise inserts before the occupant, pushing later legs one
     * slot right. Both paths return true, and condense always runs afterwards.
     */
    public boolean insert(int destIdx, Member member) {
        try {
            changed = true;
            ensureSize(destIdx+1);
            if (members.get(destIdx) == null) {
                members.set(destIdx, member);
                return true;
            } else {
                members.add(destIdx, member);
            }
        } finally {
            condense();
        }

        return true;
    }

    private void ensureSize(int i) {
        while(members.size() < i) {
            members.addLast(null);
        }
    }

    /**
     * Both indices must be below the current size. An empty destination is filled by a swap;
     * otherwise the member is removed and reinserted at destIdx, shifting the members between them
     * one slot toward srcIdx. No condense follows.
     */
    public void move(int srcIdx, int destIdx) {
        if(srcIdx == destIdx) return;
        changed = true;
        if(members.get(destIdx) == null)
            swap(destIdx, srcIdx); //just fill the hole
        else {
            if(srcIdx < destIdx) { //move left
                lshift(srcIdx, destIdx);
            } else if(srcIdx > destIdx) {
                rshift(destIdx, srcIdx);
            }
        }
    }

    private void rshift(int start, int end) {
        Member m = members.remove(end);
        members.add(start, m);
    }

    private void lshift(int start, int end) {
        Member first = members.remove(start);
        members.add(end, first);
    }

    public Member get(int memberIdx) {
        return members.get(memberIdx);
    }

    /**
     * Clearing a slot condenses, but at exactly four slots condense keeps the hole in place.
     */
    public void put(int idx, Member m) {
        changed = true;
        ensureSize(idx+1);

        members.set(idx, m);
        if (m == null) condense();
    }

    public void swap(int indexA, int indexB){
        changed = true;
        Member tmp = members.get(indexA);
        members.set(indexA, members.get(indexB));
        members.set(indexB, tmp);
    }


    /**
     * Sets changed even when nothing is removed. When the size is not four, it drops every null
     * after slot 0, then a leading null if more than four slots remain. For example,
     * [null,A,B,C,D] first keeps its head and then loses it, giving [A,B,C,D]. The result may have
     * fewer than four slots.
     */
    public void condense() {
        changed = true;
        if (members.size() != 4) {
            Iterator<Member> i;
            int it;

            for (i = members.iterator(), it = 0; i.hasNext(); it++) {
                if (i.next() == null && it > 0) i.remove();
            }

            if(members.size() > 4 && members.getFirst() == null)
                members.removeFirst();
        }
    }

    /**
     * Because insert returns true on both paths, the source slot is always cleared through put,
     * which may condense the source team.
     */
    public boolean moveMemberFromTeam(RelayTeamSection srcTeam, int srcIdx, int destIdx) {
        if(insert(destIdx, srcTeam.get(srcIdx))) {
            srcTeam.put(srcIdx, null);
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for(int i = 0; i < members.size(); ++i)
            s.append(String.format("%d: %s\n", i, members.get(i) == null ? "null" : Long.toString(members.get(i).id.get())));
        return s.toString();
    }

    public TLongArrayList getMemberIDs() {
        TLongArrayList rv = new TLongArrayList(5);
        for(Member m : members) if(m != null) rv.add(m.id.get());
        return rv;
    }

    public boolean isCalculatedEntryTime() {
        return !shouldUseSystemEntryTime();
    }

    /**
     * The counter includes empty slots, so leg index i - 1 matches the slot position, and only the
     * first four slots are refreshed.
     */
    public void updateEntryTimes(POM pom) {
        Iterator<Member> mi = members.iterator();
        Stroke s = event.stroke.get();
        int distance = event.distance.get() / 4;
        Course c = event.course.get();
        int i = 0;
        while(mi.hasNext() && i < 4) {
            Member m = mi.next();
            ++i;
            if(m != null) {
                SplashKey k = new SplashKey((int)m.dbid.get(), distance, s.strokeForRelayLeg(i - 1, false), c);
                int bt = bestTimesMap.get(k);
                m.setCachedTime(bt);
            }
        }
    }

    public void setEntryTime(Integer value) {
	entryTime = value;
    }
}
