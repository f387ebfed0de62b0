/*
 * Persists managed objects in an Android SQLite database through SQLiteOpenHelper instances, which
 * are shared between instances by database file name. Saves go through save or post, then
 * realSave, then insert or update. In batch mode the writes are queued in pendingWrites and
 * flushed by postBatch in one transaction, either when batchSize is reached or before any read
 * that could see stale rows. Reads build objects by copying a template with makeTemplate and
 * filling it from each cursor row. A per-table pk-to-dbid cache speeds up getDBID, and
 * clearDBIDCache and setBatchMode empty it.
 */
package com.elrafen.db.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elrafen.android.compatibility.BackwardsCompatibilityTool;
import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.joins.ManagedJoin;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.StringArrayResultRow;
import com.elrafen.db.joins.StringManagedJoin;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.SortOrder;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.LongColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.validation.ValidationException;
import com.elrafen.ondeck.db.FileBackedEntity;
import com.elrafen.ondeck.util.TaskTimer;
import com.elrafen.ondeckparent.MainMenu;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongLongHashMap;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

/**
 * 	Android Implementation of the POM (persistence manager)
 */
class AndroidPOM extends POM {
	
	/**
	 * Shared by every instance and keyed by helperKey, so two instances opened on the same file
	 * name reuse one helper; every access is synchronized on the map itself.
	 */
	private static TIntObjectHashMap<SQLiteOpenHelper> allHelpers = new TIntObjectHashMap<SQLiteOpenHelper>();
	
	/**
	 * One queued write: the object to persist and whether realSave should insert it (new) or
	 * update it.
	 */
	private static class PendingWrite {
		boolean isNew = false;
		ManagedObject<?> target = null;
		
		public PendingWrite(boolean isNew, ManagedObject<?> target) {
			this.isNew = isNew;
			this.target = target;
		}
	}
	
	private static final String TAG = "AndroidPOM";
	
	/**
	 * The database is built or upgraded right after construction, so a returned instance can be
	 * used at once.
	 */
	public static final AndroidPOM getEntityManager(Context rootContext, String file, int DBVERSION, ManagedObject<?>[] ents) {
		AndroidPOM rv = new AndroidPOM(rootContext, file, DBVERSION, ents);
		rv.buildOrUpgradeDatabase(DBVERSION);
		return rv;
	}
	/**
	 * Only the file's name is kept by the constructor, so the directory in this path is ignored.
	 */
	public static final AndroidPOM getEntityManager(Context rootContext, File file, int DBVERSION, ManagedObject<?>[] ents) {
		return getEntityManager(rootContext, file.getAbsolutePath(), DBVERSION, ents);
	}
	
	@Override
	public void close() {
		// Removes the shared helper before closing it, so a later getDatabase or reopen on this
		// file creates a new helper instead of getting the closed one back.
		MainMenu.logWithStackFrame("Closing entity manager (and therefore helper) on " + dbfilename, this);
		
		synchronized (allHelpers) {
			allHelpers.remove(helperKey);
		}
		
		localHelper.close();
		localHelper = null;
	}
	

	/**
	 * Where the platform keeps the database with this name, resolved from the context and not from
	 * the path passed in.
	 */
	private final File physicalFile;
	@Override
	public File getDBFile() {
		return physicalFile;
	}
	/**
	 * Closes the open database before deleting its file; the helper stays registered in
	 * allHelpers.
	 */
	public boolean deleteDBFile() {
		SQLiteDatabase db = getDatabase();
		String filename = db.getPath();
		db.close();
		File f = new File(filename);
		return f.delete();
	}
	/**
	 * Reopens lazily after close() has nulled the helper; every database access in this class goes
	 * through here.
	 */
	public synchronized SQLiteDatabase getDatabase() {
		if (localHelper == null)
			reopen();


		return localHelper.getWritableDatabase();
	}

	/**
	 * Looks up the shared helper first and creates one only when no other instance has registered
	 * it. It holds the allHelpers lock so that two threads cannot create two helpers for the same
	 * key.
	 */
	private synchronized void reopen() {
		synchronized (allHelpers) {
			localHelper = allHelpers.get(helperKey);
			if(localHelper == null) {
				localHelper = new SQLiteOpenHelper (context, dbfilename, null, version) {
					{
						MainMenu.logWithStackFrame("Opening a new Helper on " + dbfilename, this);
					}

					@Override
					public void finalize() {

						try { super.finalize();
						} catch (Throwable e) { e.printStackTrace(); }
						MainMenu.logWithStackFrame("GC Collecting Helper for " + dbfilename, this);
					}

					@Override
					public void onCreate(SQLiteDatabase db) {
						// Table creation is handed to the outer object's onCreate; onUpgrade is
						// empty, so schema changes are handled by buildOrUpgradeDatabase.
						AndroidPOM.this.onCreate();
					}

					@Override
					public void onUpgrade(SQLiteDatabase db, int oldVersion,
										  int newVersion) {
					}

				};
				allHelpers.put(helperKey, localHelper);
			}

		}

	}
	/**
	 * Entity templates whose tables removeAllObjects empties and getEntities returns.
	 */
	private final ManagedObject<?>[] entities;

	/**
	 * Hash of dbfilename; it is the key into allHelpers.
	 */
	private Integer helperKey;

	private String dbfilename;

	private int version;

	private SQLiteOpenHelper localHelper;

	/**
	 * Takes the last path segment of file, for example "/sdcard/x/app.db" becomes "app.db". Only
	 * that name is used for the helper, for getDatabasePath and for helperKey.
	 */
	private AndroidPOM(Context rootContext, String file, int DBVERSION, ManagedObject<?>[] ents) {

		if (file.contains("/")) {

			File f = new File(file);

			file = f.getName();
		}

		physicalFile = rootContext.getDatabasePath(file);
		this.dbfilename = file;
		this.version = DBVERSION;
		this.entities = ents;
		this.context = rootContext;
		helperKey = dbfilename.hashCode();

		synchronized (allHelpers) {
			localHelper = allHelpers.get(helperKey);
			if (localHelper == null)
				reopen();
		}

	}

	/**
	 * Per-table cache of primary key to dbid, filled by getDBID, including Long.MIN_VALUE results
	 * for keys that were not found.
	 */
	private HashMap<String, TLongLongHashMap> dbidMap = new HashMap<String, TLongLongHashMap>();

	/**
	 * A failed insert puts the id back to -1 so the object counts as new again; the dirty flag is
	 * cleared only when the write succeeds.
	 */
	private boolean realSave(PendingWrite write) {
		boolean ok;
		if(write.isNew) {
			ok = insert(write.target);
			if (!ok)
				write.target.id.set(-1);
		}
		else
			ok = update(write.target);
		
		if (ok)
			write.target.setDirty(false);
		
		return ok;
		
	}
	/**
	 * Writes every non-null property value to the row whose id matches the object's. Only a thrown
	 * SQLException makes the method return false; a -1 result from the helper is only logged.
	 */
	private boolean update(ManagedObject<?> target) {
		ManagedObjectProperty<?> props[] = target.getProperties();

		ContentValues row = new ContentValues();

		for(int i=0; i < props.length; i++) {
			ManagedObjectProperty<?> prop = props[i];
			String colName = prop.getColumnName();
			String value = prop.getSQLValue();
			// ignore blank values so they dont' bomb columns that have a default
			// value
			if (value != null)
				row.put(colName, value);


		}	
		boolean result = true;
		// finally do the update
		try {
			String arg[] = {Long.toString(target.id.get())};
			if(BackwardsCompatibilityTool.updateWithOnConflict(getDatabase(), target, row,  "id = ?", arg) == -1)
				Log.e(TAG,"Problem updating row...ignored: "+target);

		} catch (SQLException e) {
			Log.e(TAG,"Cannot update: "+target, e);
			result = false;

		}
		return result;
	}
	/**
	 * Builds the row the same way update does. Only a thrown SQLException gives false, so a -1
	 * result from the helper still counts as success.
	 */
	private boolean insert(ManagedObject<?> target) {

		ManagedObjectProperty<?> props[] = target.getProperties();

		ContentValues row = new ContentValues();

		for(int i=0; i < props.length; i++) {
			ManagedObjectProperty<?> prop = props[i];
			String colName = prop.getColumnName();
			String value = prop.getSQLValue();
			// ignore blank values so they dont' bomb columns that have a default
			// value
			if (value != null)
				row.put(colName, value);


		}			
		boolean result = true;
		// finally do the insert
		
		try {
			if(BackwardsCompatibilityTool.insertWithOnConflict(getDatabase(), target, row) == -1)
				Log.e(TAG,"Problem inserting row...ignored: "+target);
			
		} catch (SQLException e) {
			Log.e(TAG,"Cannot insert: "+target, e);
			result = false;

		}
		return result;
	}

	private boolean isBatchMode = false;
	/**
	 * Number of queued writes that triggers an automatic postBatch from post.
	 */
	private int batchSize = 300;
	/**
	 * Adding a remote object also caches its dbid, so DBID lookups during batch mode can find rows
	 * that are not yet written.
	 */
	private ArrayList<PendingWrite> pendingWrites = new ArrayList<PendingWrite>() {

		private static final long serialVersionUID = -5897573262822951892L;

		@Override
		public boolean add(PendingWrite obj) {
			if(obj.target instanceof ManagedRemoteObject)
				cacheDBID((ManagedRemoteObject<?>) obj.target);
			return super.add(obj);
		}
	};

	
	/**
	 * Validate all dirty objects, then save them; outside batch mode the
	 * writes share one transaction
	 */
	@Override
	public final void save(ManagedObject<?>... objects) throws ValidationException {
		
		// Every dirty object is validated before anything is written, so one invalid object stops
		// the whole call before any id is assigned.
		for(ManagedObject<?> obj : objects) {
			if (obj.isDirty() && !obj.isValid()) {
				String error = String.format(Locale.getDefault(), "%s (id=%d) failed validation. Not saved.", obj.getTableName(), obj.id.get());
				Log.e(TAG, error);
				throw new ValidationException(obj, error);
			}
			
		}
		
		SQLiteDatabase db = null;
		// If batch writes are not enabled go right into a transaction
		if(!this.isInBatchMode()) {
			db = getDatabase();
			db.beginTransaction();
		}
		try {
			
			for(ManagedObject<?> obj : objects) {
				
				if (obj.isDirty()) {
					boolean isNew = false;
					// An id of -1 marks an unsaved object; it gets the next sequence value before
					// it is posted.
					if(obj.id.get() == -1) {
						isNew = true;
						obj.id.set(nextID(obj));
					}

					if (!post(obj, isNew))
						throw new ValidationException(obj, "Save failed at database layer");
				}
			}
			
			// if batch writes aren't enabled commit the db transaction
			if(!this.isInBatchMode() && db != null)
				db.setTransactionSuccessful();

		} catch (ValidationException e) {
			Log.e(TAG, "Save Failed", e);
			throw e;
		} catch (Exception e) {
			Log.e(TAG, "Save Failed", e);
		} finally {

			if(!this.isInBatchMode() && db != null)
				db.endTransaction();
		}
	}
	/**
	 * onObjectSave runs before the write, whether the write is queued or done now. In batch mode
	 * the result is true even though nothing has reached the database yet.
	 */
	private boolean post(ManagedObject<?> obj, boolean isNew) {
		PendingWrite w = new PendingWrite(isNew, obj);
		obj.onObjectSave(this, isNew);
		
		
		if(isInBatchMode()) {
			synchronized (pendingWrites) {
				pendingWrites.add(w);
				if (pendingWrites.size() >= batchSize)
					postBatch();
			}
			return true;
			
		}
		return realSave(w);
	}
	
	@Override
	public final boolean save(ManagedObject<?> obj) {
		
		boolean result = true;
		if(obj.isDirty()) {
			boolean isNew = false;
			if(obj.id.get() == -1) {
				isNew = true;
				obj.id.set(nextID(obj));
			}
			
			if(obj.isValid()) {
				result = post(obj, isNew);
			} else {
				Log.e(TAG, String.format("%s (id=%d) failed validation. Not saved.", obj.getTableName(), obj.id.get()));
				if(isNew)
					obj.id.set(-1);
				result = false;
			}
			
		}
		return result;
	}
	
	@Override
	public int getMinimum(String table, String column) {
		postBatch();
		SQLiteDatabase db = getDatabase();
		int rv = Integer.MIN_VALUE;
		Cursor c = null;
		try {
			c = db.rawQuery(String.format("SELECT min(%s) FROM %s", column, table), new String[0]);
			if(c.moveToFirst())
				rv = c.getInt(0);
		} finally {
			if(c != null)
				c.close();
		}
		return rv;
	}
	
	/**
	 * Generate the next sequence ID for the managed object type
	 */
	@Override
	public final long nextID(ManagedObject<?> obj) {
		
		SQLiteDatabase db = getDatabase();

		long rv = -1;
		Cursor c = null;
		try {
			c = db.query("idsequence",
					new String[] { "lastID" },
					"tablename = ?",
					new String[] { obj.getTableName() },
					null, null, null, null);
			if(c.moveToFirst())
				rv = c.getInt(0) + 1;
			else
				rv = 1;
		} finally {
			if(c != null)
				c.close();
		}
		
		ContentValues values = new ContentValues();
		values.put("lastID", rv);
		if(db.update("idsequence", values, "tablename = ?", new String[] { obj.getTableName() }) < 1) {
			log.warning("No sequence for "+obj.getTableName()+". Creating");
			values.put("tablename", obj.getTableName());
			if (db.insert("idsequence", "tablename", values) == -1)
				Log.e(TAG, "Unable to insert into idsequence table!" +values.toString());
		}
		
		return rv;
	}

	@Override
	public <T extends ManagedObject<?>> boolean findAny(T template, com.elrafen.db.spec.LongColumnSpec<?> column, long value) {
		if(isInBatchMode() && column == ManagedRemoteObject.DBID) {
			if(!existsLocally((ManagedRemoteObject<?>) template, value))
				return false;
		}
		
		// Queued writes of this template's class are flushed first, so the query sees them.
		postBatchIfDirtyRead(template);
		final String tableName = template.getTableName();
		final String cond = String.format("%s = ?", column.getName());
		final String[] args = new String[] { Long.toString(value) };

		Cursor c = null;
		boolean rv = false;
		try {
			// do the query now
			c = getDatabase().query(tableName, 
					template.getColumnNames(), 
					cond, 
					args, null, null, null);

			// Only the first matching row fills the template; a failed query is logged and gives
			// false.
			if (c.moveToFirst()) {
				template.fill(new CursorWrapper(c));
				rv = true;
			}

		} catch(SQLiteException e) {
			log.severe("Query failed: "+e.getMessage());

		} finally {
			if (c != null)
				c.close();
		}

		return rv;

	}
	
	@Override
	public <T extends ManagedObject<?>> ArrayList<T> getAll(T template) {
		postBatchIfDirtyRead(template);
		ArrayList<T> rv = new ArrayList<T>();


		final String tableName = template.getTableName();


		Cursor c = null;
		try {
			c = getDatabase().query(tableName, 
					template.getColumnNames(), 
					null,
					null, null, null, null);

			while(c.moveToNext() ) {
				T obj = (T) template.makeTemplate();
				obj.fill(new CursorWrapper(c));
				rv.add(obj);
			}				
		} finally {
			if (c != null)
				c.close();
		}

		return rv;

	}
	
	@Override
	public <T extends ManagedObject<?>> ArrayList<T> getAll(T template,
			MatchCriteria[] criteria, SortOrder[] order) {

		// A limit of -1 means no LIMIT clause.
		return getAll(template, criteria, order, -1);
	}

	@Override
	public <T extends ManagedObject<?>> ArrayList<T> getAll(T template,
			MatchCriteria[] criteria, SortOrder[] order, int limit) {

		ArrayList<T> rv = new ArrayList<T>();

		Cursor c = null;
		try {
			c = doQuery(template, criteria, order, limit);
			while(c.moveToNext() ) {
				T obj = (T) template.makeTemplate();
				obj.fill(new CursorWrapper(c));
				rv.add(obj);
			}				
		} finally {
			if (c != null)
				c.close();
		}

		return rv;

	}


	
	private static final TaskTimer timer = new TaskTimer(300, Level.WARNING);
	/**
	 * Shared by the criteria-based reads. values is a one-element array that toConditionValues
	 * fills with the bind arguments. When there are no criteria it stays null, so the query has no
	 * WHERE clause. Only a limit above zero adds a LIMIT clause, so 0 and -1 both return every
	 * match. The caller must close the cursor.
	 */
	private <T extends ManagedObject<?>> Cursor doQuery(T template,
			MatchCriteria[] criteria, SortOrder[] order, int limit) {

		postBatchIfDirtyRead(template);
		
		final String tableName = template.getTableName();

		final String cond;
		final String[][] values = new String[1][];
		if (criteria == null || criteria.length < 1)
			cond = null;
		else
			cond = MatchCriteria.toConditionValues(criteria, values);

		final String orderBy = SortOrder.toOrderClause(order);

		Cursor c;
		timer.started();
		if(limit > 0)
			c = getDatabase().query(tableName, 
					template.getColumnNames(), 
					cond,
					values[0], 
					null, null, orderBy, Integer.toString(limit)); 
		else
			c = getDatabase().query(tableName, 
					template.getColumnNames(), 
					cond,
					values[0], 
					null, null, orderBy); 
		if(timer.isLoggable())
			timer.finished("doQuery", String.format("%s %s", template.getTableName(), MatchCriteria.toString(criteria)));

		return c;
	}
	@Override
	public <T extends ManagedObject<?>> void delete(T template, MatchCriteria... criteria) {
		// Queued writes are flushed before deleting, so rows still waiting in the batch are also
		// deleted. With no criteria, every row of the table is removed.
		postBatch();
		final String tableName = template.getTableName();

		final String cond;
		final String[][] values = new String[1][];
		if (criteria == null || criteria.length < 1)
			cond = null;
		else
			cond = MatchCriteria.toConditionValues(criteria, values);

		
		timer.started();
		
		getDatabase().delete(tableName,
			cond,
			values[0]); 
		
		if(timer.isLoggable())
			timer.finished("delete", String.format("%s %s", template.getTableName(), MatchCriteria.toString(criteria)));

		
	}

	

	@Override
	public <T extends ManagedObject<?>> void getAll(T template,
			ArrayList<? super T> rv, LongColumnSpec<?> column, long value) {

		// Appends matches to the caller's list without clearing it first.
		postBatchIfDirtyRead(template);
		final String tableName = template.getTableName();
		final String cond = String.format("%s = ?", column.getName());
		final String[] args = new String[] { Long.toString(value) };

		Cursor c = null;
		try {
			c = getDatabase().query(tableName, 
					template.getColumnNames(), 
					cond,
					args, null, null, null);

			while(c.moveToNext() ) {
				T obj = (T) template.makeTemplate();
				obj.fill(new CursorWrapper(c));
				rv.add(obj);
			}				
		} finally {
			if (c != null)
				c.close();
		}

	}

	@Override
	public void removeAllObjects() {
		synchronized(pendingWrites) {
			pendingWrites.clear();
			this.setBatchMode(false);
		}
		
		for(ManagedObject<?> entity: entities) {
			log.warning("Removing all " + entity.getTableName()	);
			try {
				getDatabase().execSQL("DELETE FROM "+entity.getTableName());
			} catch (Exception epixyGotHere) {}
		}
		try {
			getDatabase().execSQL("DELETE FROM idsequence");
		} catch (Exception epixyGotHere) {}
		
	} 

	@Override
	public <T extends ManagedObject<?>> boolean findAny(T targetTemplate,
			IntColumnSpec<?> column, int val) {
		postBatchIfDirtyRead(targetTemplate);
		final String tableName = targetTemplate.getTableName();
		// The value is put into the SQL text instead of bound; Locale.US keeps the digits ASCII.
		final String cond = String.format(Locale.US, "%s = %d", column.getName(), val);

		Cursor c = null;
		try {
			c = getDatabase().query(tableName, 
					targetTemplate.getColumnNames(), 
					cond,
					null, null, null, null);
			
			if(!c.moveToFirst())
				return false;


			targetTemplate.fill(new CursorWrapper(c));
		} finally {
			if (c != null)
				c.close();
		}

		return true;

	}

	
	@Override
	public <T extends ManagedObject<?>> boolean findAny(T targetTemplate,
			StringColumnSpec<?> column, String val) {
		// Same as the long finder, but with no batch-mode cache check before the query.
		postBatchIfDirtyRead(targetTemplate);
		final String tableName = targetTemplate.getTableName();
		final String cond = String.format("%s = ?", column.getName());
		final String[] args = new String[] { String.valueOf(val) };

		Cursor c = null;
		try {
			c = getDatabase().query(tableName, 
					targetTemplate.getColumnNames(), 
					cond,
					args, null, null, null);
			
			if(!c.moveToFirst())
				return false;

			targetTemplate.fill(new CursorWrapper(c));
		} finally {
			if (c != null)
				c.close();
		}

		return true;

	}
	
	@Override
	public void clearDBIDCache() {
		super.clearDBIDCache();
		dbidMap.clear();
	}

	@Override
	public long getDBID(String type, long pk) {
		
		TLongLongHashMap lookup = dbidMap.get(type);
		if(lookup == null) {
			lookup = new TLongLongHashMap(400);
			dbidMap.put(type, lookup);
		}
		long rv;

		if (lookup.contains(pk)) {
			rv = lookup.get(pk);
		} else {
			rv = getDBIDFromDB(type, pk);
			lookup.put(pk, rv);
		}

		return rv;
	}

	private long getDBIDFromDB(String tableName, long pk) {
		// now going to have to query and if its not there, we return invalid....
		postBatch();
		// Bind arguments are passed as text; the CAST makes the id comparison numeric.
		final String cond = "id = CAST(? AS INTEGER)";
		final String[] args = new String[] { Long.toString(pk) };

		long dbid;
		Cursor c = null;

		try {
			c = getDatabase().query(tableName, 
					new String[] { "dbid" }, 
					cond,
					args, null, null, null);

			if(c.moveToFirst()) {
				// The dbid is read with getLong, so values outside the int range are kept.
				dbid = c.getLong(0);
			} else {
				// Long.MIN_VALUE marks "no such row" for getDBID's callers and is cached like any
				// other value.
				dbid = Long.MIN_VALUE;
			}
		} finally {
			if (c != null)
				c.close();
		}

		return dbid;
	}



	@Override
	public String getColumnAsString(String type, long pk, String colName, String def) {
		// Returns def only when no row has this id; a row that exists is returned as stored.
		postBatch();
		final String cond = "id = ?";
		final String[] args = new String[] { Long.toString(pk) };

		Cursor c = null;

		try {
			c = getDatabase().query(type, 
					new String[] { colName }, 
					cond,
					args, null, null, null);

			if(c.moveToFirst()) {
				return c.getString(0);
			}
		} finally {
			if (c != null)
				c.close();
		}

		return def;
	}

	
	@Override
	public <T extends EditableRemoteObject<?>> void getAllExcludingDeleted(T template, 
			List<? super T> rv,	LongColumnSpec<?> column, 
			long value, 
			com.elrafen.db.queries.SortOrder[] order) {
		
		Cursor c = null;
		try {
			c = doQuery(template, new MatchCriteria[] {
					new MatchCriteria("deleteOnSync = ?", "0"),
					new MatchCriteria(column, Long.toString(value))
				}, order, 0);
				
			while(c.moveToNext() ) {
				T obj = (T) template.makeTemplate();
				obj.fill(new CursorWrapper(c));
				rv.add(obj);
			}				
		} finally {
			if (c != null)
				c.close();
		}

		
	}

	@Override
	public <T extends ManagedObject<?>,T2 extends ManagedObject<?> > boolean delete(T obj) {
		
		// A null or never-saved object (isNewObject) is not deleted and gives false.
		if(obj == null)
			return false;
		
		if(obj.isNewObject()) {
			// Trying to delete a rogue
			return false;
		}

		postBatch();
		boolean cascadeOK = true;
		// now see if we have any FKFriend properties that we should blow up
		try {

			// Only public fields marked @CascadeDelete are looked at. A OneToMany deletes all of
			// its many side. An FKProperty cascades through its column spec, and a failure there
			// is recorded.
			Field[] fields = obj.getClass().getFields();
			for(Field f: fields) {
				if(f.isAnnotationPresent(CascadeDelete.class)) {
					if(f.getType() == OneToMany.class) {
						@SuppressWarnings("unchecked")
						OneToMany<T,?> otm = (OneToMany<T,?>) f.get(obj);
						otm.deleteAll(this);
					}
					else if (f.getType() == FKProperty.class) {
						@SuppressWarnings("unchecked")
						FKProperty<?, ?> p = (FKProperty<?, ?>) f.get(obj);
						@SuppressWarnings("rawtypes")
						FKColumnSpec<T,T2> fkspec = (FKColumnSpec) p.getFKSpec();
						if(!fkspec.cascade(this, obj)) {
							Log.e(TAG, String.format("CASCADE FAILED for %s(%d) -> %s", obj.getTableName(), obj.id.get(), fkspec.getName()));
							cascadeOK = false;
						}
					}
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "Cascaded delete failed to remove many-side of OneToMany on cascade", e);
		}

		int nremoved = getDatabase().delete(obj.getTableName(), "id = ?", new String[] { obj.id.toString() });

		// If a cascade failed, the row stays deleted, but false is returned, onDelete is skipped
		// and the id is kept.
		boolean rv = nremoved > 0 && cascadeOK;
		if(rv) {
			obj.onDelete(this);
			Log.d(TAG, String.format("Deleted %d from %s", obj.id.get(), obj.getTableName()));
			obj.id.set(-1);
			
			
		}

		return rv;
	}
	
	@Override
	public ManagedResultSet<StringArrayResultRow> getManagedResult(
			StringManagedJoin join) {
		
		// Queued writes are flushed so that the join sees them.
		postBatch();
		Cursor c = null;

		try {
			timer.started();
			c = getDatabase().rawQuery(join.getQuery(), join.getSelectionArgs());
			// The cursor is closed in finally as soon as the result set is built, so
			// ManagedResultSet must not read the cursor later.
			return new ManagedResultSet<StringArrayResultRow>(join, new CursorWrapper(c));
		} finally {
			if(timer.isLoggable())
				timer.finished("getManagedResult", String.format("%s %s", join.getQuery(), Arrays.toString(join.getSelectionArgs())));
			
			if (c != null)
				c.close();
		}

	}
	
	@Override
	public <S extends ManagedResultRow> ManagedResultSet<S> getManagedResult(
			ManagedJoin<S> join) {
		postBatch();
		Cursor c = null;

		// Joins that take over 100 ms are also logged at debug level; for example, 250 ms is
		// logged as "0.25s".
		long start = System.currentTimeMillis();
		ManagedResultSet<S> rv;
		
		try {
			timer.started();
			c = getDatabase().rawQuery(join.getQuery(), join.getSelectionArgs());
			rv = new ManagedResultSet<S>(join, new CursorWrapper(c));
		} finally {
			timer.finished("getManagedResult", String.format("%s %s", join.getQuery(), Arrays.toString(join.getSelectionArgs())));
			
			if (c != null)
				c.close();
		}
			
		long total = System.currentTimeMillis() - start;
		
		if (total > 100)
			Log.d(TAG, String.format("Managed join took %.2fs  (%s)", total / 1000.0, join.getQuery()));

		return rv;
	}

	@Override
	public <T extends ManagedObject<T>> ManagedResultSet<T> getManagedResult(
			T template, MatchCriteria[] matchCriteria,
			com.elrafen.db.queries.SortOrder[] sortOrder) {
		
		Cursor c = null;		
		try {
			c = doQuery(template, matchCriteria, sortOrder, -1);
			
			return new ManagedResultSet<T>(template, new CursorWrapper(c));
		} finally {
			if (c != null)
				c.close();
		}
	}
	
	


	
	@Override
	public int setBatchMode(boolean onOff) {
		try {
			clearDBIDCache();
			if(!isInBatchMode())
				return 0;
		
			return postBatch();
		} finally {
			isBatchMode = onOff;
		}
	}

	@Override
	public void setBatchSize(int sz) {
		// Takes effect on the next post; a queue that is already larger flushes on the next queued
		// write.
		this.batchSize = sz;

	}
	
	/**
	 * Flushes the whole queue only if a queued target has exactly the same class as one of the
	 * given objects; subclasses do not match. If there is no match, or no objects are given,
	 * nothing is written and 0 is returned. The isEmpty check runs before taking the lock, so the
	 * common empty case costs nothing.
	 */
	public int postBatchIfDirtyRead(ManagedObject<?>... objects) {
		int posted = 0;
		if (!pendingWrites.isEmpty()) {
			synchronized(pendingWrites) {
				
				if (objects.length == 1) {
					Class<?> cl = objects[0].getClass();
				
					for(PendingWrite w : pendingWrites) {
						if (w.target.getClass().equals(cl)) {
							log.warning(String.format("Dirty read of %s forced premature batch write", cl.getName()));
							return postBatch();
						}
					}
				}
				else {
					HashSet<Class<?>> classes = new HashSet<Class<?>>(objects.length);
					for (ManagedObject<?> obj : objects)
						classes.add(obj.getClass());
					
					for(PendingWrite w : pendingWrites) {
						Class<?> cl = w.target.getClass();
						if (classes.contains(cl)) {
							log.warning(String.format ("Dirty read of %s forced premature batch write", cl.getName()));
							return postBatch();
						}
					}
				}
			}
		}
		
		return posted;
			
	}
	@Override
	public int postBatch() {
		synchronized(pendingWrites) {
			int rv = 0;
			
			try {
				int sz = pendingWrites.size();
				if (sz == 0)
					return rv;
				
				long start = System.currentTimeMillis();
				SQLiteDatabase db = getDatabase();
				
				
				db.beginTransaction();
				
				try {
					
					for(PendingWrite w : pendingWrites) {
						if (realSave(w)) {
							rv++;
						}
					}
					
					pendingWrites.clear();
					db.setTransactionSuccessful();
					
				} catch (Exception e) {
					Log.e(TAG, "Save Failed", e);
				} finally {
				
					db.endTransaction();
					Log.i(TAG,String.format("Batch write of %d objects in %dms", sz, System.currentTimeMillis() - start));
				}
				
			}
			finally {
				if (rv > 0)
					Log.d(TAG, "Posted "+rv);
			}
			
			return rv;
		}
	}

	@Override
	public int getPendingWriteCount() {
		
		// Read without the pendingWrites lock.
		return pendingWrites.size();
	}

	@Override
	@Deprecated
	public com.elrafen.db.Cursor rawQuery(String sql, String[] args) {
		// Flushes queued writes so that arbitrary SQL sees them; the caller must close the
		// returned cursor.
		postBatch();
		Cursor c = getDatabase().rawQuery(sql, args);
		
		// Return a generic Cursor interface so that we don't expose the Android implementation 
		return new CursorWrapper(c);
	}
	
	Context context;
	
	@Override
	public <T extends ManagedObject & FileBackedEntity> File getLocation(T obj) {
		
		return context.getFilesDir();
	}
	
	
	@Override
	public <T extends ManagedObject & FileBackedEntity> File getFile(T obj, String blobType, String extension) {
		File dir = getLocation(obj);
		
		if(obj.id.get() <= 0)
			throw new RuntimeException("Cannot create files for unsaved entities. Save it first!");
		
		String name = String.format(Locale.getDefault(), "%s_%d", obj.getTableName(), obj.id.get());
		if (blobType != null)
			name += "_" + blobType;
		
		if (extension != null)
			name += (extension.startsWith(".") ? "" : ".") + extension;
		
		return new File (dir, name);
	}

	@Override
	public ManagedObject<?>[] getEntities() {
		return entities;
	}

	@Override
	public <T extends ManagedObject<?>> void getAllPaginated(T entity,
			ArrayList<T> obj, int endIndex, int startIndex) {
		// window becomes the SQL LIMIT clause "offset, count", so endIndex is used as a row count.
		// For example, startIndex 20 and endIndex 10 give the 21st to 30th rows by id. The list is
		// cleared first, so it holds only this page.
		obj.clear();
		String window = String.format(Locale.US, "%d, %d", startIndex, endIndex);
		Cursor c = null;
		try {
			c = getDatabase().query(entity.getTableName(), entity.getColumnNames(), null, null, null, null, ManagedObject.ID.getName(), window);
			if (c == null || c.getCount() == 0)
				return;
			
			while(c.moveToNext() ) {
				T element = (T) entity.makeTemplate();
				element.fill(new CursorWrapper(c));
				obj.add(element);
			}	
		} finally {
			if (c != null)
				c.close();
		}
	}

	@Override
	public boolean isInBatchMode() {
		return isBatchMode;
	}
	
	@Override
	public com.elrafen.db.Cursor query(String tableName, String[] columnNames, String condition, String[] values) {
		// Unlike the finders, these direct query and exec methods do not flush queued batch
		// writes.
		return new CursorWrapper(getDatabase().query(tableName, columnNames, condition, values, null, null, null));
	}
	@Override
	public void startTransaction() {
		// Only begins a transaction when none is open, so nested calls join the outer one.
		if(!isInTransaction())
			getDatabase().beginTransaction();
	}
	@Override
	public void commitTransaction() {
		// Marks the current transaction successful and ends it, which commits it.
		getDatabase().setTransactionSuccessful();
		getDatabase().endTransaction();
	}
	@Override
	public void rollbackTransaction() {
		// Ends the transaction without marking it successful, which rolls it back.
		getDatabase().endTransaction();
	}
	@Override
	public boolean isInTransaction() {
		return getDatabase().inTransaction();
	}
	@Override
	public void execSQL(String sql, String[] bindArgs) {
		getDatabase().execSQL(sql, bindArgs);
	}
	@Override
	public void execSQL(String sql) {
		getDatabase().execSQL(sql);
		
	}
	@Override
	public com.elrafen.db.Cursor query(String table, String[] columns,
			String selection, String[] selectionArgs, String orderBy, String limit) {
		
		return new CursorWrapper(getDatabase().query(table, columns, selection, selectionArgs, null, null, orderBy, limit));
	}
}
