/*
 * Persists a row in the best_time table holding an encodedKey long and a timeHsec int, with an
 * index on encodedKey. Static column specs are appended to the inherited ManagedObject columns,
 * and each instance binds one property per spec. getProperties joins these two properties onto the
 * inherited ones in the same order as the columns list.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.annotations.Index;
import com.elrafen.db.annotations.Indexes;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.LongColumnSpec;

import java.util.ArrayList;

@Indexes(@Index(columnNames={"encodedKey"}))
public class BestTime extends ManagedObject<BestTime>{
	public static final String TABLE_NAME = "best_time";
	public static final LongColumnSpec<BestTime> ENCODED_KEY = new LongColumnSpec<BestTime> ("encodedKey");
	public static final IntColumnSpec<BestTime> TIME_HSEC = new IntColumnSpec<BestTime> ("timeHsec");
	
	// The inherited base columns come first, then the two declared here. The static columnNames
	// array below is derived from this list, so this declaration must stay above it, because
	// static initializers run in textual order.
	public static final ArrayList<ColumnSpec<?>> columns 
		= initializeColumns(ManagedObject.columns, ENCODED_KEY, TIME_HSEC);
	public static final String[] columnNames = initializeColumnNames(columns);
	
	public final LongProperty<BestTime> encodedKey = new LongProperty<BestTime>(this, ENCODED_KEY);
	public final IntProperty<BestTime> timeHsec = new IntProperty<BestTime>(this, TIME_HSEC);
	
	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public ArrayList<ColumnSpec<?>> getColumnSpecs() {
		return columns;
	}

	@Override
	public void clearCachedData() {
		
	}

	@Override
	public BestTime makeTemplate() {
		return new BestTime();
	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(), encodedKey, timeHsec);
	}

}
