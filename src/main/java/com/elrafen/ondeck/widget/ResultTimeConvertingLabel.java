/*
 * Text view that shows a ResultTime and, on each click, converts it to the next course in the
 * cycle SCY, SCM, LCM and back to SCY. The recorded time stays in the ResultTime and only
 * displayedCourse changes. updateLabel converts through forCourse whenever the displayed course
 * differs from the recorded one, and shows conversions in dark gray.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.elrafen.constants.Course;
import com.elrafen.constants.Stroke;
import com.elrafen.ondeck.db.properties.TimeType;
import com.elrafen.ondeck.util.ResultTime;
import com.elrafen.ondeck.util.TimeString;

public class ResultTimeConvertingLabel extends TUTextView implements View.OnClickListener {

	private ResultTime time = new ResultTime(0, 0, Stroke.Free, Course.SCY, false, TimeType.None);
	private Course displayedCourse = Course.SCY;
	
	public ResultTimeConvertingLabel(Context context) {
		super(context);
		this.setOnClickListener(this);
	}

	public ResultTimeConvertingLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnClickListener(this);
	}

	public ResultTimeConvertingLabel(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.setOnClickListener(this);
	}

	/**
	 * Writes into the current ResultTime object, which may be one handed in through
	 * setTime(ResultTime), so that caller's object changes too.
	 */
	public void setTime(int tmHS, int distance, Course c, Stroke s) {
		time.timeHS = tmHS;
		time.course = c;
		this.displayedCourse = c;
		time.stroke = s;
		time.distance = distance;
		updateLabel();
	}

	private void updateLabel() {
		int convertedTime = time.timeHS;
		boolean isConversion = (time.course != displayedCourse);
		this.setTextColor(isConversion ? Color.DKGRAY : Color.BLACK);
		if (isConversion) {
			convertedTime = time.forCourse(displayedCourse);
		}
		
		// Produces the time, an "L " marker for a relay lead leg, and then the course short name
		// in brackets.
		String tmstr = String.format("%s%s %s", 
				TimeString.toStringFromHS(convertedTime, 1),
				time.timeType == TimeType.RelayLeadLeg ? "L " : "",
				"(" + displayedCourse.toShortName() + ")");
		this.setText(tmstr);
	}
	
	@Override
	public void onClick(View v) {
		// A zero time is never converted, and any course other than SCY and SCM leads back to SCY.
		if (time.timeHS != 0) {
			switch (displayedCourse) {
			case SCY:
				displayedCourse = Course.SCM;
				break;
			case SCM:
				displayedCourse = Course.LCM;
				break;
			default:
				displayedCourse = Course.SCY;
				break;
			}
			
			updateLabel();
		}
	}

	public void setTime(ResultTime tm) {
		this.time = tm;
		this.displayedCourse = time.course;
		updateLabel();
	}

	/**
	 * Returns false and leaves the label as it is for anything but a ResultTime.
	 */
	@Override
	public boolean setDisplayData(Object obj) {
		if (obj instanceof ResultTime) {
			setTime((ResultTime)obj);
			return true;
		}
		return false;
	}

}
