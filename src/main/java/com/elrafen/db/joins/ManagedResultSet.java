/*
 * Loads every row of a Cursor into memory as column-major blocks and serves typed reads by row
 * number, with an optional sort order and filter layered over the stored rows. The constructor
 * asks each column property to allocate a block array and copy cursor values into it. Reads map a
 * visible row through filterIndex and then sortedIndex to a stored row, then split that row into a
 * block and a slot. Sorting permutes sortedIndex only and then reruns the filter, so the filter
 * always sees rows in the current sort order. Row objects are built by handing this set to the row
 * source.
 */
package com.elrafen.db.joins;

import com.elrafen.constants.Gender;
import com.elrafen.db.Cursor;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.DateProperty;
import com.elrafen.db.properties.DoubleProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.properties.TimestampProperty;
import com.elrafen.ondeck.db.properties.GenderProperty;
import com.elrafen.ondeck.util.sort.IndexedSortable;
import com.elrafen.ondeck.util.sort.QuickSort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.logging.Logger;

public class ManagedResultSet<T extends ManagedResultRow> {

	private static final Logger log = Logger.getLogger("ManagedResultSet");
	
	/**
	 * Each entry is one block: an Object[] holding, for each column, that column's array of
	 * BLOCK_SIZE values.
	 */
	private ArrayList<Object[]> blockList = new ArrayList<Object[]>();
	private final ManagedResultRowSource<T> source;
	/**
	 * Rows per block and also the divisor Index uses, so it must equal the size the blocks were
	 * allocated with.
	 */
	private final int BLOCK_SIZE;
	private int nrows;
	private ManagedObjectProperty<?>[] columns;
	
	/**
	 * Maps a sorted position to a stored row; null until a sort runs.
	 */
	private int [] sortedIndex;
	/**
	 * Maps a visible row to a sorted position, with filtercnt entries in use; null when no filter
	 * is set.
	 */
	private int [] filterIndex;
	private int filtercnt;
	private ResultSetFilter<T> filter;
	
	// For subclasses
	protected ManagedResultSet() {
		// must override
		this.source = null;
		// With no source and no columns, this state holds no data, so a subclass supplies its own
		// reads.
		this.BLOCK_SIZE = 100;
	}
	
	/**
	 * Reads the cursor to its end, filling blocks row by row, then closes it, so the cursor is
	 * consumed by this call.
	 */
	public ManagedResultSet(ManagedResultRowSource<T> source, Cursor c, int blockSize) {
		this.source = source;
		this.BLOCK_SIZE = blockSize;
		nrows = 0;
		columns = source.getProperties();
		int ncols = columns.length;
		sortedIndex = null;
		
		// Initialize the first block
		int rowsInBlock = 0;
		Object [] columnBlock = allocateRows(ncols,BLOCK_SIZE);
		while(c.moveToNext()) {
			nrows++;
			for(int col = 0; col < ncols; col++)
				columns[col].copyColumnFromCursor(c, rowsInBlock, col, columnBlock[col]);
			rowsInBlock++;
			// A full block is stored and a fresh one is started; with block size 100, the 101st
			// row lands in slot 0 of block 1.
			if (rowsInBlock == BLOCK_SIZE) {
				blockList.add(columnBlock);
				rowsInBlock = 0;
				columnBlock = allocateRows(ncols, BLOCK_SIZE);
			}
		}
		// The last partial block is kept only if it holds rows, so 200 rows with block size 100
		// give exactly two blocks, and an empty cursor gives none.
		if (rowsInBlock > 0) {
			blockList.add(columnBlock);
		}
		c.close();
	}
	
	public ManagedResultSet(ManagedResultRowSource<T> source, Cursor c) {
		this(source,c,100);
	}
	
	/**
	 * The row is used as a stored row number directly, with no filter or sort mapping.
	 */
	public void copyResultSetColumnToManagedObject(ManagedObject<?> rv, ManagedObjectProperty<?> p, int row) {
		int colIndex = getColumnIndex(p);
		Index idx = new Index(row);
		Object [] columReg = blockList.get(idx.block);
		p.applyRowToManagedObject(rv, columReg[colIndex], idx.blockIdx);
	}
	
	private Object[] allocateRows(int ncols,int blockSize) {
		Object[] rv = new Object[ncols];
		for(int col = 0; col < ncols; col++) {
			rv[col] = columns[col].allocateColumnArray(blockSize);
		}
		return rv;
	}
	
	public int getCount() {
		// With a filter set, the count is the number of rows the filter kept, not the stored
		// total.
		return filterIndex != null ? filtercnt : nrows; 
	}

	/**
	 * Linear scan for the stored column matching the same table column as p; throws if the set has
	 * none.
	 */
	public int getColumnIndex(ManagedObjectProperty<?> p) {
		// TODO Optimize
		for(int i=0;i<columns.length;i++) {
			if (columns[i].isSameTableColumn(p))
				return i;
		}
		throw new IllegalArgumentException("Could not find property " + p.getFullyQualifiedColumnName() + " on result set");
	}
	
	/**
	 * The filter is applied first, giving a sorted position, and then the sort, giving a stored
	 * row; with filterIndex {2,5} and sortedIndex {3,0,5,1,4,2}, row 1 maps to 5 and then to
	 * stored row 2.
	 */
	private int getRealRow(int row) {
		int useRow = row;
		if (filterIndex != null)
			useRow = filterIndex[useRow];
		if (sortedIndex != null)
			useRow = sortedIndex[useRow];
		return useRow;
	}
	
	public boolean getBoolean(int row, int col) {
		Index idx = new Index(getRealRow(row));
		Object[] columnData = blockList.get(idx.block);
		return columns[col].getBooleanFromColumnArray(columnData[col], idx.blockIdx);
	}
	
	public int getInt(int row, int col) {
		Index idx = new Index(getRealRow(row));
		Object[] columnData = blockList.get(idx.block);
		// The property returns a long, which is narrowed to int here.
		return (int) columns[col].getIntFromColumnArray(columnData[col], idx.blockIdx);
	}
	
	public long getLong(int row, int col) {
		Index idx = new Index(getRealRow(row));
		Object[] columnData = blockList.get(idx.block);
		// Long values are read through the same long-returning accessor that getInt uses.
		return columns[col].getIntFromColumnArray(columnData[col], idx.blockIdx);
	}
	
	public String getString(int row, int col) {
		Index idx = new Index(getRealRow(row));
		Object[] columnData = blockList.get(idx.block);
		return columns[col].getStringFromColumnArray(columnData[col], idx.blockIdx);
	}
	
	public double getDouble(int row, int col) {
		Index idx = new Index(getRealRow(row));
		Object[] columnData = blockList.get(idx.block);
		return columns[col].getDoubleFromColumnArray(columnData[col], idx.blockIdx);
	}
	
	public Date getDate(int row, int col) {
		Index idx = new Index(getRealRow(row));
		Object[] columnData = blockList.get(idx.block);
		return columns[col].getDateFromColumnArray(columnData[col], idx.blockIdx);
	}
	
	public Date getTimestamp(int row, int col) {
		Index idx = new Index(getRealRow(row));
		Object[] columnData = blockList.get(idx.block);
		return columns[col].getTimestampFromColumnArray(columnData[col], idx.blockIdx);
	}
	
	public long get(int row, FKProperty<?,?> fp) {
		return getLong(row, getColumnIndex(fp));
	}
	
	public int get(int row, IntProperty<?> ip) {
		return getInt(row, getColumnIndex(ip));
	}
	
	public long get(int row, LongProperty<?> ip) {
		return getLong(row, getColumnIndex(ip));
	}
	
	public String get(int row, StringProperty<?> sp) {
		return getString(row, getColumnIndex(sp));
	}
	
	public Date get(int row, DateProperty<?> sp) {
		return getDate(row, getColumnIndex(sp));
	}
	
	public Date get(int row, TimestampProperty<?> sp) {
		return getTimestamp(row, getColumnIndex(sp));
	}
	
	public Double get(int row, DoubleProperty<?> sp) {
		return getDouble(row, getColumnIndex(sp));
	}
	
	public Boolean get(int row, BooleanProperty<?> sp) {
		return getBoolean(row, getColumnIndex(sp));
	}
	
	public Gender get(int row,GenderProperty<?> gp) {
		int val = getInt(row, getColumnIndex(gp));
		// The stored int is narrowed to short before Gender.fromTUCode maps it.
		return Gender.fromTUCode((short)val);
	}
	
	/**
	 * The source reads this set back to build the row object; row is a visible row.
	 */
	public T getManagedResultRow(POM em, int row) {
		return source.fill(em, this, row);
	}
	
	public int getColumnCount() {
		return columns.length;
	}

	public ManagedResultRowSource<T> getManagedRowSource() {
		return source;
	}

	public Object getObject(int row, int colIdx) {
		Index idx = new Index(getRealRow(row));
		Object[] columnData = blockList.get(idx.block);
		Object column = columnData[colIdx];
		int rowIdx = idx.blockIdx;
		final Object o;
		// Primitive column arrays are boxed; Date and String arrays are tested before the general
		// Object[] case, which would also match them.
		if (column instanceof int [])
			o = new Integer(((int[])column)[rowIdx]);
		else if (column instanceof short [])
			o = new Short(((short[])column)[rowIdx]);
		else if (column instanceof long [])
			o = new Long(((long[])column)[rowIdx]);
		else if (column instanceof double [])
			o = new Double(((double[])column)[rowIdx]);
		else if (column instanceof boolean [])
			o = new Boolean(((boolean[])column)[rowIdx]);
		else if (column instanceof Date[])
			o = ((Date[])column)[rowIdx];
		else if (column instanceof String[])
			o = ((String[])column)[rowIdx];
		else if (column instanceof Object[])
			o = ((Object[])column)[rowIdx];
		else {
			// An unknown column array type is logged and yields null.
			log.severe("Unable  to convert managed result column from: " + column.getClass());
			o = null;
		}
		return o;
	}
	
	
	/**
	 * Sorts by one string column by permuting only sortedIndex; the stored blocks never move.
	 */
	public void sort(final StringProperty<?> property, final Comparator<String> comparator) {
		final int colIdx = getColumnIndex(property);
		if(sortedIndex == null)
			sortedIndex = new int[nrows];
		// Each sort starts again from stored order rather than from the previous sort.
		for(int i=0;i<nrows;i++) sortedIndex[i] = i;
		// Compare on unfiltered rows; the filter is rebuilt afterwards
		filterIndex = null;
		QuickSort sorter = new QuickSort();
		sorter.sort(new IndexedSortable() {
			
			@Override
			public void swap(int i, int j) {
				int tmp = sortedIndex[i];
				sortedIndex[i] = sortedIndex[j];
				sortedIndex[j] = tmp;
			}
			
			@Override
			public int compare(int i, int j) {
				// getString maps through sortedIndex, so positions i and j read the rows currently
				// at those positions, in step with swap.
				return comparator.compare(getString(i, colIdx), getString(j, colIdx));
			}
			
			
		}, 0, nrows);
		// Reapplies the current filter to the new order; with no filter, filterIndex stays null.
		filterEntries();
	}
	

	/**
	 * The comparator receives, for each row, an array of the listed columns' boxed values in
	 * argument order; an empty set is left untouched.
	 */
	public void sort(final Comparator<Object[]> comparator, final ManagedObjectProperty<?> ... columns) {
		if (nrows == 0) return;
		if(sortedIndex == null)
			sortedIndex = new int[nrows];
		for(int i=0;i<nrows;i++) sortedIndex[i] = i;
		
		// The two argument arrays are reused on every compare, so the comparator must not keep
		// references to them.
		final Object [] args1 = new Object[columns.length];
		final Object [] args2 = new Object[columns.length];
		final int [] columnIndex = new int [columns.length];
		for(int i=0;i<columnIndex.length;i++) columnIndex[i] = getColumnIndex(columns[i]);
		// Compare on unfiltered rows; the filter is rebuilt afterwards
		filterIndex = null;
		QuickSort sorter = new QuickSort();
		
		sorter.sort(new IndexedSortable() {
			
			@Override
			public void swap(int i, int j) {
				int tmp = sortedIndex[i];
				sortedIndex[i] = sortedIndex[j];
				sortedIndex[j] = tmp;
			}
			
			@Override
			public int compare(int i, int j) {
				for(int idx = 0; idx < args1.length; idx++) {
					// getObject goes through getRealRow, which at this point applies sortedIndex
					// only.
					args1[idx] = getObject(i, columnIndex[idx]);
					args2[idx] = getObject(j, columnIndex[idx]);
				}
				return comparator.compare(args1,args2);
			}
			
			
		}, 0, nrows);
		filterEntries();
	}
	
	/**
	 * Setting null removes filtering; any other filter runs over all rows at once.
	 */
	public void setFilter(ResultSetFilter<T> newfilter) {
		this.filter = newfilter;
		filterEntries();
	}
	
	private void filterEntries() {
		if (filter == null) {
			filterIndex = null;
		} else {
			// The previous index array is reused when present; it is nrows long, which is enough
			// for any count.
			int [] tempIndex = this.filterIndex;
			// filterIndex is cleared while the filter runs so that reads made by the filter see
			// all rows in sorted order, not the old filtered view.
			filterIndex = null;
			if (tempIndex == null)
				tempIndex = new int [nrows];
		
			filtercnt = 0;
			for(int idx=0;idx < nrows; idx++) {
				// idx is a sorted position, which is the form filterIndex must hold for
				// getRealRow.
				boolean useit = filter.useResultSetEntry(this, idx);
				if (useit) {
					tempIndex[filtercnt] = idx;
					filtercnt++;
				}
			}
			filterIndex = tempIndex;
		}
	}
	
	/**
	 * Splits a stored row into a block number and a slot; with BLOCK_SIZE 100, row 250 is block 2,
	 * slot 50.
	 */
	private class Index {
		public int block;
		public int blockIdx;
		public Index(int row) {
			block = row / BLOCK_SIZE;
			blockIdx = row % BLOCK_SIZE;
		}
	}
	

	
	
	
}
