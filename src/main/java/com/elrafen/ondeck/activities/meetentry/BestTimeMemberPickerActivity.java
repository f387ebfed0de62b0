/*
 * Lets the user pick swimmers for an event entry while showing each candidate's team best time for
 * the event's stroke and distance, using per-leg values for relays. Building the name query first
 * downloads those times into splashMap, keyed by ID card. The row touch-up, both sort comparators
 * and the returned members all read from that map. Both queries hold members to active status,
 * event gender, a visible roster, the event's age window and an exclusion list. Chosen IDs collect
 * in selectedMembers: a single-selection picker finishes on the first pick, otherwise the save
 * button returns them all in display order.
 */
package com.elrafen.ondeck.activities.meetentry;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrafen.constants.Gender;
import com.elrafen.constants.Stroke;
import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.activities.pickers.MemberPickerActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.AccountStatusMobile;
import com.elrafen.ondeck.db.entities.Event;
import com.elrafen.ondeck.db.entities.EventEntry;
import com.elrafen.ondeck.db.entities.Meet;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.Roster;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.db.iterators.StaticSetIterator;
import com.elrafen.ondeck.rest.JSONObjectRequest;
import com.elrafen.ondeck.rest.Splash;
import com.elrafen.ondeck.util.DateUtil;
import com.elrafen.ondeck.util.StringUtil;
import com.elrafen.ondeck.widget.TUCheckBox;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetTreeAdapter;
import com.elrafen.ondeckparent.ConnectionProfile;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;
import com.elrafen.util.Function1;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BestTimeMemberPickerActivity extends MemberPickerActivity {
    private static final Logger log = Logger.getLogger("BestTimeMemberPickerActivity");

    /**
     * IDs of the chosen members; each tap toggles one, and the set is read in display order when
     * results are returned.
     */
    private TLongSet selectedMembers = new TLongHashSet();
    /**
     * Starts false, so the first queries keep swimmers within the event's upper birth-date bound
     * until the swim-ups box is checked.
     */
    private boolean allowSwimups = false;
    private boolean singleSelection = false;
    private POM pom;
    private Event event;
    private int relayLeg;
    private boolean allowRelayLeadLeg;
    private TLongArrayList memberIDsToExclude;
    private boolean enableSwimupControls;
    private Meet meet;
    Handler handler;
    private ResultComparator resultComparator = new ResultComparator();
    private ResultComparatorRoster rosterComparator = new ResultComparatorRoster();
    /**
     * Distance and stroke used for the best-time lookup; for relays they describe one leg rather
     * than the whole event.
     */
    private int distance;
    private Stroke stroke;


    /**
     * Best times keyed by member ID card and replaced on each loadTimes call; a missing key means
     * no time is known for that swimmer.
     */
    private HashMap<String, Splash> splashMap;

    public BestTimeMemberPickerActivity(POM pom,
                                        OnDeckTabActivity parent,
                                        ViewGroup parentView,
                                        Event event,
                                        int relayLeg,
                                        TLongArrayList membersToExclude,
                                        boolean allowRelayLeadLeg,
                                        boolean isEnableStrokeSelections,
                                        boolean singleOnly) {
        super(pom, parent, parentView
               , R.layout.collapsed_section_header
               , R.layout.best_time_picker_row
               , R.layout.best_time_picker_roster_section
               , R.layout.best_time_picker_row
               , R.layout.best_time_options_swimmer_list
               );
        this.pom = pom;
        this.event = event;
        this.relayLeg = relayLeg;
        this.allowRelayLeadLeg = allowRelayLeadLeg;
        this.memberIDsToExclude = membersToExclude;
        this.enableSwimupControls = isEnableStrokeSelections;
        this.singleSelection = singleOnly;

        this.meet = this.event.meet.get(pom);

        // Handler() binds to the constructing thread's looper, so the error dialog posted later is
        // built on that thread.
        handler = new Handler();

        // A relay's distance is split evenly over four legs, so a 200 relay looks up 50-length
        // times in the stroke for this leg.
        if (event.isRelay.get()) {
            this.distance = this.event.getDistance() / 4;
            this.stroke = this.event.getStroke().strokeForRelayLeg(relayLeg,false);
        }
        else {
            this.distance = this.event.getDistance();
            this.stroke = this.event.getStroke();
        }
    }


    @Override
    public void populateView(View myView) {
        super.populateView(myView);

        // The swim-ups group is hidden when stroke selections are disabled, which leaves
        // allowSwimups at its false default.
        if (!this.enableSwimupControls) {
            RelativeLayout strokeLayout = (RelativeLayout)this.findViewById(R.id.swimups_group);
            strokeLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Fetches best times before building the join, so the map is filled by the time rows are drawn
     * and sorted.
     */
    @Override
    protected ObjectManagedJoin getNameJoin() {
        loadTimes();
        long[] memberIDs = getMemberIDs(pom, event, this.memberIDsToExclude);

        Member member = new Member();
        Roster roster = new Roster();

        Meet meet = this.event.meet.get(pom);
        // oldestBirthDate and youngestBirthDate bound the birth dates allowed for the event, taking
        // ages as of the meet's age-up date.
        Date oldestBirthDate = this.event.oldestBDate(meet.ageUpDate.get());
        Date youngestBirthDate = this.event.youngestBDate(meet.ageUpDate.get());

        MatchCriteria match_gender = getGenderCriteria(event);

        ObjectManagedJoin rosterJoin = new ObjectManagedJoin();
        StringProperty<?> lname = member.lastName.firstLetterUpperCase();
        // Ages are computed as of the meet's age-up date, the same date the birth-date bounds use.
        rosterJoin.setColumns(member.id, member.firstName, member.lastName, lname, member.IDCard,
                member.dob.ageAsOf(DateUtil.toSQLite(meet.ageUpDate.get())),
                member.photo);

        rosterJoin.setJoinColumns(member.roster);
        rosterJoin.setCondition(member.status.equalCriteria(AccountStatusMobile.ACTIVE),
                match_gender,
                member.dob.geCriteria(oldestBirthDate),
                roster.visible.equalCriteria(true));
        // Dropping the upper birth date bound lets younger swimmers swim up into an older age
        // group.
        if (!this.allowSwimups)
            rosterJoin.addConditions(member.dob.leCriteria(youngestBirthDate));
        // An empty ID list adds no exclusion condition, so no member is filtered out by ID.
        if (memberIDs.length > 0)
            rosterJoin.addConditions(member.id.excludedSubsetCriteria(memberIDs));

        return rosterJoin;
    }

    /**
     * Mixed events accept male or female members; any other event matches its own gender only.
     */
    protected MatchCriteria getGenderCriteria(Event event) {
        Member member = new Member();
        Gender eventGender = event.gender.get();
        MatchCriteria match_gender;
        if (eventGender == Gender.Mixed) {
            match_gender = MatchCriteria.OR(
                    member.gender.equalCriteria(Gender.Male),
                    member.gender.equalCriteria(Gender.Female));
        } else
            match_gender = member.gender.equalCriteria(eventGender);
        return match_gender;
    }

    /**
     * A non-null list from the caller is used as given, even when empty; only a null list falls
     * back to the swimmers already entered in this event, so they are not offered twice.
     */
    protected long[] getMemberIDs(POM pom, Event event, TLongArrayList memberIDsToExclude) {
        long[] memberIDs;
        if (memberIDsToExclude != null) {
            memberIDs = new long[memberIDsToExclude.size()];
            int i = 0;
            for (; i < memberIDs.length; i++)
                memberIDs[i] = memberIDsToExclude.get(i);
        }
        else {
            ArrayList<EventEntry> entries = event.entries.get(pom);
            memberIDs = new long[entries.size()];
            for (int i = 0; i < memberIDs.length; i++)
                memberIDs[i] = entries.get(i).indSwimmer.get();
        }
        return memberIDs;
    }


    /**
     * Requests the team's best times for this course, stroke and distance and stores each entry of
     * the JSON response under its key. The flag is checked right after process returns, so a
     * failed request or a response that does not parse shows the error dialog; a partial parse
     * keeps the entries read before the failure.
     */
    public void loadTimes() {
        ConnectionProfile profile = ConnectionProfile.profileFactory.make();
        int teamID = (int) MainMenu.getActiveTeam(this.pom).dbid.get();
        String resting = profile.getUriForTeamBestTimes(teamID, this.event.course.get(), stroke, this.distance);
        splashMap = new HashMap<String, Splash>();
        // One-element array so the anonymous callback can set a flag that the enclosing method
        // reads.
        final boolean[] ok = new boolean[1];
        JSONObjectRequest req = new JSONObjectRequest(resting, new Function1<Object, JSONObject>() {
            @Override
            public Object apply(JSONObject data) {
                try {
                    Iterator<String> keys = data.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        JSONObject splash_data = data.getJSONObject(k);
                        Splash splash = new Splash(splash_data);
                        splashMap.put(k, splash);
                    }
                    ok[0] = true;
                } catch (JSONException e) {
                    log.log(Level.SEVERE, "Failed to load meet info", e);
                }
                return null;
            }
        }, new Function1<Object, Exception>() {
            @Override
            public Object apply(Exception e) {
                log.log(Level.SEVERE, "Failed to get meet list!", e);
                return null;
            }
        });

        req.process();

        if (!ok[0])
            showNetworkError();

    }

    private void showNetworkError() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(R.string.ok, null);
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.times_rest_failure_entries);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Same filters as the name join, with the roster name added as a column for grouping by
     * roster; it does not reload times.
     */
    @Override
    protected ObjectManagedJoin getRosterJoin() {
        Member member = new Member();
        Roster roster = new Roster();
        long[] memberIDs = getMemberIDs(pom, event, this.memberIDsToExclude);

        Meet meet = this.event.meet.get(pom);
        Date oldestBirthDate = this.event.oldestBDate(meet.ageUpDate.get());
        Date youngestBirthDate = this.event.youngestBDate(meet.ageUpDate.get());
        MatchCriteria match_gender = getGenderCriteria(event);

        ObjectManagedJoin rosterJoin = new ObjectManagedJoin();
        rosterJoin.setColumns(member.id, roster.name, member.firstName, member.lastName, member.IDCard,
                member.dob.ageAsOf(DateUtil.toSQLite(meet.ageUpDate.get())),
                member.photo);
        rosterJoin.setJoinColumns(member.roster);
        rosterJoin.setCondition(member.status.equalCriteria(AccountStatusMobile.ACTIVE),
                match_gender,
                member.dob.geCriteria(oldestBirthDate),
                roster.visible.equalCriteria(true));
        if (!this.allowSwimups)
            rosterJoin.addConditions(member.dob.leCriteria(youngestBirthDate));

        if (memberIDs.length > 0)
            rosterJoin.addConditions(member.id.excludedSubsetCriteria(memberIDs));

        return rosterJoin;
    }

    @Override
    protected void postQuerySort(ManagedResultSet<ObjectArrayResultRow> nameResults, ManagedResultSet<ObjectArrayResultRow> rosterResults) {
        Member member = new Member();
        Roster roster = new Roster();

        // Each comparator reads its row array by position, so the column order given here must
        // match its indices: ID card, last name, first name, with roster name first for the roster
        // sort.
        nameResults.sort(this.resultComparator, member.IDCard, member.lastName, member.firstName);
        rosterResults.sort(this.rosterComparator, roster.name, member.IDCard, member.lastName, member.firstName);
    }

    /**
     * The time label is reset to NT before any lookup so a reused row never keeps a previous
     * member's time; it is replaced only when the map has a time for this member's ID card.
     */
    @Override
    protected void touchUpRow(int groupPosition, int childPosition, View row, boolean isAllMode) {
        ManagedResultSetTreeAdapter<ObjectArrayResultRow> adapter = this.getCurrentAdapter();

        long memid = adapter.getChildId(groupPosition, childPosition);

        CheckBox cb = (CheckBox)row.findViewById(R.id.selected);
        TextView timeView = (TextView)row.findViewById(R.id.time);
        timeView.setText("NT");	// must assume no time

        try{
            ObjectArrayResultRow arow = (ObjectArrayResultRow) adapter.getChild(groupPosition, childPosition);
            int idxCol = arow.getColumnIndex(DB.member.IDCard);
            String IDCard = arow.getObject(idxCol).toString();	// could be string or something else
            Splash splash = this.splashMap.get(IDCard);
            if (splash != null) {
                // Times are held in hundredths of a second, so 6543 becomes 65.43 seconds before
                // formatting.
                String note = StringUtil.stringWithTimeInterval(splash.time/100.0, false);
                timeView.setText(note);
            }
        }
        catch (Exception ex) {
            log.log(Level.SEVERE, "Cannot format time onto row", ex);
        }

        // Single-selection pickers hide the checkbox because the first tap finishes the picker.
        if (this.singleSelection)
            cb.setVisibility(View.GONE);
        else {
            boolean in_set = this.selectedMembers.contains(memid);
            cb.setChecked(in_set);
        }
        return;
    }


    /**
     * Tapping toggles the member in the set and mirrors that on the checkbox; the save button is
     * shown only while at least one member is chosen.
     */
    @Override
    protected void memberSelected(View row, int position, long id, ManagedResultSetTreeAdapter<ObjectArrayResultRow> adapter) {
        if (this.selectedMembers.contains(id))
            this.selectedMembers.remove(id);
        else
            this.selectedMembers.add(id);


        CheckBox cb = (CheckBox)row.findViewById(R.id.selected);
        cb.setChecked(this.selectedMembers.contains(id));

        boolean isLoaded = this.selectedMembers.size() > 0;
        MainMenu.showExtraNav(isLoaded);

        // In single-selection mode the first pick returns at once, with that member's best time
        // attached.
        if (this.singleSelection && this.selectedMembers.size() > 0) {
            CircularIterator<Member> iterator = getResultIterator();
            Member member = iterator.current();
            setCachedTimeForMember(member);
            this.finishWithResult(iterator);
        }
    }


    /**
     * Copies the member's best time from the map onto the member; members with no ID card or no
     * known time are left unchanged.
     */
    private void setCachedTimeForMember(Member member) {
        if (member == null)	return;
        String idcard = member.IDCard.get();
        if (idcard == null || idcard.length() == 0)	return;
        Splash splash = this.splashMap.get(idcard);
        if (splash != null)
            member.setCachedTime(splash.time);
    }


    /**
     * Walks the adapter's rows in their current sort order and keeps those whose ID is selected,
     * so results follow display order rather than tap order. Each match is loaded as a fresh
     * Member from the database with its best time attached.
     */
    private CircularIterator<Member> getResultIterator() {
        ArrayList<Member> out = new ArrayList<Member>();
        ManagedResultSetTreeAdapter<ObjectArrayResultRow> adapter =  getCurrentAdapter();
        ManagedResultSet<ObjectArrayResultRow> rows = adapter.getResults();
        Member member = new Member();
        for (int idx = 0; idx < rows.getCount(); idx++) {
            long id = rows.get(idx, member.id);
            TLongIterator iter = this.selectedMembers.iterator();
            while (iter.hasNext()) {
                long memid = iter.next();
                if (id != memid) continue;
                this.pom.findAny(member, Member.ID, memid);
                setCachedTimeForMember(member);
                out.add(member);
                member = new Member();    // whatever was created is used and cannot be reused.
                break;
            }
        }
        return new StaticSetIterator<Member>(out);
    }

    /**
     * Returns the best time in hundredths, or -1 when the ID card is null or has no time; the
     * comparators read -1 as no time.
     */
    private int time(String IDCard) {
        int rv = -1;
        if (IDCard != null) {
            Splash s = this.splashMap.get(IDCard);
            if (s != null)
                rv = s.time;
        }
        return rv;
    }

    /**
     * Orders by roster name, then timed swimmers before untimed ones, faster first, then by last
     * and first name. For example, in one roster times 3012 and 2950 give 62, so the 2950 swimmer
     * sorts first.
     */
    private class ResultComparatorRoster implements Comparator<Object[]> {
        @Override
        public int compare(Object[] L, Object[] R) {
            // primary ordering based on roster, then secondary is time or alphabet

            String rosterL = L[0].toString();
            String IDCardL = L[1].toString();
            String lastNameL = L[2].toString();
            String firstNameL = L[3].toString();

            String rosterR = R[0].toString();
            String IDCardR = R[1].toString();
            String lastNameR = R[2].toString();
            String firstNameR = R[3].toString();

            int tma = time(IDCardL);
            int tmb = time(IDCardR);

            int rv = rosterL.compareTo(rosterR);

            if (rv == 0) {
                if (tma == -1 && tmb != -1)
                    rv = +1;
                else if (tma != -1 && tmb == -1)
                    rv = -1;
                else if (tma != -1 && tmb != -1)
                    rv = tma - tmb;
                else {
                    rv = lastNameL.compareTo(lastNameR);
                    rv = rv != 0 ? rv : firstNameL.compareTo(firstNameR);
                }
            }
            return rv;
        }

    }

    /**
     * Orders timed swimmers before untimed ones and faster before slower; two untimed swimmers
     * fall back to last name, then first name, compared case-sensitively.
     */
    private class ResultComparator implements Comparator<Object[]> {
        @Override
        public int compare(Object[] L, Object[] R) {
            int rv = 1;

            String IDCardL = L[0].toString();
            String lastNameL = L[1].toString();
            String firstNameL = L[2].toString();

            String IDCardR = R[0].toString();
            String lastNameR = R[1].toString();
            String firstNameR = R[2].toString();

            int tma = time(IDCardL);
            int tmb = time(IDCardR);

            if (tma == -1 && tmb != -1)
                rv = +1;
            else if (tma != -1 && tmb == -1)
                rv = -1;
            else if (tma != -1 && tmb != -1)
                rv = tma - tmb;
            else {
                rv = lastNameL.compareTo(lastNameR);
                rv = rv == 0 ? firstNameL.compareTo(firstNameR) : rv;
            }
            return rv;
        }
    }


    // ----------------------------
    // Handling the swimups
    // ----------------------------


    public void onSwimups(View v) {
        TUCheckBox cb = (TUCheckBox)v;
        // allowSwimups is read only when the joins are built, so the member list is reloaded for
        // the new setting to take effect.
        this.allowSwimups = cb.isChecked();
        this.loadMembers();
    }

    /**
     * Save returns every selected member in display order.
     */
    @Override
    public void onExtraNavPressed() {
        CircularIterator<Member> iterator = getResultIterator();
        this.finishWithResult(iterator);
    }

    @Override
    public int getNavButtonTitleResource() { return R.string.save; }
}
