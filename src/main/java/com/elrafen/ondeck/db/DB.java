/*
 * Central holder of the schema version numbers, the path of the SQL template, one shared instance
 * of each entity type, and factory methods that list entity types. The static instances are built
 * once when the class loads and shared by every caller. getEntities and getSendOnceEntities
 * instead build new instances on each call, so callers can change the returned objects without
 * touching the shared ones. The class only holds statics and cannot be instantiated.
 */
package com.elrafen.ondeck.db;

import com.elrafen.db.ManagedObject;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.BestTime;
import com.elrafen.ondeck.db.entities.BillingGroup;
import com.elrafen.ondeck.db.entities.CannedMessage;
import com.elrafen.ondeck.db.entities.ChargeCategory;
import com.elrafen.ondeck.db.entities.Event;
import com.elrafen.ondeck.db.entities.EventEntry;
import com.elrafen.ondeck.db.entities.InvoiceItem;
import com.elrafen.ondeck.db.entities.Job;
import com.elrafen.ondeck.db.entities.JobSignup;
import com.elrafen.ondeck.db.entities.JobTimePeriod;
import com.elrafen.ondeck.db.entities.Location;
import com.elrafen.ondeck.db.entities.MediaFile;
import com.elrafen.ondeck.db.entities.Meet;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.News;
import com.elrafen.ondeck.db.entities.Occasion;
import com.elrafen.ondeck.db.entities.PaymentItem;
import com.elrafen.ondeck.db.entities.Picture;
import com.elrafen.ondeck.db.entities.RelayTeamMember;
import com.elrafen.ondeck.db.entities.ResyncRequest;
import com.elrafen.ondeck.db.entities.Roster;
import com.elrafen.ondeck.db.entities.SMSCarrier;
import com.elrafen.ondeck.db.entities.SubBillingGroup;
import com.elrafen.ondeck.db.entities.SwimmerIdentity;
import com.elrafen.ondeck.db.entities.Tally;
import com.elrafen.ondeck.db.entities.Team;
import com.elrafen.ondeck.db.entities.TouchpadCheckin;
import com.elrafen.ondeck.db.entities.TouchpadCheckinOfficial;
import com.elrafen.ondeck.db.entities.TouchpadCheckinPresent;
import com.elrafen.ondeck.db.entities.TouchpadEntry;
import com.elrafen.ondeck.db.entities.TouchpadEvent;
import com.elrafen.ondeck.db.entities.TouchpadMeet;
import com.elrafen.ondeck.db.entities.TouchpadMeetTeamSwimmer;
import com.elrafen.ondeck.db.entities.TouchpadRelaySwimmer;
import com.elrafen.ondeck.db.entities.TouchpadResult;
import com.elrafen.ondeck.db.entities.TouchpadTeam;
import com.elrafen.ondeck.db.entities.UnofficialResult;
import com.elrafen.ondeck.db.entities.Workout;
import com.elrafen.ondeck.db.prefs.User;

public final class DB {
    /**
     * The current schema version; the template file name also carries 20, so changing one means
     * changing TEMPLATE and supplying a matching file.
     */
    public static final int VERSION = 20;
    /**
     * These named version marks (14 to 19) all lie below VERSION; as compile-time constants they
     * are inlined into any code that reads them, so a change needs that code rebuilt.
     */
    public static final int LIVE_MEET_RESULTS_VERSION = 17;
    public static final int LIVE_TIME_STANDARDS_VERSION = 18;
    /**
     * This number sits apart from the schema version sequence and can change without VERSION
     * changing.
     */
    public static final int PREFS_VERSION = 7;
    public static final int SIDEBAND_MEDIA_VERSION = 14;
    public static final int STROKE_STANDARDIZED_VERSION = 19;

    /**
     * Path of the schema template for VERSION, written with a leading slash.
     */
    public static final String TEMPLATE = "/template-v20.sql";

    /**
     * One shared instance per entity type. Some use the no-argument constructor and others pass a
     * null POM and false; Account's no-argument constructor does the same, as its code shows.
     * Because these are static finals seen by all code, any property changed on one is visible to
     * every user.
     */
    public static final Account account = new Account();
    public static final BestTime bestTime = new BestTime();
    public static final BillingGroup billinggroup = new BillingGroup();
    public static final CannedMessage canned_message = new CannedMessage();
    public static final ChargeCategory charge_category = new ChargeCategory();
    public static final Event event = new Event();
    public static final EventEntry event_entry = new EventEntry(null, false);
    public static final InvoiceItem invoice_item = new InvoiceItem(null, false);
    public static final Job job = new Job(null, false);
    public static final JobSignup jobsignup = new JobSignup(null, false);
    public static final JobTimePeriod jobtimeperiod = new JobTimePeriod(null, false);
    public static final Location location = new Location();
    public static final MediaFile mediafile = new MediaFile();
    public static final Meet meet = new Meet();
    public static final Member member = new Member();
    public static final News news = new News(null, false);
    public static final Occasion occasion = new Occasion();
    public static final PaymentItem payment_item = new PaymentItem(null, false);
    /**
     * Picture has a shared instance here but is not listed by getEntities; declaring a field in
     * this block does not add a type to that list.
     */
    public static final Picture picture = new Picture(null, false);
    public static final RelayTeamMember relay_team_member = new RelayTeamMember();
    public static final ResyncRequest resyncRequest = new ResyncRequest();
    public static final Roster roster = new Roster();
    public static final SMSCarrier smscarrier = new SMSCarrier();
    public static final SubBillingGroup subbillinggroup = new SubBillingGroup();
    public static final SwimmerIdentity swimmer_identity = new SwimmerIdentity();
    public static final Tally tally = new Tally();
    public static final Team team = new Team(0);
    public static final TouchpadCheckin touchpad_checkin = new TouchpadCheckin(null, false);
    public static final TouchpadCheckinOfficial touchpad_checkin_official = new TouchpadCheckinOfficial(null, false);
    public static final TouchpadCheckinPresent touchpad_checkin_present = new TouchpadCheckinPresent(null, false);
    public static final TouchpadEntry touchpad_entry = new TouchpadEntry();
    public static final TouchpadEvent touchpad_event = new TouchpadEvent();
    public static final TouchpadMeet touchpad_meet = new TouchpadMeet();
    public static final TouchpadMeetTeamSwimmer touchpad_meet_team_swimmer = new TouchpadMeetTeamSwimmer();
    public static final TouchpadRelaySwimmer touchpad_relay_swimmer = new TouchpadRelaySwimmer();
    public static final TouchpadResult touchpad_result = new TouchpadResult();
    public static final TouchpadTeam touchpad_team = new TouchpadTeam();
    public static final UnofficialResult unofficialresult = new UnofficialResult(null, false);
    public static final Workout workout = new Workout();

    /**
     * A preference object rather than a table entity, and it appears in neither list below.
     */
    public static final User prefs_user = new User();

    /**
     * Private so the class is used only through its static members.
     */
    private DB(){}

    /**
     * Builds 38 new entity instances in a fixed order, starting with Team and ending with
     * PaymentItem. A new entity type must be added here by hand to appear in this list. A few
     * types, such as Member and Workout, use the two-argument constructor here even though their
     * shared field above uses the no-argument one.
     */
    public static ManagedObject<?>[] getEntities() {
        return new ManagedObject<?>[] {
                new Team(0),
                new Roster(),
                new Location(),
                new BillingGroup(),
                new SubBillingGroup(),
                new Account(),
                new Member(null, false),
                new SMSCarrier(),
                new Workout(null, false),
                new Tally(null, false),
                new MediaFile(null, false),
                new Meet(),
                new Event(),
                new EventEntry(null, false),
                new UnofficialResult(null, false),
                new RelayTeamMember(),
                new News(null, false),
                new Occasion(),
                new Job(null, false),
                new JobSignup(null, false),
                new JobTimePeriod(null, false),
                new BestTime(),
                new ResyncRequest(),
                new CannedMessage(),
                new TouchpadMeet(),
                new TouchpadMeetTeamSwimmer(),
                new TouchpadTeam(),
                new SwimmerIdentity(),
                new TouchpadEvent(),
                new TouchpadEntry(),
                new TouchpadRelaySwimmer(),
                new TouchpadResult(),
                new TouchpadCheckin(null, false),
                new TouchpadCheckinOfficial(null, false),
                new TouchpadCheckinPresent(null, false),
                new ChargeCategory(),
                new InvoiceItem(null, false),
                new PaymentItem(null, false)
        };
    }

    /**
     * Returns new instances of just InvoiceItem and PaymentItem. Both types are also the last two
     * entries of getEntities, so code walking both lists meets them twice.
     */
    public static ManagedObject<?>[] getSendOnceEntities() {
        return new ManagedObject<?>[]{
                new InvoiceItem(null, false),
                new PaymentItem(null, false)
        };
    }
}
