/*
 * A contract for entities that can save an associated file, with the result reported as a boolean.
 */
package com.elrafen.ondeck.db;

import com.elrafen.db.POM;

import java.io.File;

public interface FileBackedEntity {
    boolean saveAssociatedFile(File f, boolean isTemp, String ext, String dir, POM pom);
}
