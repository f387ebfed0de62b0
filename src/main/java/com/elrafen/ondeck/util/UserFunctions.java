/*
 * Deduplicates the stored login users. Every User row is read once, rows are grouped by a
 * composite key in a map, and the loser of each clash is deleted as soon as it is found. After the
 * pass, each key has one row left.
 */
package com.elrafen.ondeck.util;

import com.elrafen.db.android.PreferenceManager;
import com.elrafen.ondeck.db.prefs.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Clean-up of the stored login users.
 */
public class UserFunctions {

	/**
	 * Users that repeat one team, username and location (compared as the login form looks them
	 * up) are one login: the most recently used row stays, the others are deleted with their
	 * preferences. Rows never used count as oldest; among equals the first stored stays.
	 */
	public static void removeDuplicateUsers(PreferenceManager prefs) {
		ArrayList<User> users = prefs.getAll(new User());
		HashMap<String, User> kept = new HashMap<String, User>();
		for (User user : users) {
			// The newline separator keeps the fields apart. Team "ab" with user "c" gives a
			// different key from team "a" with user "bc".
			String key = user.team.get() + "\n" + user.username.get() + "\n" + user.teamLocation.get();
			User other = kept.get(key);
			if (other == null) {
				kept.put(key, user);
			} else if (lastUsed(user) > lastUsed(other)) {
				kept.put(key, user);
				prefs.delete(other);
			} else {
				prefs.delete(user);
			}
		}
	}

	private static long lastUsed(User user) {
		Date d = user.lastUsed.get();
		// Long.MIN_VALUE makes a row with no last-used date lose against any dated row.
		return (d == null) ? Long.MIN_VALUE : d.getTime();
	}
}
