/*
 * Lets the data layer read query rows without depending on Android: the caller steps with
 * moveToNext, looks columns up by name, reads typed values and finally calls close.
 */
package com.elrafen.db;

/**
 * Platform-neutral view of a query result, read row by row; the methods keep the signatures of
 * android.database.Cursor.
 */
public interface Cursor {
	boolean moveToNext();

	void close();

	int getColumnIndex(String columnName);

	int getInt(int columnIndex);

	long getLong(int columnIndex);

	short getShort(int columnIndex);

	double getDouble(int columnIndex);

	String getString(int columnIndex);

	boolean isNull(int columnIndex);

	/**
	 * The platform cursor under this one, as the given type.
	 */
	<C> C getWrappedCursor(Class<C> cursorClass);
}
