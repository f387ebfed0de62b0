/*
 * Implementation for SDK level 7: reads the hardware name from Build and asks the package manager
 * for the camera feature, but writes rows without conflict handling.
 */
package com.elrafen.android.compatibility;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.elrafen.db.ManagedObject;

public class CompatAPI7 implements CompatInterface {

	@Override
	public String getBuildHardware() {
		return Build.HARDWARE;
	}

	/**
	 * Like the API 4 version, this matches rows on "id = ?" and ignores s; SQLExceptions are
	 * rethrown, and other failures are logged and reported as -1.
	 */
	@Override
	public int updateWithOnConflict(SQLiteDatabase writableDb,
			ManagedObject<?> item, ContentValues cv, String s, String[] args) {
		int rowsAffected = -1;
		try {
			rowsAffected = writableDb.update(item.getTableName(),
					cv, "id = ?", args);

		} catch (SQLException se) {
			throw se;
		} catch (Exception e) {
			Log.e("OnDeck", "update", e);
		}
		return rowsAffected;
	}

	@Override
	public long insertWithOnConflict(SQLiteDatabase writableDb,
			ManagedObject<?> item, ContentValues cv) {
		// A non-SQL failure leaves this at -1.
		long insertId = -1;
		try {
			insertId = writableDb.insert(
					item.getTableName(), null, cv);
		} catch (SQLException se) {
			throw se;
		} catch (Exception e) {
			Log.e("OnDeck", "update", e);
		}
		return insertId;
	}
	@Override
	public boolean hasCamera(PackageManager pm) {
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
}
