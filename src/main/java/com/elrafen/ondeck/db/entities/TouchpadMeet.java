/*
 * Maps a touchpad meet to a row of the touchpad_meet table and exposes it to shared meet code as
 * an IMeet. It links to a Meet entry and a host TouchpadTeam through foreign keys, and owns
 * swimmer, event, check-in and check-in-official rows that are deleted along with it. Check-in
 * logic scans the meet's check-ins for one whose deadline is still in the future. Permission
 * checks treat a superuser of the host team as a check-in admin; any other account must have a
 * non-deleted official row for this meet.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.annotations.Index;
import com.elrafen.db.annotations.Indexes;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.properties.DateProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.properties.TrimmedStringProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.DateColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.PhoneColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.ondeck.abstractmeet.IMeet;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Indexes both foreign-key columns, which are the ones looked up by related meet and host team.
 */
@Indexes({
        @Index(columnNames = {"meetEntryMeet"}),
        @Index(columnNames = {"hostTeam"})
})
public class TouchpadMeet extends ManagedRemoteObject<TouchpadMeet> implements IMeet {
    public static final String TABLE_NAME = "touchpad_meet";
    public static final StringColumnSpec<TouchpadMeet> ADDRESS = new StringColumnSpec<TouchpadMeet>("address");
    public static final StringColumnSpec<TouchpadMeet> CITY = new StringColumnSpec<TouchpadMeet>("city");
    public static final DateColumnSpec<TouchpadMeet> END_DATE = new DateColumnSpec<TouchpadMeet>("endDate");
    public static final StringColumnSpec<TouchpadMeet> NAME = new StringColumnSpec<TouchpadMeet>("name");
    public static final PhoneColumnSpec<TouchpadMeet> PHONE = new PhoneColumnSpec<TouchpadMeet>("phone");
    public static final StringColumnSpec<TouchpadMeet> POOL_NAME = new StringColumnSpec<TouchpadMeet>("poolName");
    public static final DateColumnSpec<TouchpadMeet> START_DATE = new DateColumnSpec<TouchpadMeet>("startDate");
    public static final StringColumnSpec<TouchpadMeet> STATE = new StringColumnSpec<TouchpadMeet>("state");
    public static final FKColumnSpec<TouchpadMeet, Meet> MEET_ENTRY_MEET = new FKColumnSpec<TouchpadMeet, Meet>("meetEntryMeet", TouchpadMeet.class, Meet.class);
    public static final FKColumnSpec<TouchpadMeet, TouchpadTeam> HOST_TEAM = new FKColumnSpec<TouchpadMeet, TouchpadTeam>("hostTeam", TouchpadMeet.class, TouchpadTeam.class);

    // Holds the inherited base columns followed by this class's ten specs; getProperties returns
    // the matching properties in the same order.
    public static final ArrayList<ColumnSpec<?>> columns =
            initializeColumns(ManagedRemoteObject.columns, END_DATE,
                    NAME, START_DATE, STATE, CITY, ADDRESS, PHONE, POOL_NAME, MEET_ENTRY_MEET,
                    HOST_TEAM);

    public static final String[] columnNames = initializeColumnNames(columns);

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public ArrayList<ColumnSpec<?>> getColumnSpecs() {
        return columns;
    }

    public final DateProperty<TouchpadMeet> endDate = new DateProperty<TouchpadMeet>(this, END_DATE);
    public final StringProperty<TouchpadMeet> state = new StringProperty<TouchpadMeet>(this, STATE);
    public final StringProperty<TouchpadMeet> city = new StringProperty<TouchpadMeet>(this, CITY);
    public final StringProperty<TouchpadMeet> address = new StringProperty<TouchpadMeet>(this, ADDRESS);
    // `name` alone uses TrimmedStringProperty; the other text fields are plain StringProperty.
    public final TrimmedStringProperty<TouchpadMeet> name = new TrimmedStringProperty<TouchpadMeet>(this, NAME);
    public final DateProperty<TouchpadMeet> startDate = new DateProperty<TouchpadMeet>(this, START_DATE);

    public final StringProperty<TouchpadMeet> phone = new StringProperty<TouchpadMeet>(this, PHONE);
    public final StringProperty<TouchpadMeet> poolName = new StringProperty<TouchpadMeet>(this, POOL_NAME);
    public final FKProperty<TouchpadMeet, Meet> meetEntryMeet = new FKProperty<TouchpadMeet, Meet>(this, MEET_ENTRY_MEET);
    public final FKProperty<TouchpadMeet, TouchpadTeam> hostTeam = new FKProperty<TouchpadMeet, TouchpadTeam>(this, HOST_TEAM);
    // These four collections are loaded through each child's MEET key and carry @CascadeDelete;
    // none of them is a column of this table.
    @CascadeDelete
    public final OneToMany<TouchpadMeet, TouchpadMeetTeamSwimmer> teamSwimmers = new OneToMany<TouchpadMeet, TouchpadMeetTeamSwimmer>(this, TouchpadMeetTeamSwimmer.MEET);
    @CascadeDelete
    public final OneToMany<TouchpadMeet, TouchpadEvent> events = new OneToMany<TouchpadMeet, TouchpadEvent>(this, TouchpadEvent.MEET);

    @CascadeDelete
    public final OneToMany<TouchpadMeet, TouchpadCheckin> checkins = new OneToMany<TouchpadMeet, TouchpadCheckin>(this, TouchpadCheckin.MEET);
    @CascadeDelete
    public final OneToMany<TouchpadMeet, TouchpadCheckinOfficial> checkinOfficials = new OneToMany<TouchpadMeet, TouchpadCheckinOfficial>(this, TouchpadCheckinOfficial.MEET);

    public TouchpadMeet() {

    }

    // Sets only dbid and leaves every other field unset.
    public TouchpadMeet(int dbid) {
        this.dbid.set(dbid);
    }

    // Needs the entity manager because both foreign keys are resolved from DB ids through
    // setByDBID.
    public TouchpadMeet(POM em, int id, String name, String address, String city, String state, Date startDate, Date endDate, String phone, String poolName, long meetEntryDBID, long meetHostTeamDBID) {
        this.dbid.set(id);
        this.name.set(name);
        this.address.set(address);
        this.city.set(city);
        this.state.set(state);
        this.startDate.set(startDate);
        this.endDate.set(endDate);
        this.phone.set(phone);
        this.poolName.set(poolName);
        this.meetEntryMeet.setByDBID(em, meetEntryDBID);
        this.hostTeam.setByDBID(em, meetHostTeamDBID);
    }

    @Override
    public TouchpadMeet makeTemplate() {
        return new TouchpadMeet();
    }

    @Override
    public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
        return null;
    }

    @Override
    public ManagedObjectProperty<?>[] getProperties() {
        return joinedProperties(super.getProperties(), endDate, name, startDate, state,
                city, address, phone, poolName, meetEntryMeet, hostTeam);
    }

    @Override
    protected void clearCachedData() {

    }

    public boolean isCheckinInProgress(POM em) {
        // Returns false both when no check-in is open and when more than one is, since
        // checkinInProgress returns null in both cases.
        return checkinInProgress(em) != null;
    }

    public ArrayList<TouchpadMeetTeamSwimmer> getTeamSwimmers(POM em) {
        // Matches on this meet's `id`, not its `dbid`, and returns the link rows for every team.
        return em.getAll(new TouchpadMeetTeamSwimmer(), TouchpadMeetTeamSwimmer.MEET, this.id.get());
    }

    // Returns the single open check-in, or null; for example, with one check-in closed yesterday
    // and one closing tomorrow, count ends at 1 and the one closing tomorrow is returned.
    public TouchpadCheckin checkinInProgress(POM em) {

        ArrayList<TouchpadCheckin> checkins = this.checkins.get(em);

        int count = 0;
        TouchpadCheckin active = null;
        Date now = new Date();
        for (TouchpadCheckin c : checkins) {
            // A check-in counts as open only while its deadline is strictly later than now; a
            // deadline equal to now counts as closed.
            if (c.deadline.after(now)) {
                ++count;
                active = c;
            }
        }

        // more than one open checkin is unexpected: log a stack trace and report none
        if (count > 1)
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        else if (count == 1) {
            return active;
        }

        // Reached when count is 0 or greater than 1.
        return null;
    }

    @Override
    public String getName() {
        return this.name.get();
    }

    @Override
    public Date getStartDate() {
        return this.startDate.get();
    }

    @Override
    public Date getEndDate() {
        return this.endDate.get();
    }

    @Override
    public String getLocalizedStartDate() {
        return this.startDate.asLocalizedDate("");
    }

    // Builds a join that selects swimmer_identity ids, going from touchpad_meet_team_swimmer
    // through its swimmer key and across its team key. Both conditions must hold: the link row's
    // meet equals touchpadMeetID and the team's id equals touchpadTeamID.
    public static ObjectManagedJoin getSubexpressionForSwimmersOnTeam(long touchpadMeetID, long touchpadTeamID) {
        ObjectManagedJoin teamSwimmers = new ObjectManagedJoin();
        teamSwimmers.setColumns(DB.swimmer_identity.id);
        teamSwimmers.setJoinColumns(DB.touchpad_meet_team_swimmer.swimmer.reverseInnerJoin(),
                DB.touchpad_meet_team_swimmer.team);
        teamSwimmers.setCondition(DB.touchpad_meet_team_swimmer.meet.equalCriteria(touchpadMeetID),
                DB.touchpad_team.id.equalCriteria(touchpadTeamID));

        return teamSwimmers;
    }

    // Returns true at once for a check-in admin. Any other user needs at least one matching
    // official row.
    public boolean isCheckinOfficial(POM em, Team loggedInTeam, Account currentUser) {
        boolean result = true;

        if (!canAdminCheckins(em, loggedInTeam, currentUser)) {
            // Requires all three criteria: the official row's account equals the user's dbid, the
            // row is not marked deleted, and its meet equals this meet's id.
            ArrayList<TouchpadCheckinOfficial> allowed = em.getAll(DB.touchpad_checkin_official,
                    new MatchCriteria[]{DB.touchpad_checkin_official.accountDBID.equalCriteria(currentUser.dbid.get()),
                    DB.touchpad_checkin_official.isDeletedCriteria(false),
                    DB.touchpad_checkin_official.meet.equalCriteria(this.id.get())}, null);

            if (allowed.size() > 0) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    // Requires both conditions: the logged-in team must be this meet's host, and the current user
    // must be a Superuser.
    public boolean canAdminCheckins(POM entityManager, Team loggedInTeam, Account currentUser) {
        TouchpadTeam thisTeam = new TouchpadTeam();
        // Loads into the blank template the touchpad team whose DBID equals the logged-in team's
        // dbid.
        entityManager.findAny(thisTeam, TouchpadTeam.DBID, loggedInTeam.dbid.get());
        // Compares the loaded team's `id` with the host key held in hostTeam.
        return (thisTeam.id.get() == hostTeam.get() && (currentUser.adminType.get() == AdminType.Superuser));
    }

    @Override
    public long getId() {
        return this.id.get();
    }

    @Override
    public boolean isTouchpad() {
        // Returns true for every touchpad meet.
        return true;
    }

}
