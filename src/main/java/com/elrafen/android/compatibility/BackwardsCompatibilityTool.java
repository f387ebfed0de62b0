/*
 * Picks one CompatInterface implementation matched to the running Android SDK level and routes
 * every static call through it. init loads the chosen class by name with reflection, so classes
 * that reference newer APIs are loaded only on devices that have them. The static field compat is
 * shared by all callers, and init must run before any forwarding method, since those methods
 * dereference it directly.
 */
package com.elrafen.android.compatibility;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.elrafen.db.ManagedObject;

public final class BackwardsCompatibilityTool {
	/**
	 * Null until init succeeds; a reflection failure in init is printed and leaves this unchanged.
	 */
	static CompatInterface compat;
	
	public static void init(){
		int sdk = Build.VERSION.SDK_INT;
		try{
			switch(sdk){
			case 4:
			case 5:
			case 6:
				compat = (CompatInterface)Class.forName("com.elrafen.android.compatibility.CompatAPI4").newInstance();
				break;
			case 7:
				compat = (CompatInterface)Class.forName("com.elrafen.android.compatibility.CompatAPI7").newInstance();
				break;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				compat = (CompatInterface)Class.forName("com.elrafen.android.compatibility.CompatAPI8").newInstance();				
				break;
			// SDK levels below 4 fall back to the API 4 implementation, so Build.HARDWARE
			// and conflict-ignoring SQL are not used there; levels above 15 use the API 8 one.
			default:
				if(sdk > 15){
					compat = (CompatInterface)Class.forName("com.elrafen.android.compatibility.CompatAPI8").newInstance();
				}else{
					compat = (CompatInterface)Class.forName("com.elrafen.android.compatibility.CompatAPI4").newInstance();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static String getBuildHardware(){
		return compat.getBuildHardware();
	}
	/**
	 * Whether s is used depends on the chosen implementation: the API 8 one applies it as the
	 * where clause, while the older ones ignore it.
	 */
	public static int updateWithOnConflict(SQLiteDatabase writableDb, ManagedObject<?> item, ContentValues cv, String s, String[] args) throws SQLException {
		return  compat.updateWithOnConflict(writableDb, item, cv, s, args);
	}
	public static long insertWithOnConflict(SQLiteDatabase writableDb, ManagedObject<?> item, ContentValues cv){
		return compat.insertWithOnConflict(writableDb, item, cv);
	}	
	public static boolean hasCamera(PackageManager pm){
		return compat.hasCamera(pm);
	}
}
