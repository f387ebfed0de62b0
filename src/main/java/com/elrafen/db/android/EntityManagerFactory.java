/*
 * Supplies the POM for one team, whose database file is named after the team alias and resolved
 * through the Android context's database path.
 */
package com.elrafen.db.android;

import android.content.Context;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.DB;

import java.io.File;

public class EntityManagerFactory extends POMFactory {
	final File dbFile;
	final String teamAlias;
	final private Context context;
	
	public EntityManagerFactory(Context c, String teamAlias) {
		this.context = c;
		// Example: alias team1 resolves to team1.db in the app's database directory.
		this.dbFile = c.getDatabasePath(teamAlias+".db");
		this.teamAlias = teamAlias;
	}

	@Override
	public synchronized POM getPOM() {
		// Each call asks AndroidPOM for a manager on the team file, passing 20 and the shared
		// entity list.
		return AndroidPOM.getEntityManager(context, dbFile, 20, DB.getEntities());
	}

	@Override
	public String getTeam() {
		return teamAlias;
	}
}
