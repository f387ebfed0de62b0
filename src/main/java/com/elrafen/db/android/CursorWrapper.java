/*
 * Adapts the platform cursor to the data layer's Cursor; the platform wrapper forwards every call.
 */
package com.elrafen.db.android;

import android.database.Cursor;

/**
 * Hands a platform cursor to the platform-neutral data layer as a com.elrafen.db.Cursor.
 */
public class CursorWrapper extends android.database.CursorWrapper implements com.elrafen.db.Cursor {

	public CursorWrapper(Cursor cursor) {
		super(cursor);
	}

	@Override
	public <C> C getWrappedCursor(Class<C> cursorClass) {
		// Class.cast throws ClassCastException when the wrapped cursor is not of the requested
		// type.
		return cursorClass.cast(getWrappedCursor());
	}
}
