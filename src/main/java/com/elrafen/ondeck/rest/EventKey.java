/*
 * Value key for an event, made of course, stroke and distance. equals and hashCode use all three
 * fields, and keys order by course, then distance, then stroke.
 */
package com.elrafen.ondeck.rest;

import com.elrafen.constants.Course;
import com.elrafen.constants.Stroke;

public class EventKey implements Comparable<EventKey> {
  public final Course course;
  public final Stroke stroke;
  public final int distance;

  public EventKey(Course course, Stroke stroke, int distance) {
    this.course = course;
    this.stroke = stroke;
    this.distance = distance;
  }

  @Override
  public boolean equals(Object o) {
    boolean rv = false;
    if (this == o) {
      rv = true;
    } else {
      if (o == null || getClass() != o.getClass()) {
        rv = false;
      } else {
        EventKey eventKey = (EventKey) o;
        if (distance != eventKey.distance) {
          rv = false;
        } else {
          // Course and stroke are matched by reference, so equal keys must hold the same
          // instances.
          if (course != eventKey.course) {
            rv = false;
          } else {
            if (stroke != eventKey.stroke) {
              rv = false;
            } else {
              rv = true;
            }
          }
        }
      }
    }
    return rv;
  }

  @Override
  public int hashCode() {
    int result;
    // Dereferences course and stroke, so neither may be null in a key that is hashed.
    result = course.hashCode();
    result = 31 * result + stroke.hashCode();
    result = 31 * result + distance;
    return result;
  }

  public int compareTo(EventKey eventKey) {
    // Compares the courses' TU codes first, then distance, then the strokes' TU codes. Within one
    // course, a 100 of any stroke sorts before any 200.
    int rv = (new Integer(course.toTUCode())).compareTo(new Integer(eventKey.course.toTUCode()));
    if (rv == 0) {
      rv = (new Integer(distance)).compareTo(new Integer(eventKey.distance));
      if (rv == 0) {
        rv = (new Integer(stroke.toTUCode())).compareTo(new Integer(eventKey.stroke.toTUCode()));
      }
    }
    return rv;
  }
}
