/*
 * Wraps another POM and forwards almost every persistence call to it unchanged, so callers can
 * hold this object while the target manager is set or replaced through setEntityManager. The
 * exceptions are getDBID and getID, which keep per-table maps keyed by table name and answer
 * repeated lookups from memory instead of asking the wrapped manager again. clearDBIDCache is the
 * only method that empties those maps, and it also clears the wrapped manager's own cache.
 * setEntityManager must run before any other call, because every method dereferences em.
 */
package com.elrafen.db.android;

import com.elrafen.db.Cursor;
import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedJoin;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.StringArrayResultRow;
import com.elrafen.db.joins.StringManagedJoin;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.SortOrder;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.LongColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.validation.ValidationException;
import com.elrafen.ondeck.db.FileBackedEntity;

import gnu.trove.map.hash.TLongLongHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProxiedPOM extends POM {

	/**
	 * Target of every forwarded call; null until setEntityManager runs. Replacing it does not
	 * empty dbidMap or idMap, so lookups cached from the earlier manager stay in place.
	 */
	POM em;
	/**
	 * Per-table cache of pk to DBID lookups. Each table's map is created on first use and is
	 * emptied by clearDBIDCache along with the wrapped manager's cache.
	 */
	private HashMap<String, TLongLongHashMap> dbidMap = new HashMap<String, TLongLongHashMap>();
	/**
	 * Per-table cache of DBID to pk lookups, kept apart from dbidMap because the key spaces
	 * differ. Like dbidMap, it is emptied by clearDBIDCache.
	 */
	private HashMap<String, TLongLongHashMap> idMap = new HashMap<String, TLongLongHashMap>();
	
	/**
	 * Can be called again later, and every call after that goes straight to the new manager.
	 */
	public void setEntityManager(POM em) {
		this.em = em;
	}
	
	
	/**
	 * Final, so subclasses cannot change how saves reach the wrapped manager; any
	 * ValidationException it throws passes through unchanged.
	 */
	@Override
	public final void save(ManagedObject<?>... objects)
			throws ValidationException {
		em.save(objects);
	}


	/**
	 * Also final; the boolean result is whatever the wrapped manager reports.
	 */
	@Override
	public final boolean save(ManagedObject<?> obj) {
		return em.save(obj);
	}


	@Override
	public int getMinimum(String table, String column) {
		return em.getMinimum(table, column);
	}


	@Override
	public int getEntityCount(ManagedObject<?> obj, BooleanColumnSpec<?> spec, boolean value) {
		return em.getEntityCount(obj, spec, value);
	}


	@Override
	public int getEntityCount(ManagedObject<?> obj) {
		return em.getEntityCount(obj);
	}


	@Override
	public int getEntityCount(ManagedObject<?> obj, boolean ignoreBatchQueue) {
		return em.getEntityCount(obj, ignoreBatchQueue);
	}


	@Override
	public boolean existsLocally(ManagedRemoteObject<?> template, long dbid) {
		return em.existsLocally(template, dbid);
	}


	/**
	 * The wrapped manager is cleared first, then both local maps, so after this call each table
	 * and key is looked up once more through em before it is cached again.
	 */
	@Override
	public void clearDBIDCache() {
		em.clearDBIDCache();
		dbidMap.clear();
		idMap.clear();
	}


	@Override
	public <T extends ManagedObject<?>> boolean findAny(T template,
			LongColumnSpec<?> column, long value) {
		return em.findAny(template, column, value);
	}


	@Override
	public <T extends ManagedObject<?>> ArrayList<T> getAll(T template) {
		return em.getAll(template);
	}


	@Override
	public <T extends ManagedObject<?>> ArrayList<T> getAll(T template,
			MatchCriteria[] criteria, SortOrder[] order) {
		return em.getAll(template, criteria, order);
	}


	@Override
	public <T extends ManagedObject<?>> ArrayList<T> getAll(T template,
			MatchCriteria[] criteria, SortOrder[] order, int limit) {
		return em.getAll(template, criteria, order, limit);
	}


	@Override
	public <T extends ManagedObject<?>> void getAll(T template,
			ArrayList<? super T> acc, LongColumnSpec<?> column, long value) {
			em.getAll(template, acc, column, value);
	}


	/**
	 * Forwards only; dbidMap and idMap keep their entries.
	 */
	@Override
	public void removeAllObjects() {
		em.removeAllObjects();
	}


	@Override
	public <T extends ManagedObject<?>> boolean findAny(T template,
			StringColumnSpec<?> column, String value) {
		return em.findAny(template, column, value);
	}


	/**
	 * Caches whatever the wrapped manager returns, including a not-found result, so a row added
	 * later under a cached pk still reports the old value until clearDBIDCache is called.
	 */
	@Override
	public long getDBID(String tableName, long pk) {
		// A table's map is created on its first lookup with an initial capacity of 400, so tables
		// that are never queried hold no map.
		TLongLongHashMap lookup = dbidMap.get(tableName);
		if(lookup == null) {
			lookup = new TLongLongHashMap(400);
			dbidMap.put(tableName, lookup);
		}
		
		// The -1 is always overwritten, either by the cached value or by the wrapped manager's
		// answer.
		long rv = -1;
		// Testing contains before reading matters because a Trove map returns its no-entry value,
		// 0 by default, for a missing key. For example, the first getDBID("t", 5) misses, asks em
		// and stores its answer under 5, and a second getDBID("t", 5) returns that stored answer
		// without calling em.
		if(lookup.contains(pk)) {
			rv = lookup.get(pk);
		} else {
			rv = em.getDBID(tableName, pk);
			lookup.put(pk, rv);
		}
		return rv;
	}


	@Override
	public String getColumnAsString(String tableName, long pk, String columnName, String defaultValue) {
		return em.getColumnAsString(tableName, pk, columnName, defaultValue);
	}


	/**
	 * Mirrors getDBID in the other direction, using idMap, and likewise caches whatever em
	 * returns, not-found results included, until clearDBIDCache runs.
	 */
	@Override
	public long getID(String tableName, long DBID) {
		TLongLongHashMap lookup = idMap.get(tableName);
		if(lookup == null) {
			lookup = new TLongLongHashMap(400);
			idMap.put(tableName, lookup);
		}
		
		long rv = -1;
		if(lookup.contains(DBID)) {
			rv = lookup.get(DBID);
		} else {
			// Only a miss reaches em, and its answer is stored under this DBID so later calls for
			// the same table and DBID skip em.
			rv = em.getID(tableName, DBID);
			lookup.put(DBID, rv);
		}
		return rv;
	}


	@Override
	public <T extends EditableRemoteObject<?>> ArrayList<T> getAllExcludingDeleted(
			T template, LongColumnSpec<?> column, long value, SortOrder[] order) {
		return em.getAllExcludingDeleted(template, column, value, order);
	}


	@Override
	public ManagedResultSet<StringArrayResultRow> getManagedResult(
			StringManagedJoin join) {
		return em.getManagedResult(join);
	}


	@Override
	public <S extends ManagedResultRow> ManagedResultSet<S> getManagedResult(
			ManagedJoin<S> join) {
		return em.getManagedResult(join);
	}


	@Override
	public <T extends ManagedObject<T>> ManagedResultSet<T> getManagedResult(
			T template, MatchCriteria[] matchCriteria, SortOrder[] sortOrder) {
		return em.getManagedResult(template, matchCriteria, sortOrder);
	}


	/**
	 * The int returned is whatever the wrapped manager reports for the switch.
	 */
	@Override
	public int setBatchMode(boolean onOff) {
		return em.setBatchMode(onOff);
	}


	@Override
	public void setBatchSize(int sz) {
		em.setBatchSize(sz);
	}


	@Override
	public int getPendingWriteCount() {
		return em.getPendingWriteCount();
	}


	/**
	 * Reports the wrapped manager's description, so logs show that manager rather than this proxy.
	 */
	@Override
	public String toString() {
		return em.toString();
	}


	@Override
	public <T extends ManagedObject<?>, T2 extends ManagedObject<?>> boolean delete(
			T obj) {
		return em.delete(obj);
	}


	@Override
	public <T extends ManagedObject<?>> void delete(T template,
			MatchCriteria... criteria) {
		em.delete(template, criteria);
	}


	@Override
	@Deprecated
	public Cursor rawQuery(String sql, String[] args) {
		return em.rawQuery(sql, args);
	}


	@Override
	public <T extends ManagedObject & FileBackedEntity> File getLocation(
			T entity) {
		return em.getLocation(entity);
	}


	@Override
	public <T extends ManagedObject & FileBackedEntity> File getFile(T entity,
			String suffix, String extension) {
		return em.getFile(entity, suffix, extension);
	}


	@Override
	public long nextID(ManagedObject<?> obj) {
		return em.nextID(obj);
	}


	@Override
	public ManagedObject<?>[] getEntities() {
		return em.getEntities();
	}


	@Override
	public void close() {
		em.close();
	}


	@Override
	public <T extends ManagedObject<?>> void getAllPaginated(T template,
			ArrayList<T> resultHolder, int limit, int offset) {
		em.getAllPaginated(template,  resultHolder, limit, offset);		
	}


	/**
	 * Fills only the wrapped manager's cache; dbidMap and idMap still fill lazily through getDBID
	 * and getID.
	 */
	@Override
	public void loadDBIDCache(ManagedRemoteObject<?>... entitiesToCache) {
		em.loadDBIDCache(entitiesToCache);
		
	}


	@Override
	public boolean isInBatchMode() {
		return em.isInBatchMode();
	}


	@Override
	public int postBatch() {
		return em.postBatch();
	}


	@Override
	public Cursor query(String tableName, String[] columnNames,
			String condition, String[] values) {
		return em.query(tableName, columnNames, condition, values);
	}


	@Override
	public  void execSQL(String sql, String[] args) {
		em.execSQL(sql, args);
	}

	@Override
	public void execSQL(String sql) {
		em.execSQL(sql);
	}

	@Override
	public Cursor query(String tableName, String[] columnNames,
			String condition, String[] values, String order, String limit) {
		return em.query(tableName, columnNames, condition, values, order, limit);
	}

	@Override
	public File getDBFile() {
		return em.getDBFile();
	}


	@Override
	public boolean isInTransaction() {
		return em.isInTransaction();
	}


	@Override
	public void startTransaction() {
		em.startTransaction();
	}


	@Override
	public void commitTransaction() {
		em.commitTransaction();
	}


	@Override
	public void rollbackTransaction() {
		em.rollbackTransaction();
	}


	@Override
	public <T extends EditableRemoteObject<?>> void getAllExcludingDeleted(
			T template, List<? super T> accumulator, LongColumnSpec<?> column,
			long value, SortOrder[] order) {
		em.getAllExcludingDeleted(template, accumulator, column, value, order);
		
	}


	@Override
	public <T extends ManagedObject<?>> boolean findAny(T template,
			IntColumnSpec<?> column, int value) {
		return em.findAny(template, column, value);
	}
}
