/*
 * Course column spec tagged as a PushableColumn; the constructor passes the name and default
 * Course to CourseColumnSpec unchanged.
 */
package com.elrafen.db.xml;

import com.elrafen.constants.Course;
import com.elrafen.db.ManagedObject;
import com.elrafen.ondeck.db.spec.CourseColumnSpec;

public class PushableCourseColumn<T extends ManagedObject<T>> extends CourseColumnSpec<T> implements PushableColumn {
    public PushableCourseColumn(String name, Course dfltValue) {
        super(name, dfltValue);
    }
}
