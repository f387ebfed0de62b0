/*
 * Implementation for SDK level 8 and above: uses the platform's conflict-aware insert and update
 * with CONFLICT_IGNORE, reads Build.HARDWARE and checks the camera feature.
 */
package com.elrafen.android.compatibility;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.elrafen.db.ManagedObject;

public class CompatAPI8 implements CompatInterface {

	@Override
	public String getBuildHardware() {
		return Build.HARDWARE;
	}

	/**
	 * Unlike the older implementations, this applies the caller's where clause s with args, and a
	 * constraint conflict skips the row instead of raising. rowsAffected stays -1 only if a
	 * non-SQL exception was logged.
	 */
	@Override
	public int updateWithOnConflict(SQLiteDatabase writableDb,
			ManagedObject<?> item, ContentValues cv, String s, String[] args) {
		int rowsAffected = -1;
		try {
			rowsAffected = writableDb.updateWithOnConflict(item.getTableName(),
					cv, s, args, SQLiteDatabase.CONFLICT_IGNORE);

		} catch (SQLException se) {
			throw se;
		} catch (Exception e) {
			Log.e("OnDeck", "update", e);
		}
		return rowsAffected;
	}

	/**
	 * Conflicting inserts are ignored rather than thrown.
	 */
	@Override
	public long insertWithOnConflict(SQLiteDatabase writableDb,
			ManagedObject<?> item, ContentValues cv) {
		long insertId = -1;
		try {
			insertId = writableDb.insertWithOnConflict(
					item.getTableName(), null, cv, SQLiteDatabase.CONFLICT_IGNORE);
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
