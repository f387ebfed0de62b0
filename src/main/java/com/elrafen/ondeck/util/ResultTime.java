/*
 * Holds one swim time in hundredths of a second, with its distance, stroke and course, and
 * converts times between the SCY, SCM and LCM courses. The static convert maps the distance
 * through getConvertedDistance, takes a multiplier from getConvertFactorExt and may add or
 * subtract a 2% adjustment. The list constructor picks the fastest time by having
 * TimeWithCourse.isFasterThan convert each candidate into the current best's course.
 */
package com.elrafen.ondeck.util;

import com.elrafen.constants.Course;
import com.elrafen.constants.Stroke;
import com.elrafen.ondeck.abstractmeet.ISwimmer;
import com.elrafen.ondeck.db.properties.TimeType;

import java.util.ArrayList;

public class ResultTime {
	public static final int FACTOR_TURN_HSECS_FREE = 80;
	public static final int FACTOR_TURN_HSECS_FLY = 70;
	public static final int FACTOR_TURN_HSECS_BREAST = 100;
	public static final int FACTOR_TURN_HSECS_BACK = 60;
	public static final int FACTOR_TURN_HSECS_IM = 80;

	public static final double FACTOR_LONG_500Y_400M = 0.875;
	public static final double FACTOR_LONG_1000Y_800M = 0.875;
	public static final double FACTOR_LONG_1650Y_1500M = 1.006;
	public static final double FACTOR_LONG_1650Y_1500M_MM = 0.997;	
	
	public int timeHS;
	public int distance;
	public Stroke stroke;
	public Course course;
	public boolean isRelay;
	public TimeType timeType;
	public ISwimmer swimmer;

	public ResultTime( int timeHS, Stroke stroke, int distance, Course course, ISwimmer swimmer ) {
		super();
		this.timeHS = timeHS;
		this.distance = distance;
		this.stroke = stroke;
		this.course = course;
		this.swimmer = swimmer;
	}

	public ResultTime( int timeHS, int distance, Stroke stroke, Course course, boolean isRelay, TimeType timeType ) {
		super();
		this.timeHS = timeHS;
		this.distance = distance;
		this.stroke = stroke;
		this.course = course;
		this.isRelay = isRelay;
		this.timeType = timeType;
	}

	public static class TimeWithCourse {
		public final int tm;
		public final Course course;

		public TimeWithCourse(int tm, Course course) {
			this.tm = tm;
			this.course = course;
		}

		/**
		 * Returns false for a null or identical reference and for a time below 1. Otherwise this
		 * time is converted into the reference's course before the comparison.
		 */
		public boolean isFasterThan(TimeWithCourse bestTime, int distance, Stroke stroke) {
			if (!(bestTime != null && this != bestTime)) return false;
			if (tm < 1) return false;
			// Any valid time beats a missing reference time.
			if (bestTime.tm < 1) return true;

			if (course == bestTime.course) {
				// Both times are in the same course, no conversion needed.
				return tm < bestTime.tm;
			}

			int convertedTime = convert(tm, distance, stroke, course, bestTime.course);
			return convertedTime < bestTime.tm;
		}
	}

	/**
	 * validTimes must not be empty, since its first element seeds the search; that element then
	 * fails isFasterThan against itself.
	 */
	public ResultTime(ArrayList<TimeWithCourse> validTimes, int distance, Stroke stroke, boolean isRelay, TimeType timeType) {
		this.distance = distance;
		this.stroke = stroke;
		this.isRelay = isRelay;
		this.timeType = timeType;

		// Find a reference time in any course.  No conversions are attempted.
		TimeWithCourse bestTime = validTimes.get(0);
		// Iterate through all times and find the best.
		for ( TimeWithCourse t : validTimes ) {
			if (t.isFasterThan(bestTime, distance, stroke)) {
				bestTime = t;
			}
		}

		// The result keeps the winner's own course, not a converted one.
		this.timeHS = bestTime.tm;
		this.course = bestTime.course;
	}
	/**
	 * Returns the time unchanged when both courses match, and 0 when the distance has no
	 * equivalent. For example, 100 free SCY at 6000 becomes round(6000 × 1.11) = 6660 in SCM; to
	 * LCM it becomes 6660 + 120 = 6780.
	 */
	public static int convert (int hsecs, int siDistance, Stroke siStroke, Course fromCourse, Course toCourse) {
		if ( fromCourse != toCourse ) {
			// Medley keeps its distance and uses the 1.11 multiplier or its inverse for every
			// length.
			boolean bMedley = siStroke == Stroke.Medley;
			int convertedDistance = siDistance;
			if (!bMedley) {
				// Distance conversion.
				convertedDistance = getConvertedDistance(fromCourse, toCourse, siDistance);
			}

			if (convertedDistance == 0) {
				// No equivalent distance in the target course.
				return 0;
			}
			double fFactor = ResultTime.getConvertFactorExt(true, bMedley, fromCourse, toCourse, siDistance);
			if ( fromCourse == Course.SCY ) {
				// SCY times gain 2% whenever the target is LCM or the distance is over 400.
				double fudge = toCourse != Course.LCM && siDistance <= 400 ? 0 : (hsecs * 0.02);
				hsecs = (int)(Math.round(fudge + hsecs * fFactor));
			} else if ( fromCourse == Course.SCM ) {
				if ( toCourse == Course.LCM ) {
					// SCM to LCM only adds 2%; the factor is 1 for this pair anyway.
					hsecs = (int)(Math.round(hsecs + (hsecs * 0.02)));
				} else {	
					hsecs = (int)(Math.round((hsecs - (( siDistance > 400 ) ? (hsecs * 0.02) : 0)) * fFactor));
				}	
			} else {
				// Course is LCM
				// Convert Time directly to SCY/SCM time
				hsecs = (int)( Math.round( (hsecs - (hsecs * 0.02)) * fFactor ) ); 
			}

		}

		return hsecs;
	}

	
	/**
	 * Any pair without SCY returns 1. bMM selects the _MM constant at 1650 and 1500 and is true on
	 * every call from convert.
	 */
	public static double getConvertFactorExt(boolean bMM, boolean isMedley, Course fromCourse, Course toCourse, int siDistance) {
		double fFactor = 1;
		if ( fromCourse == toCourse ) {
			fFactor = 1;
		} else if ( fromCourse == Course.SCY || toCourse == Course.SCY ) {
			// Without this case, SCM 400 would fall into the 400.0 / 350.0 branch.
			if ( fromCourse == Course.SCM && toCourse == Course.SCY && siDistance == 400 ) {
				fFactor = 0.9009009009009008;
			} else if ( fromCourse == Course.SCY ) {
				if ( isMedley ) {
					fFactor = 111 / 100.0;
				} else {
					switch(siDistance) {
					case 500:
						fFactor = FACTOR_LONG_500Y_400M;
						break;
					case 1000:
						fFactor = FACTOR_LONG_1000Y_800M;
						break;
					case 1650:
						fFactor = bMM ? FACTOR_LONG_1650Y_1500M_MM : FACTOR_LONG_1650Y_1500M;
						break;
					default:
						fFactor = 111 / 100.0;
						break;
					}
				}
			} else {
				if ( isMedley ) {
					fFactor = 0.9009009009009008;
				} else {
					switch(siDistance) {
					case 400:
						fFactor = 400.0 / 350.0;
						break;
					case 800:
						fFactor = 400.0 / 350.0;
						break;
					case 1500:
						fFactor = bMM ? FACTOR_LONG_1650Y_1500M_MM : FACTOR_LONG_1650Y_1500M;
						// Inverted so 1500 into SCY undoes the 1650-to-1500 multiplier.
						fFactor = 1 / fFactor;
						break;
					default:
						fFactor = 0.9009009009009008;
						break;
					}
				}
			}
		} else {
			fFactor = 1;
		}

		return fFactor;
	}

	/**
	 * Only distances over 400 change, and only when exactly one side is SCY; for example 1650 SCY
	 * becomes 1500 and 500 becomes 400, while an unlisted distance such as 600 yields 0.
	 */
	public static int getConvertedDistance(Course fromCourse, Course toCourse, int siDistance) {
		if (fromCourse != toCourse && (fromCourse == Course.SCY || toCourse == Course.SCY)) {
			if ( siDistance > 400 ) {
				if ( fromCourse == Course.SCY ) {
					switch(siDistance) {
					case 500:
						siDistance = 400;
						break;
					case 1000:
						siDistance = 800;
						break;
					case 1650:
						siDistance = 1500;
						break;
					default:
						siDistance = 0;
						break;
					}
				} else {
					switch(siDistance) {
					case 400:
						siDistance = 500;
						break;
					case 800:
						siDistance = 1000;
						break;
					case 1500:
						siDistance = 1650;
						break;
					default:
						siDistance = 0;
						break;
					}
				}
			}
		}
		return siDistance;
	}

	// Convenience for Converting to another course
	public int forCourse ( Course course ) {
		return convert( timeHS, distance, stroke, this.course, course);
	}

	@Override
	public String toString() {
		return TimeString.toStringFromHS( timeHS, 1 ) + " (" + course.toSDIFCode() + ")";
	}
}
