/*
 * Empty marker interface; MeetModel.setMeetFilter accepts instances of it.
 */
package com.elrafen.ondeck.activities.meetentry.model;

public interface MeetFilter {
}
