/*
 * Selects the time standard details that fit one event and swimmer age and serves them by index to
 * a bar chart through ITimeStandardData. The constructor does all the work once: it walks every
 * detail in the nested standards map, keeps those matching course, stroke, distance, gender and
 * age, and sorts them slowest first. Labels add the TimeStandard found by detail id in
 * TimeStandardsCache.allStandards when it is cached.
 */
package com.elrafen.ondeck.widget;

import com.elrafen.constants.Course;
import com.elrafen.constants.Gender;
import com.elrafen.constants.Stroke;
import com.elrafen.db.I18N;
import com.elrafen.db.android.ResourcesWrapper;
import com.elrafen.ondeck.abstractmeet.IEvent;
import com.elrafen.ondeck.activities.timestandards.TimeStandard;
import com.elrafen.ondeck.activities.timestandards.TimeStandardDetail;
import com.elrafen.ondeck.activities.timestandards.TimeStandardsCache;
import com.elrafen.ondeck.rest.EventKey;
import com.elrafen.ondeck.util.AndroidStringUtils;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

// Provides support for the OnDeck Time Standard Bar Chart view
public class TimeStandardBarChartModel implements ITimeStandardData {
	private static final String TAG = "TimeStandardBarChartModel";
	private final ArrayList<TimeStandardDetail> dataset = new ArrayList<TimeStandardDetail>();
	
	public TimeStandardBarChartModel(final TIntObjectHashMap<HashMap<EventKey, ArrayList<TimeStandardDetail>>> standards,
									Gender gender, 
									Stroke stroke, 
									Course course, 
									int distance, 
									int swimmerAge) {
		doDbQuery(standards, stroke, gender, course, distance, swimmerAge);
	}
	
	public TimeStandardBarChartModel(final TIntObjectHashMap<HashMap<EventKey, ArrayList<TimeStandardDetail>>> standards,
									IEvent event,
									int swimmerAge) {
		// The event overload just unpacks stroke, gender, course and distance from the IEvent.
		doDbQuery(standards, event.getStroke(), event.getGender(), event.getCourse(), event.getDistance(), swimmerAge);
	}
	
	private void doDbQuery(final TIntObjectHashMap<HashMap<EventKey, ArrayList<TimeStandardDetail>>> standards,
							Stroke stroke, 
							Gender gender, 
							Course course, 
							int distance, 
							int swimmerAge) {
		dataset.clear();
		// Course, stroke and distance form one EventKey, so a detail matches only when all three
		// equal the target's.
		EventKey targetEventKey = new EventKey(course, stroke, distance);
		
		for (HashMap<EventKey,ArrayList<TimeStandardDetail>> detailMap : standards.valueCollection()) {
			for (ArrayList<TimeStandardDetail> details : detailMap.values()) {
				for (TimeStandardDetail detail : details) {
					if (targetEventKey.equals(detail.key) &&
						detail.gender==gender) {
						// An age bound of 0 means no bound: for swimmerAge 10, a detail with
						// ageLow 0 and ageHigh 10 is kept, one with ageLow 11 and ageHigh 12 is
						// not.
						if (((detail.ageLow == 0) || (detail.ageLow <= swimmerAge)) &&
							((detail.ageHigh == 0) || (detail.ageHigh >= swimmerAge))) {
							dataset.add(detail);
						}
					}
				}
			}
		}
		
		Collections.sort(dataset, new Comparator<TimeStandardDetail>() {

			// sort by descending time
			@Override
			public int compare(TimeStandardDetail lhs,
					TimeStandardDetail rhs) {
				// Larger times sort first: times 2500 and 3000 come out as 3000, 2500.
				return rhs.time - lhs.time;		
			}

		});
	}

	@Override
	public int getSize() {
		return dataset.size();
	}
	
	@Override
	public int getDuration(int entryIndex) {
		int result = 0;
		// An empty dataset gives 0 for any index; otherwise entryIndex must lie in 0 to getSize()
		// - 1.
		if (!dataset.isEmpty()) {
			result = dataset.get(entryIndex).time;
		}
		return result;
	}
	
	@Override
	public String getText(int entryIndex) {
		String result = "";
		if (!dataset.isEmpty()) {
			result = dataset.get(entryIndex).designator;
			int standardID = dataset.get(entryIndex).id;
			TimeStandard std = TimeStandardsCache.allStandards.get(standardID);
			if (std != null) {
				// The separator is added only when the designator is non-empty, so designator "A"
				// with standard name "Age Group" yields "A - Age Group", and an empty designator
				// yields just the name.
				if (result.length() > 0) {
					result += " - ";
				}
				result += std.name;
			}
		}
		return result;
	}
	
	@Override
	public String getFullText(int entryIndex) {
		String result = "";
		if (!dataset.isEmpty() && entryIndex < dataset.size()) {
			int standardID = dataset.get(entryIndex).id;
			TimeStandard std = TimeStandardsCache.allStandards.get(standardID);
			TimeStandardDetail detail = dataset.get(entryIndex);
			I18N r = ResourcesWrapper.getInstance();
			
			if (std == null) {
				// Without a cached standard the text is the designator and age range; with one it
				// is year, name and lsc on separate lines, then the age range, and the designator
				// is left out.
				result = String.format("%s (%s)", detail.designator,
					AndroidStringUtils.formattedAgeRange(r, dataset.get(entryIndex).ageLow, dataset.get(entryIndex).ageHigh));
			} else {
				result = String.format("%d\n%s\n%s (%s)", std.year, std.name, std.lsc,
						AndroidStringUtils.formattedAgeRange(r, dataset.get(entryIndex).ageLow, dataset.get(entryIndex).ageHigh));
			}
		}
		return result;
	}

}
