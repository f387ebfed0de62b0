/*
 * Shows, for one time-standard requirement taken from a circular iterator, which active roster
 * athletes of the requirement's gender made the cut and which did not, in two expandable groups.
 * updateList refreshes the header, then runs a progress task that loads the team's meets swum and
 * the team's best times for the requirement's course, stroke and distance, and builds the adapter
 * from a local member join. Its taskComplete installs that adapter and expands every group. Both
 * network maps stay in fields between calls, so paging with next and previous refetches best times
 * only when the event differs or the cached map is empty. Tapping an athlete row opens the meet
 * where that best time was swum.
 */
package com.elrafen.ondeck.activities.timestandards;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.elrafen.constants.Course;
import com.elrafen.constants.Stroke;
import com.elrafen.db.I18N;
import com.elrafen.db.POM;
import com.elrafen.db.android.ResourcesWrapper;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.properties.functions.AgeFunction;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.activities.preferences.PreferencesActivity;
import com.elrafen.ondeck.activities.results.PastMeetsDetailActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.AccountStatusMobile;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.db.iterators.StaticSetIterator;
import com.elrafen.ondeck.db.prefs.Preference;
import com.elrafen.ondeck.db.prefs.TimeStandardFiltering;
import com.elrafen.ondeck.rest.AbstractDataRow;
import com.elrafen.ondeck.rest.ConstantDataRow;
import com.elrafen.ondeck.rest.DataRow;
import com.elrafen.ondeck.rest.DataRowHighlighter;
import com.elrafen.ondeck.rest.DataRowSetExpandableListAdapter;
import com.elrafen.ondeck.rest.JSONArrayRequest;
import com.elrafen.ondeck.rest.JSONObjectRequest;
import com.elrafen.ondeck.rest.MeetInfo;
import com.elrafen.ondeck.rest.RawIntField;
import com.elrafen.ondeck.rest.RawStringField;
import com.elrafen.ondeck.rest.Splash;
import com.elrafen.ondeck.util.StringUtil;
import com.elrafen.ondeck.util.TimeString;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.util.Field;
import com.elrafen.ondeckparent.ConnectionProfile;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;
import com.elrafen.util.Function1;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeStandardsAthleteCutActivity extends NestedActivity
{
	private static final String TAG = TimeStandardsAthleteCutActivity.class.getSimpleName();
	private static final Logger log = Logger.getLogger("TimeStandards");

	private TUTextView nameView;
	private TUTextView detailsView;
	private TUTextView timeView;
	private ExpandableListView list;
	private DataRowSetExpandableListAdapter adapter;
	private boolean showAge = true;
	/**
	 * Course, stroke and distance whose best times splashMap holds; a failed load resets them to
	 * null and 0 so the next call refetches.
	 */
	private Course lastCourseLoaded = null;
	private Stroke lastStrokeLoaded = null;
	private int lastDistanceLoaded = 0;

	private final POM pom;
	private I18N resources;

	/**
	 * Requirements the user pages through; current() is the one shown in the header and used to
	 * load the list.
	 */
	private CircularIterator<TimeStandardDetail> iterator;
	/**
	 * Bound to the looper of the thread that constructs this activity; showNetworkError posts
	 * through it so the dialog is built there rather than inside the task's run.
	 */
	private Handler handler;

	public TimeStandardsAthleteCutActivity(POM pom, OnDeckTabActivity activity, ViewGroup root, CircularIterator<TimeStandardDetail> requirementIDs)
	{
		super(activity, R.layout.time_standards_athlete_cut, root);
		this.pom = pom;
		this.resources = ResourcesWrapper.getInstance();
		this.iterator = requirementIDs;
		this.showAge = MainMenu.getActivePreference().timeStandardShowAge.get();
		this.handler = new Handler();
	}

	/**
	 * Moves the iterator forward and redraws header and list for its new current requirement.
	 */
	public void next(View v) {
		iterator.next();
		updateList();
	}

	public void previous(View v ) {
		iterator.previous();
		updateList();
	}

	@Override
	public void onActivityCameToTop()
	{
		// Turns on the extra nav button, which opens the preferences screen; reloading here picks
		// up age-filter changes, since createDataRows reads the preference on each build.
		MainMenu.showExtraNav(true);
		updateList();
	}

	/** The splash map: key - swimmer ID card, value - splash. Cache the splashes, so we don't need to hit the network on
	 * each listing update.
	 */
	private HashMap<String, Splash> splashMap;
	/**
	 * Meets the team has swum, keyed by meet ID, used to open the meet behind a tapped row;
	 * fetched once and kept while it is non-empty.
	 */
	private TIntObjectHashMap<MeetInfo> meetMap;

	/**
	 * The header is written at once; the loads and row building happen in the task's run, and
	 * taskComplete then binds the result to the list.
	 */
	private void updateList()
	{
		updateHeader();
		showProgress(getString(R.string.loading), new Task() {
			@Override
			public void run() {
				TimeStandardDetail currentDetail = iterator.current();
				Course course = currentDetail.course;
				Stroke stroke = currentDetail.stroke;
				int distance = currentDetail.distance;

				// Best times are only requested after the meet map loads; on either failure
				// createDataRows is skipped, so adapter keeps whatever it held before.
				if (!loadMeetMap()) {
					showNetworkError();
				}
				else if (!loadBestTimes(course, stroke, distance)) {
					showNetworkError();
				}
				else {
					createDataRows();
				}
			}

			@Override
			public void taskComplete() {
				// adapter stays null until the first successful build, so a failed first load
				// leaves the list without an adapter.
				if (adapter != null) {
					list.setAdapter(adapter);
					int ngroups = adapter.getGroupCount();
					// Expanding each group keeps both the made and not-made sections open without
					// a tap.
					for (int i=0;  i<ngroups; i++) {
						list.expandGroup(i);
					}
				}
			}
		});
	}

	/**
	 * Builds the two groups from the local roster join and the cached best times: filters by the
	 * age preference, drops athletes with no best time, splits on whether the time is at or under
	 * the required one, and sorts each group by delta.
	 */
	private void createDataRows() {
		TimeStandardDetail currentDetail = iterator.current();
		final ArrayList<TableRow> madeCut, notMadeCut;

		ObjectManagedJoin threeWayJoin = new ObjectManagedJoin();
		// Name, IDCard, age
		AgeFunction ageColumn = DB.member.dob.ageAsOf( "now");
		threeWayJoin.setColumns(DB.member.firstName, DB.member.lastName, DB.member.preferredName, DB.member.dbid, DB.member.IDCard, ageColumn);
		threeWayJoin.setJoinColumns(DB.member.roster);
		// Only visible roster entries of active members whose gender matches the requirement.
		threeWayJoin.setCondition(DB.roster.visible.equalCriteria(true),
									DB.member.gender.equalCriteria(currentDetail.gender),
									DB.member.status.equalCriteria(AccountStatusMobile.ACTIVE));
		ManagedResultSet<ObjectArrayResultRow> athletes = pom.getManagedResult(threeWayJoin);
		int athleteCount = athletes.getCount();

		// An age bound of 0 means no bound on that side.
		int ageHigh = currentDetail.ageHigh;
		int ageLow = currentDetail.ageLow;

		Preference prefs = MainMenu.getActivePreference();
		TimeStandardFiltering ageFiltering = prefs.timeStandardFiltering.get();
		// FilterByAgeHigh hides only athletes older than ageHigh; StrictAgeFiltering hides those
		// outside either bound; any other setting shows every age.
		boolean hideIfAgeHigh = ageFiltering == TimeStandardFiltering.FilterByAgeHigh;
		boolean hideIfAgeOutOfBounds = ageFiltering == TimeStandardFiltering.StrictAgeFiltering;

		int requiredTime = currentDetail.time;

		madeCut = new ArrayList<TableRow>();
		notMadeCut = new ArrayList<TableRow>();

		for (int i=0; i<athleteCount; i++) {
			int age = athletes.get(i, ageColumn);
			String idCard = athletes.get(i, DB.member.IDCard);
			// Example: with ageLow 11 and ageHigh 12, age 13 sets dontShowAgeHigh and age 10 sets
			// dontShowAgeLow; with ageHigh 0, age 13 sets neither.
			boolean dontShowAgeHigh = age > ageHigh && ageHigh != 0;
			boolean dontShowAgeLow = age < ageLow && ageLow != 0;
			if (hideIfAgeHigh && dontShowAgeHigh) continue;
			if (hideIfAgeOutOfBounds && (dontShowAgeLow || dontShowAgeHigh)) continue;
			// splashMap is keyed by ID card, the keys of the best-times JSON object; athletes with
			// no entry go into neither group.
			Splash bestTime = splashMap.get(idCard);

			if (bestTime != null) {
				// Times are in hundredths of a second, so best 6523 against required 6600 gives
				// etd -77, displayed as -0.77.
				int etd = bestTime.time - requiredTime;
				TableRow row = new TableRow(athletes.get(i, DB.member.firstName),
											athletes.get(i, DB.member.lastName),
											athletes.get(i, DB.member.preferredName),
											bestTime.time, etd, age, bestTime.meetID);

				// A time equal to the required one counts as made.
				if (bestTime.time <= requiredTime) {
					madeCut.add(row);
				}
				else {
					notMadeCut.add(row);
				}
			}
		}

		// Ascending by delta, so the made group starts with the largest margin under the standard
		// and the not-made group with the closest miss.
		Collections.sort(madeCut);
		Collections.sort(notMadeCut);

		DataRow[] headers = new DataRow[] {
				new ConstantDataRow("title", getString(R.string.made_cut)),
				new ConstantDataRow("title", getString(R.string.did_not_make_cut)),
		};

		DataRow[][] body = new DataRow[][] {
				madeCut.toArray(new TableRow[0]),
				notMadeCut.toArray(new TableRow[0]),
		};

		// Group order follows the headers array: made cut first, then did not make cut.
		adapter = new DataRowSetExpandableListAdapter<DataRow, DataRow>(headers, body, getActivity(), R.layout.time_standards_athlete_cut_row_hdr, R.layout.time_standards_athlete_cut_row);
		adapter.setHighlighter(new DataRowHighlighter() {
			@Override
			public void highlightRow(int position, DataRow row, ViewGroup rowView) {
				// Delta text beginning with a plus sign is colored red, other deltas green; rows
				// alternate light grey and white by position.
				boolean positive = isPositiveDelta(row);
				TUTextView tv = (TUTextView) rowView.findViewById(R.id.delta);
				tv.setTextColor(positive ? Color.RED : Color.GREEN);
				rowView.setBackgroundColor(position % 2 != 0 ? 0xfff2f2f2 : Color.WHITE);
			}
		});
	}

	private void showNetworkError() {
		// Called from the task's run, so the dialog is posted to the handler; its OK button has no
		// listener and just closes it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setPositiveButton(R.string.ok, null);
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.times_rest_failure_general);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

	}

	/**
	 * Reuses splashMap when it is non-empty and was loaded for the same course, stroke and
	 * distance; otherwise fetches the team's best times for that event and keys each entry by its
	 * JSON object key.
	 */
	private boolean loadBestTimes(Course course, Stroke stroke, int distance) {
		boolean ready;

		if (splashMap != null && splashMap.size() > 0 && lastCourseLoaded == course && lastStrokeLoaded == stroke && lastDistanceLoaded == distance) {
			return true;
		}

		int teamID = (int) MainMenu.getActiveTeam(pom).dbid.get();
		ConnectionProfile profile = ConnectionProfile.profileFactory.make();
		String uri = profile.getUriForTeamBestTimes(teamID, course, stroke, distance);

		// The map is replaced before the request, so after a failure it is empty or holds only the
		// entries parsed before the error.
		splashMap = new HashMap<String, Splash>();

		// A one-element array lets the callbacks report success; it is read once process()
		// returns.
		final boolean[] status = new boolean[1];

		JSONObjectRequest req = new JSONObjectRequest(uri, new Function1<Object, JSONObject>() {
			@Override
			public Object apply(JSONObject jsonObject) {
				try {
					Iterator<String> keys = jsonObject.keys();
					while (keys.hasNext()) {
						String k = keys.next();
						JSONObject splashData = jsonObject.getJSONObject(k);
						Splash splash = new Splash(splashData);
						splashMap.put(k, splash);
					}
					status[0] = true;
				}
				catch (JSONException e) {
					log.log(Level.SEVERE, "Failed to load meet info", e);
				}
				return null;
			}
		}, new Function1<Object, Exception>() {
			@Override
			public Object apply(Exception e) {
				log.log(Level.SEVERE, "Failed to get meet list!", e);
				return null;
			}
		});

		req.process();

		ready = status[0];
		// The event is recorded only on success, so after an error the cache check fails and the
		// next call refetches.
		lastDistanceLoaded = ready ? distance : 0;
		lastCourseLoaded = ready ? course : null;
		lastStrokeLoaded = ready ? stroke : null;

		return ready;
	}

	/**
	 * Fetches the team's meets swum once; a non-empty map is reused on every later call whatever
	 * the event.
	 */
	private boolean loadMeetMap()
	{
		boolean ready = true;

		if (meetMap != null && meetMap.size() > 0) {
			return true;
		}

		int teamID = (int) MainMenu.getActiveTeam(pom).dbid.get();
		ConnectionProfile profile = ConnectionProfile.profileFactory.make();
		String uri = profile.getUriForMeetsSwum(teamID);

		// Filled by meet ID from each array element; a parse error stops the loop and leaves
		// status false.
		meetMap = new TIntObjectHashMap<MeetInfo>();

		final boolean[] status = new boolean[1];

		JSONArrayRequest req = new JSONArrayRequest(uri, new Function1<Object, JSONArray>() {
			@Override
			public Object apply(JSONArray jsonArray) {
				try {
					int cnt = jsonArray.length();
					for (int i=0; i<cnt; i++) {
						MeetInfo meetInfo = new MeetInfo(jsonArray.getJSONObject(i));
						meetMap.put(meetInfo.id, meetInfo);
					}
					status[0] = true;
				}
				catch (JSONException e) {
					log.log(Level.SEVERE, "Failed to load meet info", e);
				}
				return null;
			}
		}, new Function1<Object, Exception>() {
			@Override
			public Object apply(Exception e) {
				log.log(Level.SEVERE, "Failed to get meet list!", e);
				return null;
			}
		});

		req.process();

		ready = status[0];
		return ready;
	}

	/**
	 * Shows the standard's name with the requirement's designator, its age group, gender,
	 * distance, stroke and course, and the required time.
	 */
	private void updateHeader() {
		TimeStandardDetail reqt = iterator.current();
		// Looks up the parent standard by the requirement's id in the shared cache filled by
		// TimeStandardsCache.
		TimeStandard standard = TimeStandardsCache.allStandards.get(reqt.id);

		if (reqt != null) {
			nameView.setText(standard.name + " (" + reqt.designator + ")");
			detailsView.setText(String.format("%s %s %d %s %s",
					reqt.ageGroup.get(AgeGroupRow.ageGroupField),
					reqt.gender.toLocalizedAdultAbbreviation(),
					reqt.distance,
					reqt.stroke.getStrokeName(false),
					reqt.course.toString()));
		}
		// The required time is in hundredths of a second and goes through
		// TimeString.toStringFromHS.
		timeView.setText(TimeString.toStringFromHS(reqt.time, 1));
	}

	/**
	 * Reads the formatted delta string rather than the int, so a row is positive when that text
	 * starts with a plus sign; rows of any other type are never positive.
	 */
	protected boolean isPositiveDelta(DataRow row) {
		boolean positive = false;
		if (row instanceof TableRow) {
			TableRow r = (TableRow) row;
			String delta = r.get(TableRow.deltaField);
			if (delta != null) {
				positive = delta.startsWith("+");
			}
		}
		return positive;
	}

	/**
	 * Binds the header and list views; updateHeader writes to them, so this must run before it.
	 */
	@Override
	public void populateView(View v)
	{
		nameView = (TUTextView) v.findViewById(R.id.name);
		detailsView = (TUTextView) v.findViewById(R.id.details);
		timeView = (TUTextView) v.findViewById(R.id.time);

		list = (ExpandableListView) v.findViewById(R.id.athlete_list);
		list.setFastScrollEnabled(true);
		// The empty view is shown while the list has nothing to display.
		list.setEmptyView(v.findViewById(R.id.empty));

		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView expandableListView, View view, int grp, int idx, long id) {
				// Opens the meet where the best time was swum, as the meets swum list has it; a meet
				// missing from it is carried by its ID alone, with a blank name and the current date.
				TableRow row = (TableRow) adapter.getChild(grp, idx);
				// meetID comes from the best-time entry behind the row.
				MeetInfo meet = meetMap.get(row.meetID);
				CircularIterator<MeetInfo> iterator = new StaticSetIterator<MeetInfo>(
						new MeetInfo[] { meet != null ? meet : new MeetInfo(row.meetID, "", new Date()) });
				PastMeetsDetailActivity a = new PastMeetsDetailActivity(pom, getActivity(), getRootViewGroup(), iterator);
				startNestedActivity(a);
				return false;
			}
		});
	}

	@Override
	public void onExtraNavPressed()
	{
		PreferencesActivity a = new PreferencesActivity(pom, getActivity(), getRootViewGroup(), true);
		startNestedActivity(a);
	}

	@Override
	public int getNavButtonTitleResource()
	{
		return R.string.filter;
	}

	/**
	 * Athlete row: name, best time, age and delta to the required time.
	 */
	private static class TableRow extends AbstractDataRow implements Comparable<TableRow> {
		/**
		 * Field keys the row exposes through getFields and the get overloads below.
		 */
		final private static RawStringField firstNameField = new RawStringField("firstName");
		final private static RawStringField lastNameField = new RawStringField("lastName");
		final private static RawStringField timeField = new RawStringField("time");
		final private static RawStringField deltaField = new RawStringField("delta");
		final private static RawIntField ageField = new RawIntField("age");

		final private static Field[] fields = {
				firstNameField, lastNameField, timeField, ageField, deltaField,
		};

		/**
		 * time and delta are in hundredths of a second; delta is best time minus required time.
		 */
		final String firstName;
		final int meetID;
		final String lastName;
		final String preferredName;
		final int time;
		final int delta;
		final int age;

		private TableRow(String firstName, String lastName, String preferredName, int time, int etd, int age, int meetID)
		{
			this.firstName = firstName;
			this.meetID = meetID;
			this.lastName = lastName;
			this.preferredName = preferredName;
			this.time = time;
			this.delta = etd;
			this.age = age;
		}

		@Override
		public Field[] getFields()
		{
			return fields;
		}

		@Override
		public String get(RawStringField f)
		{
			// The first-name field shows the preferred name when it is non-empty; delta prints
			// signed with two decimals, e.g. 150 gives +1.50; any other string field gives an
			// empty string.
			return f == firstNameField ? (preferredName != null && preferredName.length() > 0 ? preferredName : firstName) :
					f == lastNameField ? lastName :
					f == deltaField ? String.format("%+05.2f", delta / 100.0) :
					f == timeField ? StringUtil.stringWithTimeInterval(time / 100.0, false) :
							"";
		}

		@Override
		public int get(RawIntField f)
		{
			// Any int field other than age reads as 0.
			return f == ageField ? age : 0;
		}

		@Override
		public int compareTo(TableRow tableRow) {
			// Orders rows by delta ascending, e.g. -200 before -50 before 30.
			return this.delta - tableRow.delta;
		}
	}
}
