/*
 * Adds local edit tracking to server-backed rows. Property changes arrive in propertyChanged,
 * which calls touch unless the object is loading or the column is a key or tracking column;
 * loading is bracketed by beforeObjectLoad and onObjectLoad, or done inside fill. The sync selects
 * rows with the criteria methods, writes them with getXMLAttributes and stream, then marks them
 * clean or deletes them. Temporary ids come from nextDBID's per-table counter, shared by all
 * instances.
 */
package com.elrafen.db;

import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.LongColumnSpec;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * A remote object that can also be changed on the device and sent back to the server by the sync.
 * Every change of a column marks the row locally modified and stamps its modification time;
 * loading a row and markClean() do not. A row the server has not numbered yet carries a negative
 * temporary dbid, sent as tmpid until the server remaps it. A delete of a numbered row waits for
 * the sync in the column deleteOnSync.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class EditableRemoteObject<T extends EditableRemoteObject<T>> extends ManagedRemoteObject<T> {

	public static final BooleanColumnSpec DELETE_ON_SYNC = new BooleanColumnSpec("deleteOnSync", false);
	public static final BooleanColumnSpec LOCALLY_MODIFIED = new BooleanColumnSpec("locallyModified", false);
	/** Epoch milliseconds, so that a change made in the same second as a sync's start still sorts before it. */
	public static final LongColumnSpec MODIFIED_TIME = new LongColumnSpec("modifiedTime");

	// Inherited columns come first, then these three, in the same order as getProperties.
	public static final ArrayList<ColumnSpec<?>> columns =
		initializeColumns(ManagedRemoteObject.columns, DELETE_ON_SYNC, LOCALLY_MODIFIED, MODIFIED_TIME);

	/**
	 * The last temporary dbid handed out per table, so that rows made before any of them is saved
	 * still get distinct ids.
	 */
	private static final HashMap<String, Long> lastTemporaryDBIDs = new HashMap<String, Long>();

	public final BooleanProperty<T> deleteOnSync = new BooleanProperty<T>((T) this, DELETE_ON_SYNC);
	public final BooleanProperty<T> locallyModified = new BooleanProperty<T>((T) this, LOCALLY_MODIFIED);
	public final LongProperty<T> modifiedTime = new LongProperty<T>((T) this, MODIFIED_TIME);

	/**
	 * Set while the properties are filled from stored values, which are no local change.
	 */
	private boolean loading = false;

	public EditableRemoteObject(long dbid) {
		super();
		// DBID is excluded in propertyChanged, so setting it does not mark the row modified.
		this.dbid.set(dbid);
	}

	/**
	 * With a POM and generateDBID, the object is a new row of this device: it gets a temporary
	 * dbid and counts as locally modified.
	 */
	public EditableRemoteObject(POM pom, boolean generateDBID) {
		super();
		if (pom != null && generateDBID) {
			// Set without a change event; touch then stamps the new row as modified now.
			dbid.setWithoutChangeEvent(nextDBID(pom, getTableName()));
			touch();
		}
	}

	/**
	 * A new negative dbid for a row of the table: below every stored dbid and every one handed out
	 * before.
	 */
	public static synchronized long nextDBID(POM pom, String table) {
		// E.g. a stored minimum of -3 gives -4; a minimum of 5 (no negatives) or no rows at all
		// gives -1.
		int min = pom.getMinimum(table, DBID.getName());
		// getMinimum gives Integer.MIN_VALUE when it finds nothing.
		long next = (min < 0 && min != Integer.MIN_VALUE) ? min - 1L : -1L;
		Long last = lastTemporaryDBIDs.get(table);
		// An id handed out but not yet saved is missing from the stored minimum: last -4 with
		// stored minimum -3 gives -5 rather than -4 again.
		if (last != null && last <= next)
			next = last - 1;
		// Recorded even when the stored minimum won, so the next call starts below it.
		lastTemporaryDBIDs.put(table, next);
		return next;
	}

	/**
	 * The properties written as attributes when a modified row is sent.
	 */
	public abstract ManagedObjectProperty<?>[] getPropertiesForXMLAttributes();

	@Override
	public void propertyChanged(ColumnSpec spec) {
		// The base handling runs first. touch sets locallyModified and modifiedTime, whose changes
		// come back here; excluding those two columns ends that recursion.
		super.propertyChanged(spec);
		// The local and remote keys and the tracking columns themselves are no edit.
		if (!loading && spec != ID && spec != DBID && spec != LOCALLY_MODIFIED && spec != MODIFIED_TIME)
			touch();
	}

	@Override
	public void beforeObjectLoad() {
		super.beforeObjectLoad();
		// Values set from here until onObjectLoad are stored values, not edits; the flag is
		// cleared before super.onObjectLoad runs.
		loading = true;
	}

	@Override
	public void onObjectLoad(Cursor c) {
		loading = false;
		super.onObjectLoad(c);
	}

	/**
	 * As ManagedObject.fill, but the copied values are stored values, no local change.
	 */
	@Override
	public T fill(POM em, ManagedResultSet<?> r, int row) {
		T rv = makeTemplate();
		EditableRemoteObject<?> target = rv;
		// rv is a T, through which Java gives no access to this class's private field; the
		// EditableRemoteObject<?> reference reaches it. Setting it on the new object keeps the
		// copied values from calling touch.
		target.loading = true;
		try {
			for (ManagedObjectProperty p : rv.getProperties())
				r.copyResultSetColumnToManagedObject(rv, p, row);
		} finally {
			// In finally, so a failed copy does not leave the object ignoring later edits.
			target.loading = false;
		}
		return rv;
	}

	/**
	 * Marks the row changed now, even if no column changed.
	 */
	public void touch() {
		// Both sets call back into propertyChanged, which skips these columns.
		locallyModified.set(true);
		modifiedTime.set(new Date().getTime());
	}

	/**
	 * The row matches the server again: it is no longer sent.
	 */
	public void markClean() {
		// modifiedTime keeps its last value.
		locallyModified.set(false);
	}

	public boolean isLocallyModified() {
		return locallyModified.get();
	}

	public boolean isDeleted() {
		return deleteOnSync.get();
	}

	/**
	 * A row the server knows is kept, marked, until the sync has sent its delete; any other row is
	 * deleted at once.
	 */
	public void scheduleDelete(POM pom) {
		// Zero or above is a server id, so the row stays, marked, until the sync sends the delete;
		// a negative temporary id was never sent, so the row is removed now.
		if (dbid.get() > -1) {
			deleteOnSync.set(true);
			pom.save(this);
		} else {
			pom.delete(this);
		}
	}

	public void undelete() {
		deleteOnSync.set(false);
	}

	/**
	 * Qualified by the table name, so it also works in joins.
	 */
	public MatchCriteria isDeletedCriteria(boolean deleted) {
		return deleteOnSync.equalCriteria(deleted);
	}

	public MatchCriteria isLocallyModifiedCriteria() {
		return locallyModified.equalCriteria(true);
	}

	/**
	 * Rows last changed before the time.
	 */
	public MatchCriteria wasChangedBeforeTime(Date time) {
		// The time is bound as epoch milliseconds, the unit modifiedTime stores; only strictly
		// earlier rows match.
		return new MatchCriteria(String.format("%s < ?", modifiedTime.getFullyQualifiedColumnName()), Long.toString(time.getTime()));
	}

	public MatchCriteria wasDeletedBeforeTimeCriteria(boolean deleted, Date time) {
		return MatchCriteria.AND(isDeletedCriteria(deleted), wasChangedBeforeTime(time));
	}

	public MatchCriteria wasLocallyModifiedBeforeTime(Date time) {
		return MatchCriteria.AND(isLocallyModifiedCriteria(), wasChangedBeforeTime(time));
	}

	/**
	 * The id (tmpid while negative), then op="delete" for a pending delete, else the pushed
	 * attributes of a modified row.
	 */
	@Override
	public String getXMLAttributes(POM em) {
		StringBuilder rv = new StringBuilder();
		// E.g. dbid -4 gives tmpid="-4" and dbid 42 gives dbid="42".
		if (dbid.get() < 0)
			rv.append(String.format(" tmpid=\"%d\"", dbid.get()));
		else
			rv.append(String.format(" dbid=\"%d\"", dbid.get()));
		// A pending delete sends no attributes even if the row was also edited; an unmodified row,
		// or one without pushed properties, sends its id alone.
		if (deleteOnSync.get()) {
			rv.append(" op=\"delete\"");
		} else if (locallyModified.get() && getPropertiesForXMLAttributes() != null) {
			for (ManagedObjectProperty<?> p : getPropertiesForXMLAttributes())
				rv.append(" ").append(p.getAsXMLAttribute(em));
		}
		return rv.toString();
	}

	/**
	 * A pending delete is sent as its id and op alone, without children.
	 */
	@Override
	public void stream(PrintWriter out, POM em, boolean format, int indentLevel) {
		if (isDeleted())
			out.print(getClosedXMLTag(em, format, indentLevel));
		else
			super.stream(out, em, format, indentLevel);
	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(), deleteOnSync, locallyModified, modifiedTime);
	}
}
