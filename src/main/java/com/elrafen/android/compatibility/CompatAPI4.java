/*
 * Fallback implementation for the oldest SDK levels: plain insert and update with no conflict
 * clause, no hardware name, and a camera assumed present.
 */
package com.elrafen.android.compatibility;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elrafen.db.ManagedObject;

public class CompatAPI4 implements CompatInterface {

	@Override
	public String getBuildHardware() {
		return "";
	}

	/**
	 * The where clause s is ignored and rows are matched on "id = ?", so args must hold exactly
	 * the id. SQLExceptions propagate; any other exception is logged and -1 is returned.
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
		// Reports a camera without consulting pm.
		return true;
	}
}
