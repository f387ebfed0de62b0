/*
 * Declares a read interface for meet data: callers set a filter and a day, then read events, the
 * entries of each event and athlete counts by gender.
 */
package com.elrafen.ondeck.activities.meetentry.model;

import com.elrafen.constants.Gender;
import com.elrafen.ondeck.abstractmeet.IEvent;
import com.elrafen.ondeck.abstractmeet.IEventEntry;

import java.util.ArrayList;

public interface MeetModel {
void setMeetFilter(MeetFilter filter);
void setDay(int day);
ArrayList<IEvent> getEvents();
ArrayList<IEventEntry> getEntry(IEvent event);
int getAthleteCount(Gender gender);
}
