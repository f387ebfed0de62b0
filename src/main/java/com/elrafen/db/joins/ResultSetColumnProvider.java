/*
 * Per-column storage contract: allocate a typed array for one block, copy one cursor value into a
 * slot, and read a slot back as a double, long, date or string.
 */
package com.elrafen.db.joins;

import com.elrafen.db.Cursor;

import java.util.Date;

public interface ResultSetColumnProvider {

	Object allocateColumnArray(int blockSize);

	void copyColumnFromCursor(Cursor c, int rowInBlock, int col,
			Object columnReg);
	
	double getDoubleFromColumnArray(Object columnArray, int rowIdx);
	long getIntFromColumnArray(Object columnArray, int rowIdx);
	Date getDateFromColumnArray(Object columnArray, int rowIdx);
	String getStringFromColumnArray(Object columnArray, int rowIdx);
	Date getTimestampFromColumnArray(Object columnArray, int rowIdx);
}
