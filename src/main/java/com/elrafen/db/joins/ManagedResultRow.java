package com.elrafen.db.joins;

import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

/**
 * Defines the required contract for rows in a ManagedResultSet
 * 
 *
 */
public interface ManagedResultRow extends FieldDataSource {

    /**
     * Returns the value of a property in this row
     * 
     * @param col
     *            The column number of the value
     * @return The row's value at the given column
     */
    Object getObject(int col);

    /**
     * Returns the properties that will be prepopulated as fields of the object
     * in this row.
     */
    ManagedObjectProperty<?>[] getProperties();

    /**
     * The column in this row that the property is found at
     * 
     * @param prop
     *            The property to search in this row
     * @return The column index in this row that the property value is found at
     *         (0-indexed). if -1 returned, the property's value is not found
     *         here
     */
    int getColumnIndex(ManagedObjectProperty<?> prop);
}
