/*
 * Serves as the key for the best-times map: a swimmer's database id, a leg distance, and stroke
 * and course codes, compared by value so that a freshly built key finds an existing entry.
 */
package com.elrafen.ondeck.activities.meetentry;

import com.elrafen.constants.Course;
import com.elrafen.constants.Stroke;

class SplashKey {
    final int memberDBID;
    final int distance;
    final byte stroke;
    final byte course;

    SplashKey(int memberDBID, int distance, Stroke stroke, Course course) {
        this.memberDBID = memberDBID;
        this.distance = distance;
        // Stroke and course are stored as their toTUCode values narrowed to byte, and equality and
        // hashing use these bytes.
        this.stroke = (byte)stroke.toTUCode();
        this.course = (byte) course.toTUCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SplashKey splashKey = (SplashKey) o;

        if (course != splashKey.course) return false;
        if (distance != splashKey.distance) return false;
        if (memberDBID != splashKey.memberDBID) return false;
        if (stroke != splashKey.stroke) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, using the usual multiplier of 31.
        int result = memberDBID;
        result = 31 * result + distance;
        result = 31 * result + (int) stroke;
        result = 31 * result + (int) course;
        return result;
    }

    @Override
    public String toString() {
        return "SplashKey{" +
                "memberDBID=" + memberDBID +
                ", distance=" + distance +
                ", stroke=" + stroke +
                ", course=" + course +
                '}';
    }
}
