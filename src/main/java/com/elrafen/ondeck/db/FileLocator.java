/*
 * Finds the files for objects that are both managed entities and file-backed, either by extension
 * and directory or as an overall location.
 */
package com.elrafen.ondeck.db;

import com.elrafen.db.ManagedObject;

import java.io.File;

public interface FileLocator {

    <T extends ManagedObject & FileBackedEntity>
    File getFile(T entity, String ext, String dir);

    <T extends ManagedObject & FileBackedEntity>
    File getLocation(T entity);
}
