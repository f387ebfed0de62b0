package com.elrafen.db;

import com.elrafen.db.annotations.Index;
import com.elrafen.db.annotations.Indexes;
import com.elrafen.db.joins.ManagedJoin;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.StringArrayResultRow;
import com.elrafen.db.joins.StringManagedJoin;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.SortOrder;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.LongColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.validation.ValidationException;
import com.elrafen.ondeck.db.FileLocator;
import com.elrafen.ondeck.util.StringUtil;

import gnu.trove.map.hash.TLongLongHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

/**
 * Abstract class used to represent a local cache for persistent ManagedObjects.<br>
 * <br>
 * All objects are stored locally using an ID.<br>
 * DBIDs of remote objects are also stored, and can be cached to look up <br>
 * local IDs from remote DBIDs.
 * @see ManagedObject
 */
public abstract class POM implements FileLocator {

	public static final Logger log = Logger.getLogger("POM");

	private HashMap<String, TLongLongHashMap> dbidCache = new HashMap<String, TLongLongHashMap>();

	private HashMap<String, ManagedRemoteObject<?>> entityLookupTable = new HashMap<String, ManagedRemoteObject<?>>();

	private final HashMap<String, String> tableSchema = new HashMap<String, String>(100);
	private final HashMap<String, String> indexSchema = new HashMap<String, String>(100);

	public POM() {
	}

	public abstract ManagedObject<?>[] getEntities();

	public abstract void close();

	public abstract int getPendingWriteCount();

	public abstract int setBatchMode(boolean value);

	public abstract void setBatchSize(int n);

	public abstract boolean isInBatchMode();

	public abstract long nextID(ManagedObject<?> entity);

	public abstract void save(ManagedObject<?>... entities) throws ValidationException; 

	public abstract boolean save(ManagedObject<?> ro);

	public abstract int postBatch();

	public abstract <T extends ManagedObject<?>, T2 extends ManagedObject<?>> boolean delete(T entity);

	/**
	 * Use this to remap a TMPID to a DBID.
	 * @param entityName
	 * @param tmpid
	 * @param dbid
	 */
	public void remapByDBID(String entityName, long tmpid, long dbid) {
		// The table is built lazily, so any entity name lookup must be preceded by this call.
		populateLookupTable();
		ManagedRemoteObject<?> obj = entityLookupTable.get(entityName.toLowerCase());
		if (obj == null) {
			log.severe("REMAP: Could not find entity for name " + entityName);
		} else if (this.findAny(obj, ManagedRemoteObject.DBID, tmpid)) {
			// Only the dbid changes; the local id keeps pointing at the same row, so local foreign
			// keys stay valid.
			obj.dbid.set(dbid);
			if (!this.save(obj)) {
				log.severe("Failed to save on remap.");
			}
		} else {
			log.severe(String.format("Invalid remap. No %s with tmpid %d.", obj.getClass().getName(), tmpid));
		}
	}

	/**
	 * Fills the lookup table once with templates of all remote entities, keyed by lower case simple class name.
	 */
	private void populateLookupTable() {
		// Fills only while empty; entities returned by getEntities after the first fill are never
		// added.
		if (entityLookupTable.size() <= 0) {
			for (ManagedObject<?> obj : getEntities()) {
				if (obj instanceof ManagedRemoteObject) {
					String className = obj.getClass().getSimpleName();
					// Keys are lower case simple class names, so callers' names are matched
					// case-insensitively but must equal the class name, not the table name.
					entityLookupTable.put(className.toLowerCase(), (ManagedRemoteObject<?>) obj.makeTemplate());
				}
			}
		}
	}

	public abstract <T extends ManagedObject<?>> void delete(T entity, MatchCriteria... criterias);

	/**
	 * Delete all objects. Equivilant to delete from [table].
	 *
	 */
	public abstract void removeAllObjects();

	/**
	 * Deletes an entity by DBID
	 * @param entityName
	 * @param dbid
	 * @return
	 */
	public boolean delete(String entityName, long dbid) {
		boolean deleted = false;
		String key = entityName.toLowerCase();
		populateLookupTable();
		// The stored template is reused and overwritten by findAny, so concurrent callers would
		// share its state.
		ManagedRemoteObject<?> obj = (ManagedRemoteObject<?>)entityLookupTable.get(key);
		if (obj == null) {
			log.severe("DELETE: Could not find entity named " + key);
		} else {
			if (this.findAny(obj, ManagedRemoteObject.DBID, dbid)) {
				deleted = this.delete(obj);
			} else {
				log.severe(String.format("DELETE: Failed for %s with dbid %d. Object not found.", key, dbid));
			}
		}
		return deleted;
	}

	public boolean existsLocally(ManagedRemoteObject<?> template, long dbid) {
		// In batch mode queued rows may not be in the table yet, so the cache is checked first; a
		// miss still falls through to a table count, which flushes the batch.
		if (isInBatchMode()) {
			String table = template.getTableName();
			TLongLongHashMap cache = dbidCache.get(table);
			if(cache != null && cache.containsKey(dbid)) {
				return true;
			}
		}
		int count = this.getEntityCount(template, ManagedRemoteObject.DBID, dbid);
		return count > 0;
	}

	/**
	 * Load ROs by DBID into an in memory cache.
	 * @param entitiesToCache
	 */	
	public void loadDBIDCache(ManagedRemoteObject<?>...entitiesToCache) {
		// Replaces every cached table, not only the ones passed in.
		clearDBIDCache();
		for (ManagedRemoteObject<?> obj : entitiesToCache) {
			String tableName = obj.getTableName();
			dbidCache.put(tableName, getDBIDMap(obj));
		}
	}

	public void clearDBIDCache() {
		// A fresh map is assigned instead of clearing, so maps handed out earlier keep their
		// contents.
		dbidCache = new HashMap<String, TLongLongHashMap>();
	}

	protected void cacheDBID(ManagedRemoteObject<?> template) {
		String table = template.getTableName();
		TLongLongHashMap cache = dbidCache.get(table);
		// Only tables loaded through loadDBIDCache are updated; other tables are silently skipped.
		if (cache != null) {
			cache.put(template.dbid.get(), template.id.get());
		}

		if (template.id.get() < 1) {
			log.warning("Caching a DBID with an unknown ID");
		}
	}

	/**
	 * Get the local ID of an object, using the DBID cache or a DB lookup.
	 * @param tableName
	 * @param DBID
	 * @return -2147483648 if object was not found.
	 */
	public long getID(String tableName, long DBID) {
		TLongLongHashMap dbids = dbidCache.get(tableName);
		long result;
		if(dbids != null && dbids.containsKey(DBID)) {
			result = dbids.get(DBID);
			// A cached id of 0 or less is treated as unknown and falls through to the database.
			if (result > 0) {
				return result;
			}
		}
		if (this.isInBatchMode()) {
			log.severe("Batch Mode FK lookup of " + tableName + " was not cached for DBID " + DBID);
		}
		// Flushes queued writes so the lookup below can see rows saved in batch mode.
		postBatch();
		final String cond = "dbid = CAST(? AS BIGINT)";
		final String[] args = {Long.toString(DBID)};
		Cursor c = null;
		try {
			c = query(tableName, new String[] { "id" }, cond, args);
			if (c.moveToNext()) {
				// getLong keeps ids above Integer.MAX_VALUE.
				result = c.getLong(0);
				return result;
			} else {
				// Integer.MIN_VALUE signals not found; callers must test for it rather than for 0
				// or -1.
				return -2147483648;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Runs a raw SQL query.
	 */
	public abstract Cursor rawQuery(String sql, String[] selectionArgs);

	private TLongLongHashMap getDBIDMap(ManagedRemoteObject<?> template) {
		// count rows
		int count = getEntityCount(template, true);
		TLongLongHashMap map = new TLongLongHashMap();
		if (count != 0) {
			Cursor c = null;
			try {
				c = query(template.getTableName(), new String[] { "dbid", "id" }, null, null);
				while (c.moveToNext()) {
					// Keys and values are read with getLong, so DBIDs and ids are held as 64 bit
					// values.
					map.put(c.getLong(0), c.getLong(1));
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return map;
	}

	public abstract <T extends ManagedObject<?>> boolean findAny(T template, LongColumnSpec<?> column, long value);

	/**
	 * Finds the first text column that is equal to the value.
	 * @param <T>
	 * @param template
	 * @param column
	 * @param value
	 */
	public abstract <T extends ManagedObject<?>> boolean findAny(T template, StringColumnSpec<?> column, String value);

	public abstract <T extends ManagedObject<?>> boolean findAny(T template, IntColumnSpec<?> column, int value);

	/**
	 * Finds all entities matching a column value.
	 * @param template
	 * @param column
	 * @param value
	 * @return
	 */
	public <T extends ManagedObject<?>> ArrayList<T> getAll(T template, LongColumnSpec<?> column, long value) {
		ArrayList<T> rv = new ArrayList<T>();
		getAll(template, rv, column, value);
		return rv;
	}

	public abstract <T extends ManagedObject<?>> ArrayList<T> getAll(T template);

	public abstract <T extends ManagedObject<?>> ArrayList<T> getAll(T template, MatchCriteria[] criterias, SortOrder[] order);

	/**
	 * Finds all entities matching a column value.
	 * @param template
	 * @param listToFill
	 * @param column
	 * @param value
	 */
	public abstract <T extends ManagedObject<?>> void getAll(T template, ArrayList<? super T> listToFill, LongColumnSpec<?> column, long value);

	public abstract String getColumnAsString(String tableName, long id, String columnName, String defaultValue);

	public abstract <T extends ManagedObject<?>> void getAllPaginated(T template, ArrayList<T> listToFill, int offset, int count);

	/**
	 * Retrieve a list of objects from a raw SQL query.
	 * @see SQLiteDatabase#query(String,java.lang.String[],java.lang.String,java.lang.String[],java.lang.String,java.lang.String,java.lang.String)
	 */
	public abstract Cursor query(String table, String[] columns, String selection, String[] selectionArgs);

	/**
	 * Convenience method to return the number of objects whose boolean column equals the value.
	 * @param obj
	 * @param column
	 * @param value
	 * @return
	 */
	public int getEntityCount(ManagedObject<?> obj, BooleanColumnSpec<?> column, boolean value) {
		postBatch();
		int rv = 0;
		Cursor c = null;
		try {
			// Booleans are stored as 1 or 0, hence the mapped argument and integer cast.
			c = rawQuery(String.format("SELECT count(*) FROM %s WHERE %s = CAST(? AS INTEGER)", obj.getTableName(), column.getName()), new String[] { value ? "1" : "0" });
			if (c.moveToNext()) {
				rv = c.getInt(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return rv;
	}

	public int getEntityCount(ManagedObject<?> obj, LongColumnSpec<?> column, long value) {
		postBatch();
		int rv = 0;
		Cursor c = null;
		try {
			c = rawQuery(String.format("SELECT count(*) FROM %s WHERE %s = CAST(? AS BIGINT)", obj.getTableName(), column.getName()), new String[] { Long.toString(value) });
			if (c.moveToNext()) {
				rv = c.getInt(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return rv;
	}
	/**
	 * Convenience method to return the number of rows in the provided object table.
	 * @return
	 */
	public int getEntityCount(ManagedObject<?> obj) {
		return getEntityCount(obj, false);
	}

	public int getEntityCount(ManagedObject<?> obj, boolean ignoreBatchQueue) {
		if(!ignoreBatchQueue) {
			postBatch();
		}
		int rv = 0;
		Cursor c = null;
		try {
			c = rawQuery(String.format("SELECT count(*) FROM %s", obj.getTableName()), new String[0]);
			if (c.moveToNext()) {
				rv = c.getInt(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return rv;
	}

	/**
	 * Convenience method to return the number of rows in the provided object table using a user defined filter
	 * @return
	 */
	public int getEntityCount(ManagedObject<?> obj, MatchCriteria[] criterias) {
		postBatch();
		String[][] values = new String[1][];
		// values is a one element holder that toConditionValues fills with the bind arguments
		// matching the condition placeholders.
		String condition = MatchCriteria.toConditionValues(criterias, values);
		int rv = 0;
		Cursor c = null;
		try {
			c = rawQuery(String.format("SELECT count(*) FROM %s WHERE %s", obj.getTableName(), condition),values[0]);
			if (c.moveToNext()) {
				rv = c.getInt(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return rv;
	}

	/**
	 * Retrieves the minimum value of a column within a table
	 * @param table The table storing the entity in question
	 * @param column the column to find the min value.
	 * @return The min value. Might be negative.
	 */
	public abstract int getMinimum(String table, String column);

	/**
	 * Create the database, by iterating over all entities and creating tables, columns and indexes.
	 *
	 */
	public void buildOrUpgradeDatabase(int dbVersion) {
		// The schema cache is cleared before, after creating tables and after upgrades, since each
		// step changes sqlite_master and stale entries would hide new tables.
		clearSchemaCache();
		DBMetadata md = new DBMetadata();
		// The metadata table must exist before the version can be saved or read.
		if (!doesTableExist("tuorm_meta")) {
			createTable(md);
		}

		// A missing idsequence table marks a new database; only then are all entity tables created
		// at the current version.
		if (!doesTableExist("idsequence")) {
			log.fine("Creating new database");
			execSQL("CREATE TABLE idsequence (tablename TEXT, lastID BIGINT)");
			md.version.set(dbVersion);
			this.save(md);
			ManagedObject<?>[] entities = this.getEntities();
			for(ManagedObject<?> e : entities) {
				if (!doesTableExist(e.getTableName())) {
					log.fine("Creating table and indeces for " + e.getTableName());
					createTable(e);
					makeIndeces(e);
				}
			}
		}

		// A database without a metadata row is treated as version 1 and stamped with dbVersion, so
		// no upgrade runs for it.
		int currentVersion = 1; // set to 1 for new db tables
		if(this.findAny(md, DBMetadata.VID, 1L)) {
			currentVersion = md.version.get();
		} else {
			md.vid.set(1L);
			md.version.set(dbVersion);
			this.save(md);
		}
		clearSchemaCache();

		// onUpgrade only adds tables, columns and indexes; it never removes or alters existing
		// columns.
		if(currentVersion < dbVersion) {
			log.info("Database init/upgrade from version " + currentVersion + " to " + dbVersion);
			onUpgrade(currentVersion, dbVersion);
			clearSchemaCache();
		}
	}

	private void refreshSchemaCache() {
		clearSchemaCache();
		Cursor c = null;
		try {
			int tc, nc, sc;
			c = query("sqlite_master", new String[] { "type", "name", "sql" }, null, null);
			tc = c.getColumnIndex("type");
			nc = c.getColumnIndex("name");
			sc = c.getColumnIndex("sql");
			while (c.moveToNext()) {
				if (c.getString(tc).equalsIgnoreCase("table")) {
					// Names and DDL are stored lower case so lookups and index DDL comparisons
					// ignore case.
					tableSchema.put(c.getString(nc).toLowerCase(), c.getString(sc).toLowerCase());
				} else if (c.getString(tc).equalsIgnoreCase("index")) {
					indexSchema.put(c.getString(nc).toLowerCase(), c.getString(sc).toLowerCase());
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private void clearSchemaCache() {
		tableSchema.clear();
		indexSchema.clear();
	}

	/**
	 * Turns batch mode off.
	 *
	 */
	public void onCreate() {
		setBatchMode(false);
	}

	private void makeIndeces(ManagedObject<?> e) {
		Class<?> c = e.getClass();
		String tableName = e.getTableName();
		HashSet<String> createdNames = new HashSet<String>();
		// Walks from the concrete class up to Object so inherited @Indexes apply; names seen in a
		// subclass win over the same name on a superclass.
		do {
			Indexes is = c.getAnnotation(Indexes.class);
			if (is != null) {
				Index[] indecesToCreate = is.value();
				for (Index index : indecesToCreate) {
					String columns = StringUtil.join(index.columnNames(), ",");
					// The index name derives from table and columns, e.g. job with columns
					// occasion,name gives job_occasion_name.
					String indexName = tableName + "_" +  StringUtil.join(index.columnNames(), "_");
					// skip some already created indeces
					if(createdNames.contains(indexName)) {
						log.fine(String.format("Skipping index %s. Already created in subclass", indexName));
						continue;
					} else {
						log.fine(String.format("Creating index %s from annotation on class %s", indexName, c.getName()));
						createdNames.add(indexName);
					}

					// A non-unique index yields a double space after CREATE; doesIndexMatch
					// compares text exactly, so this form must stay consistent with what SQLite
					// stored.
					String ddl = String.format("CREATE %s INDEX %s ON %s(%s)", index.unique() ? "UNIQUE" : "", indexName, tableName, columns);
					// An index whose stored DDL differs is dropped and rebuilt, so changing
					// uniqueness or column order recreates it.
					if(!doesIndexMatch(indexName, ddl)) {
						if(doesIndexExist(indexName)) {
							this.execSQL("DROP INDEX " + indexName);
						}
						log.fine(ddl);
						execSQL(ddl);
					}
				}
			}
			c = c.getSuperclass();
		} while (c != Object.class);
	}
	/**
	 * Create a table, based on the Object specification.
	 */
	private void createTable(ManagedObject<?> e) {
		String sql = getCreateDDL(e);
		log.fine(sql);
		execSQL(sql);
	}

	private String getCreateDDL(ManagedObject<?> e) {
		ArrayList<?> specs =  e.getColumnSpecs();
		int ncols = specs.size();
		StringBuffer rv = new StringBuffer("CREATE TABLE ");
		rv.append(e.getTableName());
		rv.append("(");
		for (int i = 0; i < ncols; i++) {
			ColumnSpec<?> spec = (ColumnSpec<?>) specs.get(i);
			rv.append(spec.toString());
			if (i < ncols - 1) {
				rv.append(",");
			}
		}
		rv.append(")");
		return rv.toString();
	}

	/**
	 * Execute a non-query SQL statement.
	 * @param sqlStatement A single execSQL compliant statement.
	 */
	public abstract void execSQL(String sqlStatement);

	public abstract void execSQL(String sqlStatement, String[] parameters);

	/**
	 * Test if a table name exists.
	 * @param tableName
	 * @return
	 */
	public boolean doesTableExist(String tableName) {
		if(tableSchema.size() == 0) {
			refreshSchemaCache();
		}
		boolean rv = tableSchema.containsKey(tableName.toLowerCase());
		if(!rv) {
			log.fine(tableName + " is missing");
		}
		return rv;
	}

	/**
	 * Test if a table and column combination exist.
	 * @param tableName
	 * @param columnName
	 * @return
	 */
	public boolean doesTableColumnExist(String tableName, String columnName) {
		if(tableSchema.size() == 0) {
			refreshSchemaCache();
		}
		String sql = tableSchema.get(tableName.toLowerCase());
		boolean rv;
		if(sql == null) {
			rv = false;
			log.fine(tableName + "." + columnName + " is missing");
		} else {
			// Matches the column name preceded by a paren, comma or space and followed by a space,
			// so a name that is a suffix of another column, after a space, can still match.
			rv = sql.matches("(?i).*[(, ]" + columnName + " .*");
			if(!rv) {
				log.fine(tableName + "." + columnName + " is missing");
			}
		}

		return rv;
	}

	/**
	 * Determine if an index with a specific name currently exists.
	 * @param indexName
	 * @return True is the index exists
	 */
	public boolean doesIndexExist(String indexName) {
		if(indexSchema.size() == 0) {
			refreshSchemaCache();
		}
		boolean rv = indexSchema.containsKey(indexName.toLowerCase());
		if(!rv) {
			log.fine("Index " + indexName + " is missing.");
		}
		return rv;
	}

	/**
	 * Determine if an existing index is up to date
	 * @param indexName The name of the index
	 * @param ddl The expected DDL to create the index
	 * @return true if the index exists and has the exact same DDL.
	 */
	public boolean doesIndexMatch(String indexName, String ddl) {
		if(indexSchema.size() == 0) {
			refreshSchemaCache();
		}
		String sql = indexSchema.get(indexName.toLowerCase());
		// A missing index gives null, which never equals the DDL, so it reports false.
		boolean rv = ddl.toLowerCase().equals(sql);
		if(!rv) {
			log.fine("Index " + indexName + " is missing or changed.");
		}
		return rv;
	}
	
	public abstract void startTransaction();
	
	public abstract boolean isInTransaction();

	public abstract void commitTransaction();
	
	public abstract void rollbackTransaction();
	
	public void onUpgrade(int oldVersion, int newVersion) {
		ManagedObject<?>[] entities = this.getEntities();
		for(ManagedObject<?> e : entities) {
			String tableName = e.getTableName();
			if (!doesTableExist(tableName)) {
				log.fine("Adding table with indeces: " + tableName);
				createTable(e);
				makeIndeces(e);
			} else {
				String[] cols = e.getColumnNames();
				for(String column : cols) {
					if (!doesTableColumnExist(tableName, column)) {
						log.fine("Adding column " + column + " to " + tableName);
						addColumn(e, column);
					}
				}
				// just make sure
				makeIndeces(e);
			}
		}
		DBMetadata md = new DBMetadata();
		// Reuses the first metadata row so the version is updated rather than a second row
		// inserted.
		ArrayList<DBMetadata> existing = getAll(md);
		if(existing.size() > 0) {
			md = existing.get(0);
		} else {
			md.vid.set(1L);
		}
		md.version.set(newVersion);
		this.save(md);
	}

	private void addColumn(ManagedObject<?> e, String column) {
		for(ColumnSpec<?> spec : e.getColumnSpecs()) {
			if(spec.getName().equals(column)) {
				// column is new
				String sql = String.format("ALTER TABLE %s ADD COLUMN %s", e.getTableName(), spec.toString());
				log.fine(sql);
				execSQL(sql);
				// ALTER TABLE leaves existing rows null, so the default is written into every row
				// explicitly.
				if(spec.hasDefaultValue()) {
					// update the table if default value specified.
					sql = String.format("UPDATE %s SET %s = ?", e.getTableName(), spec.getName());
					log.fine(sql);
					execSQL(sql, new String[] { spec.getDefaultValue().toString() });
				}
				break;
			}
		}
	}

	public abstract <T extends EditableRemoteObject<?>> void getAllExcludingDeleted(T template, List<? super T> listToFill, LongColumnSpec<?> column, long value, SortOrder[] orderBy);

	public <T extends EditableRemoteObject<?>> ArrayList<T> getAllExcludingDeleted(T template, LongColumnSpec<?> column, long value, SortOrder[] orderBy) {
		ArrayList<T> rv = new ArrayList<T>();
		getAllExcludingDeleted(template, rv, column, value, orderBy);
		return rv;
	}

	public abstract Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having);

	public abstract long getDBID(String tableName, long id);

	public abstract <T extends ManagedObject<T>> ManagedResultSet<T> getManagedResult(T from, MatchCriteria[] where, SortOrder[] order);

	public abstract <S extends ManagedResultRow> ManagedResultSet<S> getManagedResult(ManagedJoin<S> join);

	public abstract ManagedResultSet<StringArrayResultRow> getManagedResult(
			StringManagedJoin join);
	
	public abstract <T extends ManagedObject<?>> ArrayList<T> getAll(T template, MatchCriteria[] where, SortOrder[] order, int max);

	public abstract File getDBFile();
}
