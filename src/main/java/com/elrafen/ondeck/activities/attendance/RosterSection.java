/*
 * Adapter for one roster's block in the roster tracking list: a header row with the roster name,
 * one row per dated statistic in ascending date order (TreeMap keys), then a summary row of
 * totals. Local position 0 is the header, positions 1 to n are the days and position n+1 is the
 * summary. RosterTrackingAdapter joins several sections into one list and calls these methods with
 * positions local to the section. Views are inflated through the controller activity.
 */
package com.elrafen.ondeck.activities.attendance;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrafen.ondeck.attendance.AttendanceStatistic;
import com.elrafen.ondeck.util.Distance;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;
import com.elrafen.ondeck.widget.util.ViewFormatParser;
import com.elrafen.ondeckparent.R;

import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * wraps some of the "adapter" logic around the "roster section" list view.
 */
public class RosterSection extends BaseAdapter{
	
	public static final int HEADER_VIEW=0;
	public static final int ROW_VIEW=1;
	public static final int SUMMARY_VIEW=2;
	
	/**
	 * One parse cache per view type, indexed by HEADER_VIEW, ROW_VIEW and SUMMARY_VIEW. The
	 * header's cache is never used, because getView sets the header text directly.
	 */
	private final ViewFormatParser.RowCache[] rowCache={new ViewFormatParser.RowCache(), new ViewFormatParser.RowCache(), new ViewFormatParser.RowCache()};
	final TreeMap<Date, AttendanceStatistic> rows;
	final AttendanceStatistic summaryRow;
	final String rosterName;
	final RosterTrackingActivity controller;
	
	public RosterSection(RosterTrackingActivity controller, String rosterName, TreeMap<Date, AttendanceStatistic> rows){
		this.rows=rows;
		this.rosterName=rosterName;
		this.controller=controller;
		summaryRow=new AttendanceStatistic();
		// firstKey throws on an empty map, so rows must hold at least one day. The summary
		// distance is the first day's distance object, while attendance is summed over all days.
		Distance sumDist=rows.get(rows.firstKey()).actualDistance;
		double sumExpected=0;
		double sumActual=0;
		for (AttendanceStatistic stat : rows.values()) {
			sumActual+=stat.actualAttendance;
			sumExpected+=stat.expectedAttendance;
		}
		
		summaryRow.setDataToStats(new Date(), 0, sumDist, sumDist, sumExpected, sumActual);
		
	}
	
	@Override
	public int getCount() {
		// Counts the header and summary rows as well as the days: 3 days give 5 positions.
		return rows.size()+2;
	}

	@Override
	public Object getItem(int position) {
		if(position==0)return rosterName;
		// After skipping the header, the position indexes the days. A value equal to rows.size()
		// falls through to the summary.
		position--;
		if(position<rows.size()){
			int index=0;
			Iterator<AttendanceStatistic> iterator = rows.values().iterator();
			AttendanceStatistic stat;
			// Walks the values in date order until the wanted index. For local position 2 (day
			// index 1), the first next() returns day 0 with 0<1, so it continues; the second
			// returns day 1 with 1<1 false, so it stops. The hasNext check stops the walk at the
			// last day.
			while (true) {
				stat=iterator.next();
				if(index++ < position && iterator.hasNext()){
					continue;
				}
				else break;
				
			}
			return stat;
		}

		return summaryRow;
	}



	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType=getItemViewType(position);
		
		View v=loadView(viewType, convertView);
		
		if(viewType==HEADER_VIEW){
			TextView tv=(TextView) v.findViewById(R.id.roster);
			if(tv!=null)tv.setText(rosterName);
		}
		else{
			
			// Day and summary items are AttendanceStatistic objects, filled as a FieldDataSource
			// with the cache for their view type.
			ViewFormatParser.parseAndFillTextViews((ViewGroup)v, (FieldDataSource) getItem(position), rowCache[viewType]);
		}
		return v;
		
	}

	View loadView(int viewType, View convertView) {
		// A recycled view is reused as is. The adapter reports view types, so ListView only passes
		// back a view of the same type.
		if(convertView==null){
			int resourceID=R.layout.attendance_stats_by_roster_row;

			switch(viewType){
			case HEADER_VIEW:
				resourceID=R.layout.attendance_stats_by_roster_section;
				break;
			case ROW_VIEW:
				resourceID=R.layout.attendance_stats_by_roster_row;
				break;
			case SUMMARY_VIEW:
				resourceID=R.layout.attendance_stats_by_roster_summary_row;
				break;

				
			}
			convertView = controller.inflate(resourceID);
		}
		return convertView;
	}

	@Override
	public int getItemViewType(int position){
		int type;
		// With 3 days: position 0 is the header, positions 1 to 3 are day rows, and position 4 is
		// the summary.
		type=position==0?HEADER_VIEW:position<rows.size()+1?ROW_VIEW:SUMMARY_VIEW;
		return type;
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}

}
