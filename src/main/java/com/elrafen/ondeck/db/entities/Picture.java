/*
 * MediaFile subtype adding no fields; both constructors pass straight through.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.POM;

public class Picture extends MediaFile {

	public Picture(POM em, boolean newDBID) {
		super(em, newDBID);

	}

	public Picture(int dbid) {
		super(dbid);
	}

}
