/*
 * Registers the meet database's three entity types. getEntities builds fresh instances on each
 * call. The static omr_ fields are shared instances that other code uses to name columns in joins
 * and criteria, such as the event's team-code filter.
 */
package com.elrafen.ondeck.meetdb;

import com.elrafen.db.ManagedObject;
import com.elrafen.ondeck.meetdb.entities.OMRIndEvent;
import com.elrafen.ondeck.meetdb.entities.OMRIndResult;
import com.elrafen.ondeck.meetdb.entities.OMRSwimmer;

public final class MeetDB {
    public static final String TEMPLATE = "/templateMeet-v1.sql";
    public static final int VER=1;
    public static ManagedObject<?>[] getEntities() {
        return new ManagedObject<?>[]{
            new OMRIndEvent(),
            new OMRSwimmer(),
            new OMRIndResult()
        };
    }

    public static final OMRIndEvent omr_event = new OMRIndEvent();
    public static final OMRSwimmer omr_swimmer = new OMRSwimmer();
    public static final OMRIndResult omr_result = new OMRIndResult();
}
