/*
 * Shows one swimmer's history in a single event, whose distance, stroke and course come from the
 * current splash of a circular iterator. Matching results are listed oldest first with their meet
 * names, and a time-standard bar chart can be shown below the list. Each refresh runs a progress
 * task that reloads time standards and fetches the swimmer's meets and times, caching both so
 * stepping between events reuses them, then takes the fastest matching time as the best result.
 * The chart's target time follows that best result until a row is tapped. populateView must run
 * before refresh or any chart toggle, since it binds the handler, list and chart view.
 */
package com.elrafen.ondeck.activities.results;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrafen.constants.Course;
import com.elrafen.constants.Progression;
import com.elrafen.constants.Stroke;
import com.elrafen.db.POM;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.activities.timestandards.TimeStandardPickerActivity;
import com.elrafen.ondeck.activities.timestandards.TimeStandardsCache;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.db.iterators.StaticSetIterator;
import com.elrafen.ondeck.db.prefs.Preference;
import com.elrafen.ondeck.rest.DataRowHighlighter;
import com.elrafen.ondeck.rest.DataRowSetListAdapter;
import com.elrafen.ondeck.rest.JSONArrayRequest;
import com.elrafen.ondeck.rest.JSONObjectRequest;
import com.elrafen.ondeck.rest.MeetInfo;
import com.elrafen.ondeck.rest.Splash;
import com.elrafen.ondeck.util.StringUtil;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.TimeStandardBarChartModel;
import com.elrafen.ondeck.widget.TimeStandardBarChartView;
import com.elrafen.ondeck.widget.adapter.CompositeManagedObjectFields;
import com.elrafen.ondeck.widget.util.ViewFormatParser;
import com.elrafen.ondeckparent.ConnectionProfile;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;
import com.elrafen.util.DateUtil;
import com.elrafen.util.Function1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PastMeetHistoryActivity extends NestedActivity implements AdapterView.OnItemClickListener, TimeStandardBarChartView.SelectListener {
	
	private static final Logger log = Logger.getLogger("PastMeetHistoryActivity");

	private	ViewGroup view;
	private final POM pom;
	private Handler handler;
	
	/**
	 * Kept as a field so every refresh passes the same cache to parseAndFillTextViews.
	 */
	private final ViewFormatParser.RowCache rowCache = new ViewFormatParser.RowCache();
	private ListView list;
	private DataRowSetListAdapter<Splash> adapter;
	/**
	 * Its current element defines the event on screen; nextResult and previousResult move it and
	 * rebuild everything from it.
	 */
	private final CircularIterator<Splash> iterator;
	
	/**
	 * Comes from the constructor's chart flag and is cleared once the chart has been opened
	 * automatically.
	 */
	private boolean showBarChart = false;
	private static final int BAR_PCT = 66;

	private TimeStandardBarChartView  barView;
	private TimeStandardBarChartModel barChartModel;
	private Member swimmer;
	
	/**
	 * Both caches stay null until their first successful parse, so a failed fetch is retried on
	 * the next refresh.
	 */
	private	MeetInfo[] meets = null;
	private	ArrayList<Splash> allTimes = null;
	/**
	 * Fastest matching result, or a sentinel splash when none match; rows are compared to it by
	 * reference.
	 */
	private	Splash bestresult;
	/**
	 * The splash whose time is the chart's target; the highlighter marks its row.
	 */
	private	Splash currentlyChartedResult;
	
	public PastMeetHistoryActivity (final POM pom, OnDeckTabActivity activity, ViewGroup view, final CircularIterator<Splash> iterator, Member swimmer, final boolean chart) {
		super(activity,  R.layout.past_meets_history, view);
		this.iterator = iterator;
	    this.pom = pom;
	    this.swimmer = swimmer;
		this.showBarChart = chart;
	  }
	
	private Splash sourceSplash () {
		return iterator.current();
	}
	
	/**
	 * The heading is filled at once; list, best result and chart are only updated in taskComplete,
	 * after the data has loaded.
	 */
	private void refresh () {
		final Splash sourceSplash = sourceSplash();
		final int distance = sourceSplash.distance;
		final Stroke stroke = sourceSplash.stroke;
		final Course course = sourceSplash.course;
		TUTextView tv = (TUTextView) findViewById(R.id.distandstroke);
		tv.setText(distance + " " + stroke);
		final CompositeManagedObjectFields headingData = new CompositeManagedObjectFields(swimmer);
		ViewFormatParser.parseAndFillTextViews(view, headingData, rowCache);
		
		showProgress(getString(R.string.loading), new Task() {

			@Override
			public void run() {
				TimeStandardsCache.reloadIfOutdated(pom);
				fetchData();
			}

			@Override
			public void taskComplete() {
				// The dialog is only reported here; the method carries on, so an empty list and
				// the sentinel best result are still installed.
				if(allTimes == null || allTimes.size() == 0) {
					showNetworkError();
				}
				bestresult = getBestResult(stroke, distance, course);
				list.setAdapter(adapter);
				if(isBarChartVisible())
				{
					updateBarChart(true);
				}
				
			}
		});
	}

	private	void showNetworkError() {
		handler.post(new Runnable()
		{

			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    	builder.setPositiveButton(R.string.ok, null);
		    	builder.setTitle(R.string.error);
		    	builder.setMessage(R.string.times_rest_failure_general);
		    	final AlertDialog dialog = builder.create();
		    	dialog.show();			
				
			}});
	}
	
	/**
	 * Starts from a sentinel with time 9999999 and keeps any event match that is strictly faster,
	 * so the first of equal times wins. Example: matching times 6512 then 6390 leave the 6390
	 * splash; with no matches the sentinel is returned and no list row equals it.
	 */
	private	Splash getBestResult(final Stroke stroke, final int distance, final Course course) {
		Splash rv = new Splash(course, stroke, distance, false, -1, Progression.Finals,
				/* splits */ new int[0], /* swimDate */ new Date(), /* time */ 9999999);
		
		if(allTimes == null) {
			return rv;
		}
		
		for(Splash s : allTimes) {
			if(s.stroke != stroke) continue;
			if(s.course != course) continue;
			if(s.distance != distance) continue;
			if(s.time < rv.time) {
				rv = s;
			}
		}
		
		return rv;
	}
	
	/**
	 * Meets are loaded before times so row highlighting can resolve meet names; the adapter is
	 * built from whatever allTimes holds afterwards, which may be nothing.
	 */
	private	void fetchData() {
		loadMeetInfo();
		loadSwimmerTimes();
		adapter = new DataRowSetListAdapter<Splash>(getActivity(), R.layout.past_meets_history_row, relevantResults());
		adapter.setHighlighter(highlighter);
	}
	
	/**
	 * Returns an empty array rather than null when no times were loaded, so the adapter always
	 * receives an array.
	 */
	private	Splash[] relevantResults () {
		if(allTimes == null) {
			return new Splash[0];
		}
		
		final Splash sourceSplash = sourceSplash();
		final Course targetCourse = sourceSplash.course;
		final Stroke targetStroke = sourceSplash.stroke;
		final int targetDistance = sourceSplash.distance;

		ArrayList<Splash> rv = new ArrayList<Splash>();
		
		for(Splash s : allTimes) {
			if(s.course != targetCourse) continue;
			if(s.stroke != targetStroke) continue;
			if(s.distance != targetDistance) continue;
			rv.add(s);
		}
		
		// Ascending swim date puts the oldest result first.
		Collections.sort(rv, new Comparator<Splash>()
				{

					@Override
					public int compare(Splash lhs, Splash rhs) {
						return lhs.swimDate.compareTo(rhs.swimDate);
					}
			
				});
		
		return rv.toArray(new Splash[rv.size()]);
	}
	
	/**
	 * Only a non-empty cache skips the request; an empty result is fetched again on every refresh.
	 */
	private	void loadSwimmerTimes () {
		if(allTimes != null && allTimes.size() > 0) {
			return;
		}
		
		final int teamID = (int) MainMenu.getActiveTeam(pom).dbid.get();
		final String url = ConnectionProfile.profileFactory.make().getUriForSwimmerTimes(teamID, swimmer.IDCard.get());
		
		(new JSONObjectRequest(url, new Function1<Object, JSONObject>() {

			public Object apply (JSONObject arg) {
				try {
					JSONArray splashesArr = arg.getJSONArray("splashes");
					int cnt = splashesArr.length();
					// A fresh list replaces the cache; if parsing throws partway, the rows parsed
					// so far remain.
					allTimes = new ArrayList<Splash>(cnt);
					for(int i = 0; i < cnt; ++i) {
						Splash s = new Splash(splashesArr.getJSONObject(i));
						allTimes.add(s);
					}
							
				} catch (JSONException e) {
					log.log(Level.SEVERE, "Failed to parse times!", e);
				}
				return null;
			}
			
		}, new Function1<Object, Exception>() {

			// Failures are swallowed, leaving allTimes unchanged, which taskComplete then reports
			// as a network error.
			@Override
			public Object apply(Exception arg) {
				return null;
			}}
		)).process();
	}
	
	/**
	 * Any non-null result is cached, even an empty array.
	 */
	private	void loadMeetInfo() {
		if(meets != null) {
			return;
		}
		
		final int teamID = (int) MainMenu.getActiveTeam(pom).dbid.get();
		final String url = ConnectionProfile.profileFactory.make().getUriForSwimmerMeets(teamID, swimmer.IDCard.get());
		
		(new JSONArrayRequest(url, new Function1<Object, JSONArray>() {

			public Object apply(JSONArray data) {
 				try {
					meets = MeetInfo.toMeetInfo(data);
				} catch (JSONException e) {
					log.log(Level.SEVERE, "Failed to load meet data!", e);
				}
				return null;
			}
		}, new Function1<Object, Exception>() {

			public Object apply(Exception arg) {
				return null;
			}
		})).process();
	}
	
	/**
	 * Linear search by meet id; when meets is missing or has no match, a placeholder with id 0,
	 * the name "Unknown Meet" and the splash's date is returned, so callers always get a meet.
	 */
	private		 MeetInfo meetForSplash (Splash splash) {
		MeetInfo rv;
		if(meets != null) {
			for(MeetInfo meet : meets) {
				if(meet.id == splash.meetID) {
					return meet;
				}
			}
		}
		rv = new MeetInfo(0, "Unknown Meet", splash.swimDate);
		return rv;
	}

	@Override
	public void onActivityCameToTop() {
		refresh();
		MainMenu.showExtraNav(true);
		if (showBarChart) {
			// After 300 ms the flag is cleared before toggling, so later returns to the top do not
			// reopen the chart.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showBarChart = false;
					onExtraNavPressed();
				}
			}, 300);
		}
	}
	
	@Override
	public int getNavButtonTitleResource() {
		return isBarChartVisible() ?  R.string.hide_stndrds : R.string.show_stndrds;
	}

	/**
	 * Anything other than GONE counts as visible, including INVISIBLE.
	 */
	private boolean isBarChartVisible() {
		return barView.getVisibility() != View.GONE;
	}
	
	@Override
	public void onExtraNavPressed() {
		// The existing model is reused when opening; only refresh forces a rebuild for a new
		// event.
		if (!isBarChartVisible()) {
			updateBarChart(false);
			slideBarChartIn();
		} else {
			slideBarChartOut();
		}
		MainMenu.showExtraNav(true);
		
	}

	/**
	 * The list takes back the chart's height before the chart hides. Example: list 306 plus chart
	 * 594 restores a 900-pixel list.
	 */
	private void slideBarChartOut() {
		ListView listView = (ListView) findViewById(R.id.list);
		int h = listView.getHeight() + barView.getHeight();
		ViewGroup.LayoutParams lp = listView.getLayoutParams();
		lp.height = h;
		listView.setLayoutParams(lp);

		barView.setVisibility(View.GONE);
		barView.slideOut(new Runnable() {
			@Override
			public void run() {
				MainMenu.showExtraNav(true);
			}
		});
	}

	/**
	 * The list keeps (100 - BAR_PCT) percent of its current height and the chart gets the rest.
	 * Example: 900 gives a 900*34/100 = 306 list and a 594 chart, using integer division.
	 */
	private void slideBarChartIn() {
		ListView listView = (ListView) findViewById(R.id.list);
		int h = listView.getHeight();
		ViewGroup.LayoutParams lp = listView.getLayoutParams();
		lp.height = h * (100 - BAR_PCT) / 100;
		h = listView.getHeight() - lp.height;
		listView.setLayoutParams(lp);

		barView.setVisibility(View.VISIBLE);
		lp = barView.getLayoutParams();
		lp.height = h;
		barView.setLayoutParams(lp);
		barView.slideIn();
	}
	
	/**
	 * The model is rebuilt when none exists or changeModel is true, using the swimmer's gender,
	 * the current event and the age as of today.
	 */
	private	void updateBarChart(final boolean changeModel) {
		
		if(barChartModel == null || changeModel) {

			final Preference prefs = MainMenu.getActivePreference();
			prefs.timeStandardFiltering.get();
	
			final Splash splash = iterator.current();
			
			final int age = DateUtil.getAgeAtDate(swimmer.dob.get(), new Date());
			
			barChartModel = new TimeStandardBarChartModel(TimeStandardsCache.visibleStandardDetails,
					swimmer.gender.get(), splash.stroke, splash.course, splash.distance, age);
		}
		
		barView.setModel(barChartModel);
		if (bestresult != null) {
			barView.setTargetTime(bestresult.time);
		}
		// Resets the highlighted row to the best result, discarding any earlier tap selection.
		currentlyChartedResult = bestresult;
	}
	
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
		Splash s = (Splash) adapter.getItem(position);
		MeetInfo meet = meetForSplash(s);
		// The detail screen gets an iterator over just this one meet.
		CircularIterator<MeetInfo> meetIterator = new StaticSetIterator<MeetInfo>(new MeetInfo[] {meet});
		PastMeetsDetailActivity resultActivity = new PastMeetsDetailActivity(pom, getActivity(), getRootViewGroup(), meetIterator);
		startNestedActivity(resultActivity);
    }

	/**
	 * Each row's title is the name of the meet that result came from.
	 */
	final DataRowHighlighter<Splash> highlighter = new DataRowHighlighter<Splash>(){

		@Override
		public void highlightRow(int position, Splash row, ViewGroup rv) {
			TUTextView name = (TUTextView) rv.findViewById(R.id.event_history_eventname);
			
			MeetInfo meet = meetForSplash(row);
			name.setText(meet.name);
			
			rv.setBackgroundColor(Color.WHITE);
					
			if(bestresult == row) {
				rv.setBackgroundColor(Color.LTGRAY);
			}
			if (row == currentlyChartedResult) {
				rv.setBackgroundColor(Color.YELLOW);
			} else {
				rv.setBackgroundColor(Color.WHITE);
			}
			
			new GestureHandler(rv, row); // TODO: find better place for this, or leave unowned in general
			
		}};
	
	/**
	 * Created per bound row and attached as that row's touch listener, replacing any earlier one.
	 */
	private class GestureHandler extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
		private final Splash splash;
		private final GestureDetector gd;
		public GestureHandler(View v, Splash splash) {
			this.splash = splash;
			gd = new GestureDetector(getActivity(), this);
			v.setOnTouchListener(this);
		}
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gd.onTouchEvent(event);
		}

		@Override
	    public void onLongPress(MotionEvent ev) {
			// Null or empty splits produce a message instead of an empty list.
			if(splash.splits == null || splash.splits.length == 0) {
				showMessage("No splits");
				return;
			}
			StringBuilder out = new StringBuilder();
			boolean hasOne = false;
			for(int tm : splash.splits) {
				if (hasOne) {
					out.append(", ");
				}
				hasOne = true;
				// Each split is divided by 100.0 before formatting, so 3125 is passed as 31.25.
				out.append(StringUtil.stringWithTimeInterval(tm / 100.0, false));
			}
			showMessage("Splits: " + out.toString());
		}

		@Override
		public boolean onSingleTapConfirmed (MotionEvent e) {
			if(barChartModel != null) {
				currentlyChartedResult = splash;
				list.invalidateViews();
				barView.setTargetTime(splash.time);
			}
			return true;
		}

	}

	
	/**
	 * Creates the handler that the error dialog and the delayed chart opening post through.
	 */
	@Override
	public void populateView(View v) {
		
		handler = new Handler();
		view = (ViewGroup) v;
		list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(this);
		barView = (TimeStandardBarChartView) findViewById(R.id.bar_chart);
		barView.setSelectListener(this);
	}

	
	/**
	 * The cached times are reused, so stepping only refilters and re-sorts them for the new event.
	 */
	public void nextResult(View v) {
		iterator.next();
		refresh();
	}
	
	public void previousResult(View v) {
		iterator.previous();
		refresh();
	}

	@Override
	public	void selectTimeStandards () {
		TimeStandardPickerActivity picker = new TimeStandardPickerActivity(getActivity(),getRootViewGroup(), pom);
		startNestedActivity(picker);
    }
	
	@Override
	public int getHelpHTMLResource() {
		return R.string.past_meet_history_help;
	}
}
