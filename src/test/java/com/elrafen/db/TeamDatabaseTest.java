/*
 * Robolectric tests of the team database through POM: saving and reloading an account with its
 * members, tracking local edits into the upload stream, and negative ids for new rows. Each test
 * opens its own POM before it runs and closes it afterwards.
 */
package com.elrafen.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrafen.android.compatibility.BackwardsCompatibilityTool;
import com.elrafen.db.android.EntityManagerFactory;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.AdminType;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.Tally;
import com.elrafen.ondeck.db.entities.Team;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TeamDatabaseTest {
    private POM pom;

    @Before
    public void openTeamDatabase() {
        // As LoginActivity does before any write.
        BackwardsCompatibilityTool.init();
        // Uses the same name that upload() sets as the team alias.
        pom = new EntityManagerFactory(RuntimeEnvironment.getApplication(), "exsc").getPOM();
    }

    @After
    public void closeTeamDatabase() {
        // The open helper is shared by file name, so each test closes its own.
        pom.close();
    }

    /** A row as the sync parser stores it: filled, marked clean, saved. */
    private Account serverAccount(int dbid) {
        Account a = new Account(dbid);
        a.firstName.set("Pat");
        a.lastName.set("Lee");
        a.emergencyContact.set("Robin Lee");
        // Marking the row clean before saving makes it count as unmodified, as a row from the
        // server would. The edit-tracking test depends on this starting state.
        a.markClean();
        assertTrue(pom.save(a));
        return a;
    }

    private Account reload(int dbid) {
        Account a = new Account();
        // findAny fills the fresh object, and the assert checks that a row with that DBID exists.
        assertTrue(pom.findAny(a, Account.DBID, dbid));
        return a;
    }

    private String upload() {
        Team team = new Team(42);
        team.alias.set("exsc");
        team.setSyncParameters(20, "pat", "pw", false, AdminType.NotAnAdmin);
        StringWriter out = new StringWriter();
        // Streams the upload into a string, so the tests can search the produced text.
        team.stream(new PrintWriter(out), pom, true, 0);
        return out.toString();
    }

    @Test
    public void accountWithMembersSavesAndReloads() {
        Account a = serverAccount(1234);
        for (int dbid = 5678; dbid <= 5679; dbid++) {
            Member m = new Member(dbid);
            m.firstName.set(dbid == 5678 ? "Sam" : "Alex");
            m.lastName.set("Lee");
            m.account.set(a);
            assertTrue(pom.save(m));
        }

        Account back = reload(1234);
        // The full name reads "last, first".
        assertEquals("Lee, Pat", back.getFullName());
        assertEquals("Robin Lee", back.emergencyContact.get());
        ArrayList<Member> members = back.members.get(pom);
        assertEquals(2, members.size());
        // After scheduleDelete the members query returns one row, so a member scheduled for
        // deletion drops out of the relation.
        members.get(0).scheduleDelete(pom);
        assertEquals(1, reload(1234).members.get(pom).size());
    }

    @Test
    public void editsAreTrackedAndUploadedUntilClean() {
        serverAccount(1234);
        Account a = reload(1234);
        assertFalse(a.isLocallyModified());
        // Removes the Team and RESYNC elements and all whitespace. An empty remainder shows that a
        // clean row uploads nothing.
        assertEquals("", upload().replaceAll("(?s)<Team[^>]*>|</Team>|<RESYNC[^>]*>|\\s", ""));

        a.city.set("Springfield");
        assertTrue(pom.save(a));
        // Saving an edit marks the reloaded row as locally modified.
        assertTrue(reload(1234).isLocallyModified());
        // A row built this way gets a temporary id, and it is uploaded with tmpid instead of dbid.
        Account fresh = new Account(pom, true);
        fresh.firstName.set("Kim");
        fresh.lastName.set("Ray");
        assertTrue(pom.save(fresh));
        String sent = upload();
        // The edited row is sent with all its attributes, the empty address included, in this
        // order and indented by a tab.
        assertTrue(sent, sent.contains("\t<Account dbid=\"1234\" firstName=\"Pat\" address=\"\" city=\"Springfield\" "));
        // The new row is identified by its temporary id in the upload.
        assertTrue(sent, sent.contains("<Account tmpid=\"" + fresh.dbid.get() + "\" firstName=\"Kim\""));

        a.markClean();
        pom.save(a);
        assertFalse(reload(1234).isLocallyModified());
        // After markClean and save, the row no longer appears in the upload.
        assertFalse(upload().contains("dbid=\"1234\""));

        a.scheduleDelete(pom);
        // A scheduled delete is sent as a self-closing element carrying only the dbid and op.
        assertTrue(upload().contains("\t<Account dbid=\"1234\" op=\"delete\"/>\n"));
        // One of the two accounts is scheduled for deletion, so exactly one of them matches
        // isDeletedCriteria(false).
        assertEquals(1, pom.getAll(a, new MatchCriteria[] { a.isDeletedCriteria(false) }, null).size());
    }

    @Test
    public void newRowsGetDistinctNegativeIds() {
        HashSet<Long> ids = new HashSet<Long>();
        for (int i = 0; i < 5; i++) {
            long id = new Tally(pom, true).dbid.get();
            // Rows created locally get negative ids.
            assertTrue(id < 0);
            ids.add(id);
        }
        // A set of size 5 shows that all five ids differ.
        assertEquals(5, ids.size());

        Account a = new Account(-40);
        a.firstName.set("Kim");
        a.lastName.set("Ray");
        pom.save(a);
        // Saving a row at -40 pushes the next id below it, so the next id stays under the lowest
        // one in use.
        assertTrue(EditableRemoteObject.nextDBID(pom, Account.TABLE_NAME) < -40);
    }
}
