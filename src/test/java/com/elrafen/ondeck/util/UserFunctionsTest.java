/*
 * Stores several users in the preference database and checks that removeDuplicateUsers treats rows
 * with the same team, username and location as one user, keeping the row used last.
 */
package com.elrafen.ondeck.util;

import static org.junit.Assert.assertEquals;

import com.elrafen.android.compatibility.BackwardsCompatibilityTool;
import com.elrafen.db.android.PreferenceManager;
import com.elrafen.ondeck.db.entities.TeamLocation;
import com.elrafen.ondeck.db.prefs.User;

import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserFunctionsTest {
    private PreferenceManager prefs;

    /**
     * Saves the user through upsertUser, which gives it its id, and returns that id so the test
     * can tell which rows survive.
     */
    private long addUser(String team, String name, TeamLocation loc, long lastUsed) {
        User u = new User();
        u.team.set(team);
        u.username.set(name);
        u.teamLocation.set(loc);
        u.lastUsed.set(new Date(lastUsed));
        prefs.upsertUser(u);
        return u.id.get();
    }

    @After
    public void closePrefs() {
        prefs.close();
    }

    @Test
    public void removeDuplicateUsersKeepsTheLatestRowOfEachUser() {
        BackwardsCompatibilityTool.init();
        prefs = PreferenceManager.getManager(RuntimeEnvironment.getApplication());
        addUser("sharks", "amy", TeamLocation.Canada, 1000);
        // Of the three Canada rows for amy, lastUsed 9000 beats 1000 and 5000, so only this one
        // should remain.
        long latest = addUser("sharks", "amy", TeamLocation.Canada, 9000);
        addUser("sharks", "amy", TeamLocation.Canada, 5000);
        // A different location or username makes a different user, so these rows are kept even
        // with an old lastUsed.
        long otherPlace = addUser("sharks", "amy", TeamLocation.Brazil, 1000);
        long otherName = addUser("sharks", "bob", TeamLocation.Canada, 1000);

        UserFunctions.removeDuplicateUsers(prefs);

        ArrayList<User> left = prefs.getAll(new User());
        assertEquals(3, left.size());
        ArrayList<Long> ids = new ArrayList<Long>();
        for (User u : left) {
            ids.add(u.id.get());
        }
        assertEquals(true, ids.contains(latest) && ids.contains(otherPlace) && ids.contains(otherName));
    }
}
