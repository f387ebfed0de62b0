/*
 * Presents several ManagedResultSets, added in order, as one concatenated result set. Each read
 * finds the part holding a visible row by walking the parts' current counts, then forwards the
 * call with the offset inside that part, so each part's own filter and sort still apply. Column
 * layout comes from the first part only. Sorting, row-source access and copying into managed
 * objects are refused.
 */
package com.elrafen.db.joins;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.DateProperty;
import com.elrafen.db.properties.DoubleProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.properties.TimestampProperty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class ResultSetUnion<T extends ManagedResultRow> extends ManagedResultSet<T> {

	/**
	 * Parts in concatenation order; the inherited block storage stays empty.
	 */
	ArrayList<ManagedResultSet<T>> union = new ArrayList<ManagedResultSet<T>>(3);

	public void add(ManagedResultSet<T> obj)  {
		union.add(obj);
	}
	
	private static class Location<T extends ManagedResultRow> {
		public final ManagedResultSet<T> set;
		public final int offset;
		public Location(ManagedResultSet<T> set,int offset) {
			this.set = set;
			this.offset = offset;
		}
	}
	
	/**
	 * Walks the parts and subtracts their counts: with parts of 3 and 5 rows, row 4 skips the
	 * first part and maps to offset 1 of the second. Returns null when row is at or past the
	 * total.
	 */
	private Location<T> get(int row) {
		int skipped = 0;
		for(ManagedResultSet<T> s : union) {
			int sz = s.getCount();
			if (skipped + sz > row)
				return new Location<T>(s, row - skipped);
			skipped += sz;
		}
		return null;
	}
	
	/**
	 * Refused because the inherited version reads stored blocks directly, and a union has none.
	 */
	public void copyResultSetColumnToManagedObject(ManagedObject<?> rv, ManagedObjectProperty<?> p, int row) {
		throw new RuntimeException("Results must be materialized before being placed into a union!");
	}
	
	public int getCount() {
		// The total is taken from the parts' counts at each call, so filtering a part later is
		// reflected.
		int sum = 0;
		for(ManagedResultSet<T> s : union) {
			sum += s.getCount();
		}
		return sum;
	}

	/**
	 * Uses the first part only, so every part is expected to share its column order.
	 */
	public int getColumnIndex(ManagedObjectProperty<?> p) {
		return union.get(0).getColumnIndex(p);
	}
	
	public boolean getBoolean(int row, int col) {
		Location<T> loc = get(row);
		return loc.set.getBoolean(loc.offset, col);
	}
	
	public int getInt(int row, int col) {
		Location<T> loc = get(row);
		return loc.set.getInt(loc.offset, col);
	}
	
	public long getLong(int row, int col) {
		Location<T> loc = get(row);
		return loc.set.getLong(loc.offset, col);
	}
	
	public String getString(int row, int col) {
		Location<T> loc = get(row);
		return loc.set.getString(loc.offset, col);
	}
	
	public double getDouble(int row, int col) {
		Location<T> loc = get(row);
		return loc.set.getDouble(loc.offset, col);
	}
	
	public Date getDate(int row, int col) {
		Location<T> loc = get(row);
		return loc.set.getDate(loc.offset, col);
	}
	
	public Date getTimestamp(int row, int col) {
		Location<T> loc = get(row);
		return loc.set.getTimestamp(loc.offset, col);
	}
	
	/**
	 * The typed getters forward the property itself, so each part resolves its own column index.
	 * Inherited property getters that are not overridden, such as the long and gender ones, call
	 * this class's getColumnIndex and getLong or getInt, so they still route through the parts.
	 */
	public long get(int row, FKProperty<?,?> fp) {
		Location<T> loc = get(row);
		return loc.set.get(loc.offset, fp);
	}
	
	public int get(int row, IntProperty<?> ip) {
		Location<T> loc = get(row);
		return loc.set.get(loc.offset, ip);
	}
	
	public String get(int row, StringProperty<?> sp) {
		Location<T> loc = get(row);
		return loc.set.get(loc.offset, sp);
	}
	
	public Date get(int row, DateProperty<?> sp) {
		Location<T> loc = get(row);
		return loc.set.get(loc.offset, sp);
	}
	
	public Date get(int row, TimestampProperty<?> sp) {
		Location<T> loc = get(row);
		return loc.set.get(loc.offset, sp);
	}
	
	public Double get(int row, DoubleProperty<?> sp) {
		Location<T> loc = get(row);
		return loc.set.get(loc.offset, sp);
	}
	
	public Boolean get(int row, BooleanProperty<?> sp) {
		Location<T> loc = get(row);
		return loc.set.get(loc.offset, sp);
	}
	
	
	
	/**
	 * The row object is built by the owning part's source, not by the union.
	 */
	public T getManagedResultRow(POM em, int row) { 
		Location<T> loc = get(row);
		return loc.set.getManagedResultRow(em, loc.offset);
	}
	
	/**
	 * Like getColumnIndex, this count comes from the first part.
	 */
	public int getColumnCount() {
		return union.get(0).getColumnCount();
	}

	public ManagedResultRowSource<T> getManagedRowSource() {
		throw new RuntimeException("Cannot get row source on unions");
	}
	public Object getObject(int row, int colIdx) {
		Location<T> loc = get(row);
		return loc.set.getObject(loc.offset, colIdx);
	}
	/**
	 * Sorting has to be done on the parts before they are added; the union itself cannot be
	 * sorted.
	 */
	public void sort(StringProperty<?> property, Comparator<String> comparator) {
		throw new RuntimeException("Cannot sort unions.");
	}
	public void sort(Comparator<Object[]> comparator, ManagedObjectProperty<?>... columns) {
		throw new RuntimeException("Cannot sort unions.");
	}

}
