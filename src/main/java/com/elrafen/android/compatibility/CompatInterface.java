/*
 * Operations whose implementation differs by Android SDK level; BackwardsCompatibilityTool picks
 * one implementation at startup.
 */
package com.elrafen.android.compatibility;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import com.elrafen.db.ManagedObject;

public interface CompatInterface {
	public String getBuildHardware();
	public boolean hasCamera(PackageManager pm);
	/**
	 * Only some implementations honor s; the others match on id using args.
	 */
	public int updateWithOnConflict(SQLiteDatabase writableDb,
			ManagedObject<?> item, ContentValues cv, String s, String[] args);
	public long insertWithOnConflict(SQLiteDatabase writableDb,
			ManagedObject<?> item, ContentValues cv);
}
