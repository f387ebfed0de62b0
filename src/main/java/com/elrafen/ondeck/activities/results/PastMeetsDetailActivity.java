/*
 * Shows the results of one past swim meet as two linked lists: the top list holds either the
 * meet's events or its swimmers, and the bottom list holds the individual results for the selected
 * top row. loadData fetches the meet's store through PastMeets and narrows it by the current group
 * (own kids' ID cards, the team's club code, or everyone). It sorts the lists with comparators
 * driven by SortSpecification objects, then hands off to updateLists, which builds fresh adapters
 * and swaps in the matching header views. The filter and search dialogs change eventFilters or
 * swimmerFilter and call updateLists, which filters the cached lists in memory without refetching.
 * The prev/next handlers step the CircularIterator to another meet and reload.
 */
package com.elrafen.ondeck.activities.results;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrafen.constants.Gender;
import com.elrafen.constants.Stroke;
import com.elrafen.db.AgeGroupFunction;
import com.elrafen.db.POM;
import com.elrafen.db.android.MeetPOM;
import com.elrafen.db.properties.ManagedResultField;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.meetdb.entities.OMRIndEvent;
import com.elrafen.ondeck.meetdb.entities.OMRIndResult;
import com.elrafen.ondeck.meetdb.entities.OMRSwimmer;
import com.elrafen.ondeck.rest.MeetInfo;
import com.elrafen.ondeck.util.AndroidStringUtils;
import com.elrafen.ondeck.util.PastMeets;
import com.elrafen.ondeck.util.SortSpecification;
import com.elrafen.ondeck.widget.TUButton;
import com.elrafen.ondeck.widget.TUEditText;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.adapter.CompositeManagedObjectFields;
import com.elrafen.ondeck.widget.util.ViewFormatParser;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as click listener for both lists, but onItemClick reacts only to taps on the top list.
 */
public class PastMeetsDetailActivity extends NestedActivity implements AdapterView.OnItemClickListener {
 	private static final String TAG = "PastMeetsDetailActivity";

 	/**
 	 * Paired index by index with SEARCH_VALS_GENDER; buildSearchEventsDialog and
 	 * SearchCBOnClickListener both map a checkbox to its gender by position, so the two arrays
 	 * must keep the same order and length.
 	 */
 	private static final int[] SEARCH_BTNS_GENDER = { 
 		R.id.gender_female, R.id.gender_male, R.id.gender_mixed 
 	};
 	private static final Gender[] SEARCH_VALS_GENDER = {
 		Gender.Female, Gender.Male, Gender.Mixed 
 	};
 	/**
 	 * Five checkbox slots, filled in order with the sorted strokes present in the meet; unused
 	 * slots are hidden. Each box's label is the stroke name, which strokeForName later turns back
 	 * into a Stroke.
 	 */
 	private static final int[] SEARCH_BTNS_STROKE = {
 		R.id.stroke_back, R.id.stroke_breast, R.id.stroke_fly, 
 		R.id.stroke_free, R.id.stroke_medley
 	};
 	/**
 	 * Nine distance slots: a meet with more than nine distinct distances offers only the nine
 	 * smallest, since the distances are sorted before the slots are filled.
 	 */
 	private static final int[] SEARCH_BTNS_DISTANCE = {
 		R.id.distance_1, R.id.distance_2, R.id.distance_3, 
 		R.id.distance_4, R.id.distance_5, R.id.distance_6, 
 		R.id.distance_7, R.id.distance_8, R.id.distance_9		
 	};
 	/**
 	 * Sixteen age-range slots, filled with the formatted range labels in the order they are first
 	 * seen among the loaded events.
 	 */
 	private static final int[] SEARCH_BTNS_AGERANGE = {
 		R.id.range_r1, R.id.range_r2, R.id.range_r3, R.id.range_r4,
 		R.id.range_r5, R.id.range_r6, R.id.range_r7, R.id.range_r8,
 		R.id.range_r9, R.id.range_r10, R.id.range_r11, R.id.range_r12,
 		R.id.range_r13, R.id.range_r14, R.id.range_r15, R.id.range_r16,
 	};
 	
 	/**
 	 * Static placeholders shared by every instance, returned by the filter methods and handed to
 	 * adapters when nothing is loaded; anything added to them would show up wherever an empty list
 	 * is expected.
 	 */
 	private static final List<OMRIndEvent> EMPTY_EVENTS = new ArrayList<OMRIndEvent>();
 	private static final List<OMRIndResult> EMPTY_RESULTS = new ArrayList<OMRIndResult>();
 	private static final List<OMRSwimmer> EMPTY_SWIMMERS = new ArrayList<OMRSwimmer>();
    
 	/**
 	 * Which swimmers the top list covers; onChangeGroup cycles MyKids to MyTeam to All, and from
 	 * All back to MyKids for parents or MyTeam otherwise.
 	 */
 	private enum Group {
 		MyKids,
 		MyTeam,
 		All
 	}
 	
 	/**
 	 * An empty set puts no restriction on that attribute; a non-empty set lets an event through
 	 * only if its value is one of the set's members. ageRange holds the text from
 	 * formattedAgeRange, so matching compares display strings rather than numbers.
 	 */
 	private class Filters {
 		public Set<Gender> gender = new HashSet<Gender>();
        public Set<Integer> distance = new HashSet<Integer>();
        public Set<Stroke> stroke = new HashSet<Stroke>();
        public Set<String> ageRange = new HashSet<String>();
        
        /**
         * True when any attribute is restricted; updateFilterButtons uses it to choose the active
         * search icon in events mode.
         */
        public boolean isActive(){
			return gender.size() > 0 || distance.size() > 0 || stroke.size() > 0 || ageRange.size() > 0;
        }
 	}
 	
    /**
     * Fields a SortSpecification can name. Each comparator handles only its own subset; any other
     * field yields 0, and the comparison moves on to the next sort entry.
     */
    public enum SortField {
    	Event,
    	Pos,
    	Points,
    	Time,
    	Swimmer,
    	Team,
    	Stroke,
    	Course,
    	Distance,
    	AgeRange,
    	Gender,
    	EventAge
    }

    private POM pom;
    private MeetInfo meet;
    /**
     * Id of the meet whose lists are cached; loadData drops every cached list when this differs
     * from meet.id.
     */
    private long currMeetID;
    private MeetPOM meetPOM;
    /**
     * Null means not yet loaded for the current meet, group and mode; loadData fills only the list
     * for the mode being shown.
     */
    private List<OMRIndEvent> events;
    private List<OMRIndResult> eventResults;
    private List<OMRSwimmer> swimmers;
    /**
     * Selected top rows; the adapters compare them by reference to highlight the matching row, and
     * loadData uses them to fetch the bottom list.
     */
    private OMRIndEvent currEvent;
    private OMRSwimmer currSwimmer;
    private Group curGroup;
    /**
     * Set together by topFilters: a non-null team code takes precedence over filterMembers in
     * loadData, and both null means the whole meet.
     */
    private String filterTeamCode;
    private String[] filterMembers;
    
    private TextView meetNameView;
    private ListAdapter topAdapter;
    private ListAdapter botAdapter;
    private ListView topList;
    private ListView botList;
    private TextView topFiller;
    private TextView botFiller;
    private TUButton btnType;
    private TUButton btnGroup;
    private boolean showingEvents = true;
    private View topHdrEvent;
    private View topHdrSwimmer;
    private View botHdrSwimmerEvent;
    private View botHdrResult;
    private LinearLayout topHdr;
    private LinearLayout botHdr;
    
    /**
     * One row cache per row layout, passed to ViewFormatParser so each adapter reuses its own
     * parsed format.
     */
    private final ViewFormatParser.RowCache eventListAdapterViewCache = new ViewFormatParser.RowCache();
    private final ViewFormatParser.RowCache swimmerListAdapterViewCache = new ViewFormatParser.RowCache();
    private final ViewFormatParser.RowCache swimmerEventListAdapterViewCache = new ViewFormatParser.RowCache();
    private final ViewFormatParser.RowCache swimmerResultListAdapterViewCache = new ViewFormatParser.RowCache();
    
    private TUButton btnSearch;
    private TUButton btnFilterGender;
    private TUButton btnFilterDistance;
    private TUButton btnFilterStroke;
    private TUButton btnFilterAge;

	/**
	 * Replaced wholesale by saveEventSearchSettings with the search dialog's own Filters object,
	 * and cleared in place by clearEventSearchSettings.
	 */
	private Filters eventFilters = new Filters();
	/**
	 * Null means no swimmer search; otherwise it holds the non-empty words from getWords.
	 */
	private String[] swimmerFilter = null;
	private final CircularIterator<MeetInfo> iterator;

	private SortSpecification<SortField> eventResultSortOrder = new SortSpecification<SortField>();
	private SortSpecification<SortField> swimmerEventSortOrder = new SortSpecification<SortField>();
	private SortSpecification<SortField> eventSortOrder = new SortSpecification<SortField>();
	private SortSpecification<SortField> swimmerSortOrder = new SortSpecification<SortField>();
	
	/**
	 * Each comparator keeps a reference to its SortSpecification, so toggleSort on that spec
	 * changes the comparator's ordering without building a new comparator.
	 */
	private ResultComparator eventResultsComparator = new ResultComparator(eventResultSortOrder);
	private ResultComparator swimmerEventComparator = new ResultComparator(swimmerEventSortOrder);
	private EventComparator eventComparator = new EventComparator(eventSortOrder);
	private SwimmerComparator swimmerComparator = new SwimmerComparator(swimmerSortOrder);

	/**
	 * True until the first loadData run, which passes it to PastMeets.getPOM and then clears it.
	 */
	private boolean forceUpdate;
	
	/**
	 * Row order of the gender dialog; the null entry is the All row, which leaves the gender
	 * filter empty.
	 */
	private final GenderFilterData[] GENDER_CHOICES = {
		new GenderFilterData(null),
		new GenderFilterData(Gender.Mixed),
		new GenderFilterData(Gender.Male),
		new GenderFilterData(Gender.Female)
	};
	
	/**
	 * Wraps a gender so the dialog can label its rows through toString; Mixed uses its own string
	 * resource instead of localizedName, and null shows the All label.
	 */
	private class GenderFilterData {
		public Gender gender;
		public GenderFilterData(Gender g) {
			this.gender = g;
		}
		
		@Override
		public String toString() {
			String desc = "";
			if(gender != null) {
				desc = gender == Gender.Mixed ? getString(R.string.mixed) : gender.localizedName();
			} else {
				desc = getString(R.string.all);
			}
			
			return desc;
		}
	}
	
	/**
	 * Takes the starting meet from iterator.current() and sets the default orders: results within
	 * an event by time, a swimmer's results by event description, events by age range then
	 * distance, stroke and gender, and swimmers by name. Views are not looked up here;
	 * populateView does that.
	 */
	public PastMeetsDetailActivity(POM pom, OnDeckTabActivity activity, ViewGroup root,
			CircularIterator<MeetInfo> iterator) {
		super(activity, R.layout.meet_results2, root);
		this.iterator = iterator;
		this.meet = iterator.current();
        this.pom = pom;

        swimmerEventSortOrder.setSort(new SortField[] { SortField.Event });
        eventResultSortOrder.setSort(new SortField[] { SortField.Time });
		eventSortOrder.setSort(new SortField[] { SortField.AgeRange, SortField.Distance, SortField.Stroke, SortField.Gender });
		swimmerSortOrder.setSort(new SortField[] { SortField.Swimmer });
		this.forceUpdate = true;
	}

	@Override
	public int getHelpHTMLResource() {
		return R.string.meet_results2_help;
	}

	@Override
	public void onActivityCameToTop() {
		this.loadData(true);
	}
	
	/**
	 * Needs curGroup set first; populateView and onChangeGroup assign it before calling this.
	 */
	private void setGroupButtonText() {
        switch(curGroup) {
        case MyKids:
        	btnGroup.setText(R.string.my_kids);
            break;
        case MyTeam:
        	btnGroup.setText(R.string.my_team);
        	break;
        case All:
        	btnGroup.setText(R.string.all);
        	break;
        }
	}
	
	@Override
	public void populateView(View v) {
        btnType = (TUButton)v.findViewById(R.id.typeButton);
        btnGroup = (TUButton)v.findViewById(R.id.groupButton);
        // Coaches start with their team, parents with their own kids.
        if(!Dependencies.isParent.make()) {
	        this.curGroup = Group.MyTeam;
	        topFilterByTeam();
        } else {
	        this.curGroup = Group.MyKids;
	        topFilterMine();
        }
        setGroupButtonText();
        this.btnType.setText(this.showingEvents ? R.string.events : R.string.swimmers);
		this.meetNameView = (TextView)findViewById(R.id.meet_name);

		this.topHdrEvent = this.inflate(R.layout.meet_results2_hdr_top_events);
		this.topHdrSwimmer = this.inflate(R.layout.meet_results2_hdr_top_swimmers);
		this.botHdrSwimmerEvent = this.inflate(R.layout.meet_results2_hdr_bot_events);
		this.botHdrResult = this.inflate(R.layout.meet_results2_hdr_bot_results);
		
		this.connectCallbacks(this.topHdrEvent);
		this.connectCallbacks(this.topHdrSwimmer);
		this.topHdr = (LinearLayout)findViewById(R.id.meet_result_top_list_hdr);
		this.botHdr = (LinearLayout)findViewById(R.id.meet_result_bot_list_hdr);
		
		this.topList = (ListView)findViewById(R.id.meet_result_top_list);
		this.botList = (ListView)findViewById(R.id.meet_result_bot_list);

		this.topFiller = (TextView)findViewById(R.id.meet_result_top_empty);
		this.botFiller = (TextView)findViewById(R.id.meet_result_bot_empty);
		
		this.topList.setOnItemClickListener(this);
		this.botList.setOnItemClickListener(this);
		
		this.btnSearch = (TUButton)v.findViewById(R.id.search_button);
		this.btnFilterGender = (TUButton)topHdrEvent.findViewById(R.id.btn_filter_gender);
		this.btnFilterDistance = (TUButton)topHdrEvent.findViewById(R.id.btn_filter_distance);
		this.btnFilterStroke = (TUButton)topHdrEvent.findViewById(R.id.btn_filter_stroke);
		this.btnFilterAge = (TUButton)topHdrEvent.findViewById(R.id.btn_filter_age);

		// One listener serves all four bottom-header sort buttons of the swimmer view and tells
		// them apart by view id.
		SortSwimmerEventClickListener swimmerEventClickListener = new SortSwimmerEventClickListener();
		for(int id : new int[] { 
			R.id.btn_sort_event, R.id.btn_sort_evpoints, R.id.btn_sort_evpos, R.id.btn_sort_evtime
		}) {
			TUButton btn = (TUButton)botHdrSwimmerEvent.findViewById(id);
			btn.setOnClickListener(swimmerEventClickListener);
		}

		SortEventResultClickListener eventResultClickListener = new SortEventResultClickListener();
		for(int id : new int[] { 
			R.id.btn_sort_swimmer, R.id.btn_sort_team, R.id.btn_sort_swpoints, R.id.btn_sort_swpos, R.id.btn_sort_swtime
		}) {
			TUButton btn = (TUButton)botHdrResult.findViewById(id);
			btn.setOnClickListener(eventResultClickListener);
		}
		
		// No adapter exists yet, so update treats the lists as empty and shows both filler texts
		// until loadData completes.
		this.update(false);
	}
	
	/**
	 * A null top adapter counts as empty, and an empty top list forces the bottom list to show its
	 * filler too. With bottomOnly set, the top list's visibility is left unchanged.
	 */
	private void update(boolean bottomOnly) {
		this.meetNameView.setText(this.meet.name);

		// if top adapter is empty, force bottom to be empty as well
		boolean emptyLists = true;
		if(this.topAdapter != null) {
			emptyLists = this.topAdapter.isEmpty();
		}
		if(!bottomOnly) {
			this.topFiller.setVisibility(emptyLists ? View.VISIBLE : View.GONE);
			this.topList.setVisibility(emptyLists ? View.GONE : View.VISIBLE);
		}
		this.botFiller.setVisibility(emptyLists ? View.VISIBLE : View.GONE);
		this.botList.setVisibility(emptyLists ? View.GONE : View.VISIBLE);
	}

	public void onPrevResult(View v) {
		// Moving to another meet changes meet.id, so loadData discards every cached list even
		// apart from the refresh flag.
		this.meet = this.iterator.previous();
		this.loadData(true);
	}

	public void onNextResult(View v) {
		this.meet = this.iterator.next();
		this.loadData(true);
	}
	
	/**
	 * Only the filter fields change here; loadData is called with refresh set so the top list is
	 * fetched again under the new group.
	 */
	public void onChangeGroup(View v) {
		switch(curGroup) {
		case MyKids:
			this.curGroup = Group.MyTeam;
			this.topFilterByTeam();
			break;
		case MyTeam:
			this.curGroup = Group.All;
			this.topFilters(null, null);
			break;
		case All:
	        if(Dependencies.isParent.make()) {
				this.curGroup = Group.MyKids;
				this.topFilterMine();
	        } else {
				this.curGroup = Group.MyTeam;
				this.topFilterByTeam();
	        }
			break;
		}
        setGroupButtonText();
		this.loadData(true);
	}
	
	private void topFilterMine() {
		// The user's id is the account's server dbid; members refer to the account's local id.
		long accountID = MainMenu.getActiveUser().getAccount(this.pom).id.get();
		// If no member of the account has an ID card, filterMembers becomes an empty array rather
		// than null, so loadData still takes the per-swimmer branch instead of showing the whole
		// meet.
		List<Member> mine = this.pom.getAll(DB.member, Member.ACCOUNT, accountID);
		ArrayList<String> cards = new ArrayList<String>();
		for(Member mem : mine) {
			String card = mem.IDCard.get();
			if(card != null && card.length() > 0) cards.add(card);
		}
		this.topFilters(null, cards.toArray(new String[cards.size()]));
	}
	
	private void topFilterByTeam() {
		this.topFilters(MainMenu.getActiveTeam(this.pom).clubCode.get(), null);
	}
	
	/**
	 * Callers pass at most one non-null argument; passing both as null selects the whole meet.
	 */
	private void topFilters(String clubCode, String[] mems) {
		this.filterMembers = mems;
		this.filterTeamCode = clubCode;
	}

	public void onChangeType(View v) {
		// Because loadData is called with refresh set, the cached lists of both modes are
		// discarded and the newly shown mode is fetched again.
		this.showingEvents = !this.showingEvents;
		this.btnType.setText(this.showingEvents ? R.string.events : R.string.swimmers);
		this.loadData(true);
		this.updateFilterButtons();
	}
	
	/**
	 * Replaces the gender filter with at most one value and refilters the loaded events in memory;
	 * the meet is not fetched again.
	 */
	public void onFilterGender(View v) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this.getActivity());
		bld.setTitle("Show Events for");
		bld.setItems(objectArrayToStringArray(GENDER_CHOICES), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		        eventFilters.gender.clear();
		        if(GENDER_CHOICES[which].gender != null) {
		        	eventFilters.gender.add(GENDER_CHOICES[which].gender);
		        }
	            updateLists(false);
			}
		});
		bld.show();
	}

	/**
	 * Builds dialog labels from each element's toString.
	 */
	private String[] objectArrayToStringArray(Object[] objects) {
		String[] result=new String[objects.length];
		for(int idx=0; idx < objects.length; ++idx) {
			result[idx]=objects[idx].toString();
		}
		return result;
	}

	public void onFilterDistance(View v) {
		// Offers only distances present in the loaded events. Row 0 is the All row, so a tapped
		// row maps to ints.get(which-1): with distances {100, 50} the rows are All, 50, 100, and
		// tapping row 2 filters on 100.
		Set<Integer> distSet = new HashSet<Integer>();
		for(OMRIndEvent evt : events) {
			distSet.add(evt.distance.get());
		}
		
		final List<Integer> ints = new ArrayList<Integer>(distSet);
		Collections.sort(ints);
		List<Object> objs = new ArrayList<Object>(ints);
		objs.add(0, getString(R.string.all));
		
		AlertDialog.Builder bld = new AlertDialog.Builder(this.getActivity());
		bld.setTitle("Show Events for");
		bld.setItems(objectArrayToStringArray(objs.toArray()), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				eventFilters.distance.clear();
				if(which > 0) eventFilters.distance.add(ints.get(which-1));
				updateLists(false);
			}
		});
		bld.show();
	}

	public void onFilterStroke(View v) {
		// Strokes are listed in enum order, since Stroke is an enum and Collections.sort uses its
		// natural ordering; row 0 is again All.
		Set<Stroke> set = new HashSet<Stroke>();
		for(OMRIndEvent evt : events) {
			set.add(evt.stroke.get());
		}
		final List<Stroke> strokes = new ArrayList<Stroke>(set);
		Collections.sort(strokes);
		List<Object> objects = new ArrayList<Object>(strokes);
		objects.add(0, getString(R.string.all)); 
		
		AlertDialog.Builder bld = new AlertDialog.Builder(this.getActivity());
		bld.setTitle("Show Events for");
		bld.setItems(objectArrayToStringArray(objects.toArray()), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				eventFilters.stroke.clear();
				if(which > 0) eventFilters.stroke.add(strokes.get(which-1));
				updateLists(false);
			}
		});
		bld.show();
	}

	public void onFilterAge(View v) {
		// Keyed by the formatted label, so events whose ranges display the same collapse to one
		// choice; the survivors are then sorted with the age-range comparator.
		Map<String,OMRIndEvent> map = new HashMap<String,OMRIndEvent>();
		for(OMRIndEvent evt : events) {
			String key = AndroidStringUtils.formattedAgeRange(this.getI18N(), evt.ageLow.get(), evt.ageHi.get()).toString();
			map.put(key, evt);
		}
		
		final List<OMRIndEvent> uniqueRanges = new ArrayList<OMRIndEvent>(map.values());
		Collections.sort(uniqueRanges, new EventComparator(new SortSpecification<SortField>(new SortField[] { SortField.AgeRange })));
		final List<Object> objects = new ArrayList<Object>();
		for(OMRIndEvent evt : uniqueRanges) {
			objects.add(AndroidStringUtils.formattedAgeRange(this.getI18N(), evt.ageLow.get(), evt.ageHi.get()).toString());
		}
		// With All inserted at index 0, objects.get(which) is the tapped row's label itself, so no
		// index shift is needed in the click handler.
		objects.add(0, getString(R.string.all));
		
		AlertDialog.Builder bld = new AlertDialog.Builder(this.getActivity());
		bld.setTitle("Show Events for");
		bld.setItems(objectArrayToStringArray(objects.toArray()), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				eventFilters.ageRange.clear();
				if(which > 0) eventFilters.ageRange.add((String)objects.get(which));				
				updateLists(false);
			}
		});
		bld.show();
	}
	
	/**
	 * The search icon reflects whether the current mode has any filter. Each event filter button
	 * shows the chosen value only when exactly one is set; several values picked in the search
	 * dialog fall back to the button's default label.
	 */
	private void updateFilterButtons() {
		boolean active;
		if(this.showingEvents) {
			active = this.eventFilters.isActive();
		} else {
			active = (this.swimmerFilter != null);	
		}
		int icon = active? R.drawable.search_active : R.drawable.search;
		this.btnSearch.setBackgroundResource(icon);

		if(showingEvents) {
			if(this.eventFilters.gender.size() == 1) {
				Gender g = this.eventFilters.gender.iterator().next();
				String s = g == Gender.Mixed ? getString(R.string.mixed) : g.localizedName();
				this.btnFilterGender.setText(s);
			} else {
				this.btnFilterGender.setText(R.string.gender);
			}

			if(this.eventFilters.distance.size() == 1) {
				this.btnFilterDistance.setText(this.eventFilters.distance.iterator().next().toString());
			} else {
				this.btnFilterDistance.setText(R.string.event_distance);
			}

			if(this.eventFilters.stroke.size() == 1) {
				this.btnFilterStroke.setText(this.eventFilters.stroke.iterator().next().getStrokeName(false));
			} else {
				this.btnFilterStroke.setText(R.string.stroke);
			}

			if (this.eventFilters.ageRange.size() == 1) {
				this.btnFilterAge.setText(this.eventFilters.ageRange.iterator().next().toString());
			} else {
				this.btnFilterAge.setText(R.string.age);
			}
		}
	}
	
	public void onSearch(View v) {
		Dialog dialog;
		if(this.showingEvents) {
			dialog = this.buildSearchEventsDialog();
		} else {
			dialog = this.buildSearchSwimmersDialog();			
		}
		dialog.show();
	}
	
	/**
	 * The match count is refreshed on every key release. OK stores the parsed words as
	 * swimmerFilter, Clear resets it to null, and both refilter the top list in memory.
	 */
	private Dialog buildSearchSwimmersDialog() {
		final Dialog dialog = new Dialog(this.getActivity());
		final View view = this.inflate(R.layout.meet_results2_search_swimmers);
		TUTextView tv = (TUTextView)view.findViewById(R.id.meet_name);
		tv.setText(this.meet.name);
		
		dialog.setTitle(R.string.search_swimmers);
				
		final TUEditText edit = (TUEditText)view.findViewById(R.id.textentry);
		edit.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if(event.getAction() == KeyEvent.ACTION_UP) {
				    String[] words = getWords((TUEditText)v);
				    updateSwimmerMatchCount(view, words);
		        }
		        return false;
		    }

	    });
		
		Button btn = (Button)view.findViewById(R.id.okbutton);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    swimmerFilter = getWords(edit);
			    updateLists(false);
			    PastMeetsDetailActivity.this.hideKeyboard();
			    dialog.dismiss();
			    updateFilterButtons();
			}
		});
		Button clearBtn = (Button)view.findViewById(R.id.clearbutton);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    swimmerFilter = null;
			    updateLists(false);
			    hideKeyboard();
			    dialog.dismiss();
			    updateFilterButtons();
			}
		});

		// Refills the text box with the stored words joined by spaces, so reopening the dialog
		// shows the current search.
		if(swimmerFilter != null) {
			StringBuffer buf = new StringBuffer();
			for(int idx=0; idx < swimmerFilter.length; idx++) {
				buf.append(swimmerFilter[idx]);
				buf.append(" ");
			}
			edit.setText(buf.toString());
		}

		updateSwimmerMatchCount(view, swimmerFilter);
		
		dialog.setContentView(view);
		return dialog;
	}

	private String[] getWords(TUEditText v) {
		// Splits on any comma, plus sign or single whitespace character; adjacent separators leave
		// empty words, which are dropped so they do not match every swimmer in filterSwimmers.
		String[] words = v.getText().toString().split("[,\\s+]");
		// For example "Smith,  12" splits into "Smith", "", "", "12" and keeps only "Smith" and
		// "12".
		List<String> kept = new ArrayList<String>();
		for(int idx=0; idx < words.length; idx++) {
			String t = words[idx].trim();
			if(t.length() > 0) kept.add(t);
		}
		return kept.toArray(new String[kept.size()]);
	}

	/**
	 * With no words the count is every loaded swimmer; otherwise it is the size of the list
	 * filterSwimmers would show.
	 */
	private void updateSwimmerMatchCount(View view, String[] words) {
		int cnt = swimmers.size();
		if(words != null && words.length > 0) {
			cnt = filterSwimmers(words).size();
		}
		TUTextView tv = (TUTextView)view.findViewById(R.id.searchmatchcnt);
		tv.setText(String.format(this.getString(R.string.search_match_cnt), cnt));
	}

	/**
	 * Builds the checkbox grid from the values present in the loaded events. Genders use fixed
	 * boxes shown only when the meet has that gender; strokes and distances are sorted, while age
	 * ranges keep first-seen order. Boxes start checked from eventFilters, but the listener builds
	 * its own Filters, so closing the dialog without OK leaves eventFilters unchanged.
	 */
	private Dialog buildSearchEventsDialog() {
		final Dialog dialog = new Dialog(this.getActivity());
		final View view = this.inflate(R.layout.meet_results2_search_events);
		TUTextView tv = (TUTextView)view.findViewById(R.id.meet_name);
		tv.setText(this.meet.name);
		
		dialog.setTitle(R.string.search_events);
		
		Set<Gender> genders = new HashSet<Gender>();
		Set<Stroke> strokes = new HashSet<Stroke>();
		Set<Integer> distances = new HashSet<Integer>();
		List<String> ageranges = new ArrayList<String>();
		String temp;
		for(OMRIndEvent event : events) {
			genders.add(event.gender.get());
			strokes.add(event.stroke.get());
			distances.add(event.distance.get());
			temp = AndroidStringUtils.formattedAgeRange(this.getI18N(), event.ageLow.get(), event.ageHi.get()).toString();
			if (!ageranges.contains(temp)) ageranges.add(temp);
		}
		
		final SearchCBOnClickListener clickListener = new SearchCBOnClickListener(view);
		
		int idx;
		for(idx = 0; idx< SEARCH_BTNS_GENDER.length; idx++) {
			// A null label keeps the gender box's text from the layout.
			updateCheckBox(view, SEARCH_BTNS_GENDER[idx], genders.contains(SEARCH_VALS_GENDER[idx]), 
				null, eventFilters.gender.contains(SEARCH_VALS_GENDER[idx]), clickListener);
		}

		List<Stroke> strokelist = new ArrayList<Stroke>(strokes);
		Collections.sort(strokelist);
		for(idx = 0; idx < SEARCH_BTNS_STROKE.length; idx++) {
			boolean isVis = idx<strokelist.size();
			updateCheckBox(view, SEARCH_BTNS_STROKE[idx], isVis, 
				(isVis ? strokelist.get(idx).getStrokeName(false) : null), 
				(isVis ? eventFilters.stroke.contains(strokelist.get(idx)) : false), 
				clickListener);
		}

		List<Integer> distlist = new ArrayList<Integer>(distances);
		Collections.sort(distlist);
		for(idx = 0; idx < SEARCH_BTNS_DISTANCE.length; idx++) {
			boolean isVis = idx<distlist.size();
			updateCheckBox(view, SEARCH_BTNS_DISTANCE[idx], isVis, 
					(isVis ? distlist.get(idx).toString() : null),
					(isVis ? eventFilters.distance.contains(distlist.get(idx)) : false), 
					clickListener);
		}

		for(idx = 0; idx < SEARCH_BTNS_AGERANGE.length; idx++) {
			boolean isVis = idx < ageranges.size();
			updateCheckBox(view, SEARCH_BTNS_AGERANGE[idx], isVis, 
					(isVis ? ageranges.get(idx) : null),
					(isVis ? eventFilters.ageRange.contains(ageranges.get(idx)) : false), 
					clickListener);
		}
		
		Button btn = (Button)view.findViewById(R.id.okbutton);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveEventSearchSettings(dialog, clickListener);
			}
		});
		Button clearBtn = (Button)view.findViewById(R.id.clearbutton);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearEventSearchSettings(dialog);
			}
		});

		clickListener.onClick(null); // forces match count update
		
		dialog.setContentView(view);
		return dialog;
	}

	/**
	 * Empties the live filter sets in place; updateLists then refilters and also refreshes the
	 * filter buttons.
	 */
	private void clearEventSearchSettings(Dialog dialog) {
		this.eventFilters.ageRange.clear();
		this.eventFilters.distance.clear();
		this.eventFilters.gender.clear();
		this.eventFilters.stroke.clear();
		this.updateLists(false);
		dialog.dismiss();	
	}

	/**
	 * After this assignment eventFilters and the dialog's listener share one Filters object; the
	 * dialog is dismissed right after, so nothing else changes it.
	 */
	private void saveEventSearchSettings(Dialog dialog, SearchCBOnClickListener clickListener) {
		// swap out filters with current button states
		this.eventFilters = clickListener.searchFilters;
		this.updateLists(false);
		dialog.dismiss();
	}

	/**
	 * Hidden boxes get no label, checked state or listener.
	 */
	private void updateCheckBox(View view, int btnId, boolean isVisible, String text,
			boolean isChecked, SearchCBOnClickListener clickListener) {
		CheckBox cb = (CheckBox)view.findViewById(btnId);
		cb.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		if(isVisible) {
			if(text != null) cb.setText(text);
			cb.setChecked(isChecked);
			cb.setOnClickListener(clickListener);
		}
	}

	/**
	 * Maps a sort order to the matching arrow icon and places it at the button's right side.
	 */
	private void setSortButtonIcon(TUButton btn, SortSpecification.Order order) {
		int iconres = 0;
		switch(order) {
		case Descending:
			iconres = R.drawable.sort_down;
			break;
		case Ascending:
			iconres = R.drawable.sort_up;
			break;
		case None:
			iconres = R.drawable.sort_neutral;
			break;
		default:
			break;
		}
		Drawable icon = this.getResources().getDrawable(iconres);
		btn.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
	}

	/**
	 * run fetches and sorts, and taskComplete rebuilds the lists from the results. botOnly starts
	 * true and turns false only when the top list was refetched, so a row selection (refresh
	 * false, top list still cached) rebuilds just the bottom list.
	 */
	public void loadData(final boolean refresh) {
		this.showProgress("Loading data...", new Task() {
			boolean botOnly = true;

			@Override
			public void run() {
				// Cached lists and selections are dropped when the meet changed, on the first
				// load, or when the caller asks for a refresh.
				try {
					// if data should be reloaded, discard previously computed data
					if(currMeetID != meet.id || PastMeetsDetailActivity.this.forceUpdate || refresh) {
						events = null;
						currEvent = null;
						swimmers = null;
						currSwimmer = null;
						eventResults = null;
					    currMeetID = meet.id;
					}
					// The store is fetched on every run; forceUpdate goes along only on the first
					// run.
					meetPOM = PastMeets.getPOM(pom, PastMeetsDetailActivity.this.getActivity(), meet, PastMeetsDetailActivity.this.forceUpdate);
					PastMeetsDetailActivity.this.forceUpdate = false;
					
					if(showingEvents) {
						if(events == null) {
							if(filterTeamCode != null) {
								events = PastMeets.getEventsForTeam(meetPOM, filterTeamCode);
							} else if(filterMembers != null) {
								events = PastMeets.getEventsForSwimmers(meetPOM, filterMembers);
							} else {
								events = PastMeets.getEvents(meetPOM);
							}
							// After sorting, the first row becomes the selection so the bottom
							// list has results to show; an empty list leaves no selection and no
							// bottom fetch.
							Collections.sort(events, eventComparator);
							currEvent = events.size() > 0 ? events.get(0) : null;
							botOnly = false;
						}
						if(currEvent !=  null) {
							eventResults = currEvent.getResultsFilteredByTeamCode(meetPOM, filterTeamCode);
							// Lists of zero or one result are left unsorted, since there is
							// nothing to order.
							if(eventResults != null && eventResults.size() > 1) {
								Collections.sort(eventResults, eventResultsComparator);
							}
						}
					} else {
						if(swimmers == null) {
							if(filterTeamCode != null) {
								swimmers = PastMeets.getSwimmersForTeam(meetPOM, filterTeamCode);
							} else if(filterMembers != null) {
								swimmers = PastMeets.getSwimmers(meetPOM, filterMembers);
							} else {
								swimmers = PastMeets.getSwimmers(meetPOM);
							}
							Collections.sort(swimmers, swimmerComparator);
							currSwimmer = swimmers.size() > 0 ? swimmers.get(0) : null;
							botOnly = false;
						}
						if(currSwimmer !=  null) {
							// A swimmer's results are fetched by the swimmer's id in the meet
							// store, regardless of the group filter.
							eventResults = PastMeets.getResultsForSwimmer(meetPOM, currSwimmer.id.get());
							if(eventResults != null && eventResults.size() > 1) {
								Collections.sort(eventResults, swimmerEventComparator);
							}
						}
					}
				} catch(Exception e) {
					// On failure, the current mode's top list becomes an empty list if it was
					// never set, so updateLists shows the filler instead of failing; eventResults
					// keeps whatever it held.
					Log.e(TAG, "Unable to get Events", e);
					if(showingEvents) {
						if(events == null) events = new ArrayList<OMRIndEvent>();
					} else if(swimmers == null) swimmers = new ArrayList<OMRSwimmer>();
				}
			}

			@Override
			public void taskComplete() {
				updateLists(this.botOnly);
			}
		});
	}

	/**
	 * An event must pass every non-empty set, and within a set any one value suffices. For
	 * example, gender {Female} and distance {50, 100} keep female events of 50 or 100, whatever
	 * their stroke or age. Null events give the shared empty list.
	 */
	private List<OMRIndEvent> filterEvents(Filters filters) {
		List<OMRIndEvent> list;
		
		if(events == null) {
			list = EMPTY_EVENTS;
		} else {
			list = new ArrayList<OMRIndEvent>();
		    for(OMRIndEvent ie : events) {
		    	if((filters.gender.size() > 0 && !filters.gender.contains(ie.gender.get())) ||
		    		(filters.distance.size() > 0 && !filters.distance.contains(ie.distance.get())) ||
		    		(filters.stroke.size() > 0 && !filters.stroke.contains(ie.stroke.get()))) 
		    	{
		    			continue;
		    	}
		    	if(filters.ageRange.size() > 0) {
		    		String temp = AndroidStringUtils.formattedAgeRange(this.getI18N(), ie.ageLow.get(), ie.ageHi.get()).toString();
		    		if (!filters.ageRange.contains(temp)) continue;
		    	}
		    	list.add(ie);
		    }
		}
	
		return list;
	}
	
	@SuppressLint("DefaultLocale")
	private List<OMRSwimmer> filterSwimmers(String[] words) {
		List<OMRSwimmer> list;
		if(swimmers == null) {
			list = EMPTY_SWIMMERS;
		} else if(words == null || words.length == 0) {
			list = swimmers;
		} else {
			list = new ArrayList<OMRSwimmer>();
			for(OMRSwimmer s : swimmers) {
				String name = s.swimmerName.get().toLowerCase();
				String team = s.teamCode.get().toLowerCase();
				String age = "" + s.eventAge.get();
				for(String word : words) {
					String lowerWord = word.toLowerCase();
					if(name.contains(lowerWord) || team.contains(lowerWord) || age.contains(lowerWord)) {
						list.add(s);
						break;
					}
				}
			}
		}
		
		return list;
	}

	/**
	 * Rebuilds adapters from the cached lists and the current filters, and swaps in the headers
	 * for the current mode. Containers are emptied first so each holds only the current header;
	 * adding a view that already has a parent would throw. bottomOnly keeps the top adapter and
	 * header as they are.
	 */
	private void updateLists(boolean bottomOnly) {
		if(!bottomOnly) {
			this.topHdr.removeAllViews();
		}
		this.botHdr.removeAllViews();

		if(this.showingEvents) {
			if(!bottomOnly) {
				this.topAdapter = new EventListAdapter(this.getActivity(), this.filterEvents(this.eventFilters));
				this.topHdr.addView(this.topHdrEvent);
			}
			// A missing result list is shown as the shared empty list, so the adapter always gets
			// a non-null list.
			this.botAdapter = new SwimmerResultListAdapter(this.getActivity(), this.eventResults != null ? this.eventResults : EMPTY_RESULTS);
			this.botHdr.addView(this.botHdrResult);
		} else {
			if(!bottomOnly) {
				this.topAdapter = new SwimmerListAdapter(this.getActivity(), this.filterSwimmers(this.swimmerFilter));
				this.topHdr.addView(this.topHdrSwimmer);
			}
			this.botAdapter = new SwimmerEventListAdapter(this.getActivity(), this.eventResults != null ? this.eventResults : EMPTY_RESULTS);
			this.botHdr.addView(this.botHdrSwimmerEvent);
		}
		if(!bottomOnly) {
			this.topList.setAdapter(this.topAdapter);
		}
		this.botList.setAdapter(this.botAdapter);
		this.update(bottomOnly);
		this.updateFilterButtons();
	}

	/**
	 * Top-list rows in events mode; the row for currEvent gets its own background, and other rows
	 * alternate by position parity.
	 */
	private class EventListAdapter extends ArrayAdapter<OMRIndEvent> {
		private List<OMRIndEvent> events;

		public EventListAdapter(Context context, List<OMRIndEvent> evts) {
			super(context, R.layout.meet_results2_event_row, evts);
			this.events = evts;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if(view == null) {
				view = inflate(R.layout.meet_results2_event_row);
			}
			
			OMRIndEvent event = this.events.get(position);
			CompositeManagedObjectFields cmof = new CompositeManagedObjectFields(
				event
			);

			// Adds a derived field named ageGroup, built from the event's low and high ages, next
			// to the event's own fields for the row format.
			AgeGroupFunction agf = new AgeGroupFunction(event.ageLow, event.ageHi, "ageGroup");
			cmof.addField(new ManagedResultField[] { agf });
			
			ViewFormatParser.parseAndFillTextViews((ViewGroup)view, cmof, eventListAdapterViewCache);
			view.setBackgroundColor(event == currEvent ? 0xFFFFFFAD : (position % 2 == 0 ? Color.WHITE : 0xFFADD8E6));			
			
			return view;
		}
	}
	
	/**
	 * Top-list rows in swimmers mode, highlighting currSwimmer the same way the event rows
	 * highlight currEvent.
	 */
	private class SwimmerListAdapter extends ArrayAdapter<OMRSwimmer> {
		private List<OMRSwimmer> swimmerData;

		public SwimmerListAdapter(Context context, List<OMRSwimmer> objects) {
			super(context, R.layout.meet_results2_swimmer_row, objects);
			this.swimmerData = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if(view == null) {
				view = inflate(R.layout.meet_results2_swimmer_row);
			}
			
			OMRSwimmer sed = this.swimmerData.get(position);
			ViewFormatParser.parseAndFillTextViews((ViewGroup)view, sed, swimmerListAdapterViewCache);
			view.setBackgroundColor(sed == currSwimmer ? 0xFFFFFFAD : (position % 2 == 0 ? Color.WHITE : 0xFFADD8E6));			
			
			return view;
		}
	}

	/**
	 * Bottom rows in events mode; each result is joined with its swimmer, looked up through
	 * meetPOM, so meetPOM must already be loaded.
	 */
	private class SwimmerResultListAdapter extends ArrayAdapter<OMRIndResult> {
		private List<OMRIndResult> resultData;

		public SwimmerResultListAdapter(Context context, List<OMRIndResult> objects) {
			super(context, R.layout.meet_results2_swimmer_result_row, objects);
			this.resultData = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if(view == null) {
				view = inflate(R.layout.meet_results2_swimmer_result_row);
			}
			OMRIndResult sred = resultData.get(position);
			OMRSwimmer sed = sred.swimmer.get(meetPOM);
			CompositeManagedObjectFields data = new CompositeManagedObjectFields(sred, sed);

			ViewFormatParser.parseAndFillTextViews((ViewGroup)view, data, swimmerResultListAdapterViewCache);
			view.setBackgroundColor(position % 2 == 0 ? Color.WHITE : 0xFFADD8E6);
			
			return view;
		}
	}

	/**
	 * Bottom rows in swimmers mode; each result is joined with its event, and the event's
	 * formatted age range is added as ageGroup.
	 */
	private class SwimmerEventListAdapter extends ArrayAdapter<OMRIndResult> {
		private List<OMRIndResult> results;

		public SwimmerEventListAdapter(Context context, List<OMRIndResult> evtres) {
			super(context, R.layout.meet_results2_swimevent_row, evtres);
			this.results = evtres;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if(view == null) {
				view = inflate(R.layout.meet_results2_swimevent_row);
			}
			OMRIndResult sred = results.get(position);
			OMRIndEvent event = sred.event.get(meetPOM);
			CompositeManagedObjectFields data = new CompositeManagedObjectFields(sred, event);
			data.addField("ageGroup", AndroidStringUtils.formattedAgeRange(PastMeetsDetailActivity.this.getI18N(), event.ageLow.get(), event.ageHi.get()).toString());

			ViewFormatParser.parseAndFillTextViews((ViewGroup)view, data, swimmerEventListAdapterViewCache);
			view.setBackgroundColor(position % 2 == 0 ? Color.WHITE : 0xFFADD8E6);
			
			return view;
		}
	}

	/**
	 * Used only as the Event sort key, so ordering is by characters, not numbers: two events
	 * differing only in distances 100 and 50 compare '1' with '5', and 100 sorts first.
	 */
	private String eventDesc(OMRIndEvent event) {
		return event.gender.get().toLocalizedAdultAbbreviation()+" ("+event.ageLow.get()+"-"+event.ageHi.get()+") "+
			event.distance.get()+" "+event.stroke.get().name();
	}
	
	@Override
	public void onItemClick(AdapterView<?> list, View itemView, int position, long id) {
		// Taps on the bottom list are ignored. invalidateViews redraws the rows so the highlight
		// moves at once, and loadData(false) keeps the top list cached and refetches only the
		// bottom results.
		if(list.getId() == R.id.meet_result_top_list) {
			if(showingEvents) {
				currEvent = (OMRIndEvent)topAdapter.getItem(position);
			} else {
				currSwimmer = (OMRSwimmer)topAdapter.getItem(position);				
			}
			this.topList.invalidateViews();
			this.loadData(false);
		}
	}
	
	/**
	 * Walks the sort entries in order; the first field that differs decides, negated for
	 * Descending. Gender and Stroke compare by enum ordinal, so the order follows the enums'
	 * declaration order.
	 */
	private class EventComparator implements Comparator<OMRIndEvent> {
        private SortSpecification<SortField> sortSpec;
        
        public EventComparator(SortSpecification<SortField> ss) {
        	this.sortSpec = ss;
        }
        
		@Override public int compare(OMRIndEvent lhs, OMRIndEvent rhs) {
			// Fields other than Distance, AgeRange, Gender and Stroke leave rc at 0 and fall
			// through to the next entry.
			for(SortSpecification<SortField>.SortEntry se : this.sortSpec.getSort()) {
				int rc = 0;
				switch(se.field) {
				case Distance: 
					rc = lhs.distance.get() - rhs.distance.get();
					break;
				case AgeRange: 
					rc = compareAgeRange(lhs.ageLow.get(), lhs.ageHi.get(), rhs.ageLow.get(), rhs.ageHi.get());
					break;
				case Gender: 
					rc = lhs.gender.get().ordinal() - rhs.gender.get().ordinal();
					break;
				case Stroke: 
					rc = lhs.stroke.get().ordinal() - rhs.stroke.get().ordinal();
					break;
				}
				if(rc != 0) {
					if(se.order == SortSpecification.Order.Descending) {
						rc = -rc;
					}
					return rc;
				}
			}
			return 0;
		}
		
		/*
		 * A bound of zero means that side of the range is open.
		 */
		public int compareAgeRange(int lAgeLow, int lAgeHi, int rAgeLow, int rAgeHi) {
			// Only the sign of the result matters to Collections.sort; the magnitudes carry no
			// meaning.
			int rc;
			// left has no bounds at all: it sorts after any bounded right
			if(lAgeLow == 0 && lAgeHi == 0) {
				// Two unbounded ranges compare equal.
				if(rAgeLow != 0 || rAgeHi != 0) {
					return 1;
				} else {
					return 0;
				}
			}

			// left is open above ("N and over")
			if(lAgeHi == 0) {
				if(rAgeLow == 0 && rAgeHi == 0) {
					// unbounded right sorts after
					return -1;
				}
				if(rAgeHi == 0) {
					// both open above: compare low bounds
					return lAgeLow - rAgeLow;
				}
				// For example, 13-and-over against 12-and-under gives 13-12 = 1, so left sorts
				// after.
				if(rAgeLow == 0) {
					// right open below: on a tie left sorts after right
					rc = lAgeLow - rAgeHi;
					if(rc == 0) rc = 1;
					return rc;
					
				}
				// right closed: compare doubled left bound with the sum of right's bounds
				int valR = rAgeLow + rAgeHi;
				int valL = lAgeLow * 2;
				rc = valL - valR;

				// on a tie left sorts after right
				if(rc == 0) rc = 1;
				return rc;
			}
			// left is open below ("N and under")
			if(lAgeLow == 0) {
				if(rAgeLow == 0 && rAgeHi == 0) {
					// unbounded right sorts after
					return -1;
				}
				if(rAgeLow == 0) {
					// both open below: compare high bounds
					rc = lAgeHi - rAgeHi;
					return rc;
				}
				// For example, 8-and-under against 9-and-over gives 8-9 = -1, so left sorts
				// before.
				if(rAgeHi == 0) { 
					// right open above
					rc = lAgeHi - rAgeLow;
					if(rc == 0) rc = -1;  // left sorts before right
				} else {
					// right closed: compare doubled left bound with the sum of right's bounds
					int valL = lAgeHi * 2;
					// For example, 8-and-under against 9-10 gives 16 - 19 = -3, so left sorts
					// before.
					int valR = rAgeLow + rAgeHi;
					rc = valL - valR;
					if(rc == 0) rc = -1;  // left sorts before right
				}
				return rc;
			}
			/*
			 *  left is closed
			 *  	if right is unbounded, left sorts before
			 *  	if right is open on one side, compare against its doubled bound
			 *  	if right is closed, compare high bounds, then low bounds
			 */
			if(rAgeLow == 0 && rAgeHi == 0) {
				return -1;
			}
			if(rAgeLow == 0 ) {
				// The closed range's bound sum is compared with the doubled open bound: 9-10
				// against 8-and-under gives 19 - 16 = 3, so left sorts after.
				int valL = lAgeLow+lAgeHi;
				int valR = rAgeHi*2;
				rc = valL - valR; 
				if(rc == 0) {
					rc = -1;
				}
				return rc;
			}
			if(rAgeHi == 0) {
				// For example, 11-12 against 13-and-over gives 23 - 26 = -3, so left sorts before.
				int valL = lAgeLow+lAgeHi;
				int valR = rAgeLow*2;
				rc = valL - valR;
				if(rc == 0) rc = -1;
				
				return rc;
			}
			// Two closed ranges order by high bound, then low bound: 11-12 against 13-14 gives
			// 12-14 = -2.
			rc = lAgeHi - rAgeHi;
			if(rc == 0) {
				rc = lAgeLow - rAgeLow;
			}
			return rc;
		}
	}
	
	/**
	 * Each entry is tried in turn; the first non-zero result wins, negated for Descending. Names
	 * and teams use String.compareTo, which is case-sensitive, and they are looked up through
	 * meetPOM on every comparison. Time, Pos and Points compare by integer difference.
	 */
	private class ResultComparator implements Comparator<OMRIndResult> {
        private SortSpecification<SortField> sortSpec;
        
        public ResultComparator(SortSpecification<SortField> ss) {
        	this.sortSpec = ss;
        }
        
		@Override public int compare(OMRIndResult lhs, OMRIndResult rhs) {
			int result=0;
			for(SortSpecification<SortField>.SortEntry se : this.sortSpec.getSort()) {
				switch(se.field) {
				case Swimmer: 
					String lname = lhs.swimmer.get(meetPOM).swimmerName.get();
					String rname = rhs.swimmer.get(meetPOM).swimmerName.get();
					result=lname.compareTo(rname);
					break;
				case Team: 
					String lteam = lhs.swimmer.get(meetPOM).teamCode.get();
					String rteam = rhs.swimmer.get(meetPOM).teamCode.get();
					result=lteam.compareTo(rteam);
					break;
				case Event: 
					String lev = eventDesc(lhs.event.get(meetPOM));
					String rev = eventDesc(rhs.event.get(meetPOM));
					result=lev.compareTo(rev);
					break;
				case Time: 
					result=lhs.besttime.get()-rhs.besttime.get();
					break;
				case Pos: 
					result=lhs.position.get()-rhs.position.get();
					break;
				case Points: 
					result=lhs.points.get()-rhs.points.get();
					break;
				}
				if(result != 0) {
					if(se.order == SortSpecification.Order.Descending) {
						result = -result;
					}
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Same first-difference rule as ResultComparator, over swimmer name, team code and event age;
	 * other fields count as equal.
	 */
	private class SwimmerComparator implements Comparator<OMRSwimmer> {
        private SortSpecification<SortField> sortSpec;
        
        public SwimmerComparator(SortSpecification<SortField> ss) {
        	this.sortSpec = ss;
        }
        
		@Override public int compare(OMRSwimmer lhs, OMRSwimmer rhs) {
			int result=0;
			for(SortSpecification<SortField>.SortEntry se : this.sortSpec.getSort()) {
				switch(se.field) {
				case Swimmer: 
					String lname = lhs.swimmerName.get();
					String rname = rhs.swimmerName.get();
					result=lname.compareTo(rname);
					break;
				case Team: 
					String lteam = lhs.teamCode.get();
					String rteam = rhs.teamCode.get();
					result=lteam.compareTo(rteam);
					break;
				case EventAge: 
					result=lhs.eventAge.get() - rhs.eventAge.get();
					break;
				}
				if(result != 0) {
					if(se.order == SortSpecification.Order.Descending) {
						result = -result;
					}
					break;
				}
			}
			return result;
		}
	}
	
    /**
     * toggleSort updates the spec that swimmerEventComparator reads, so re-sorting eventResults in
     * place applies the new order. Setting the same adapter again makes the list redraw with the
     * re-sorted data.
     */
    private class SortSwimmerEventClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			SortField field = null;
			switch(v.getId()) {
	    	case R.id.btn_sort_evtime:
	    		field = SortField.Time;
	    		break;
	    	case R.id.btn_sort_evpoints:
	    		field = SortField.Points;
	    		break;
	    	case R.id.btn_sort_evpos:
	    		field = SortField.Pos;
	    		break;
	    	case R.id.btn_sort_event:
	    		field = SortField.Event;
	    		break;
	    	}
			// Only the tapped button's icon is updated here.
			SortSpecification.Order order = swimmerEventSortOrder.toggleSort(field);
	    	setSortButtonIcon((TUButton)v, order);
	    	if(eventResults != null && eventResults.size() > 1) {
	    		Collections.sort(eventResults, swimmerEventComparator);
	    	}
	    	botList.setAdapter(botAdapter);
		}
    }
	
    /**
     * Same scheme as SortSwimmerEventClickListener, for the result columns shown under a selected
     * event.
     */
    private class SortEventResultClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			SortField field = null;
			switch(v.getId()) {
	    	case R.id.btn_sort_swtime:
	    		field = SortField.Time;
	    		break;
	    	case R.id.btn_sort_swpoints:
	    		field = SortField.Points;
	    		break;
	    	case R.id.btn_sort_swpos:
	    		field = SortField.Pos;
	    		break;
	    	case R.id.btn_sort_team:
	    		field = SortField.Team;
	    		break;
	    	case R.id.btn_sort_swimmer:
	    		field = SortField.Swimmer;
	    		break;
	    	}
			SortSpecification.Order order = eventResultSortOrder.toggleSort(field);
	    	setSortButtonIcon((TUButton)v, order);
	    	if(eventResults != null && eventResults.size() > 1) {
	    		Collections.sort(eventResults, eventResultsComparator);
	    	}
	    	botList.setAdapter(botAdapter);
		}
    }

	/**
	 * Holds the dialog's pending filters. Every click rebuilds all four sets from the checkboxes,
	 * so the sets always mirror the boxes, then shows how many loaded events would pass.
	 * buildSearchEventsDialog also calls it once with null to set the starting count.
	 */
	private class SearchCBOnClickListener implements View.OnClickListener {
		public Filters searchFilters = new Filters();
		private View view;
		
		public SearchCBOnClickListener(View v) {
			this.view = v;
		}

		@Override
		public void onClick(View v) {
			int idx;
			CheckBox cb;
			
		    this.searchFilters.gender.clear();
			for(idx = 0; idx< SEARCH_BTNS_GENDER.length; idx++) {
			    cb = (CheckBox)view.findViewById(SEARCH_BTNS_GENDER[idx]);
			    if(cb.isChecked()) this.searchFilters.gender.add(SEARCH_VALS_GENDER[idx]); 
			}

			this.searchFilters.stroke.clear();
			for(idx = 0; idx< SEARCH_BTNS_STROKE.length; idx++) {
			    cb = (CheckBox)view.findViewById(SEARCH_BTNS_STROKE[idx]);
			    // The stroke is recovered from the box label and the distance is parsed from the
			    // box label, so the labels must be exactly what buildSearchEventsDialog wrote.
			    if(cb.isChecked()) this.searchFilters.stroke.add(strokeForName(cb.getText().toString())); 
			}

			this.searchFilters.distance.clear();
			for(idx = 0; idx< SEARCH_BTNS_DISTANCE.length; idx++) {
			    cb = (CheckBox)view.findViewById(SEARCH_BTNS_DISTANCE[idx]);
			    if(cb.isChecked()) this.searchFilters.distance.add(Integer.parseInt(cb.getText().toString())); 
			}

			this.searchFilters.ageRange.clear();
			for(idx = 0; idx < SEARCH_BTNS_AGERANGE.length; idx++) {
			    cb = (CheckBox)view.findViewById(SEARCH_BTNS_AGERANGE[idx]);
			    if(cb.isChecked()) this.searchFilters.ageRange.add(cb.getText().toString()); 
			}
			
			List<OMRIndEvent> evts = filterEvents(this.searchFilters);
			TUTextView tv = (TUTextView)view.findViewById(R.id.searchmatchcnt);
			tv.setText(String.format(PastMeetsDetailActivity.this.getString(R.string.search_match_cnt), evts.size()));
		}
		
		/**
		 * Returns the first stroke whose short name equals the label, or null if none does.
		 */
		private Stroke strokeForName(String string) {
			Stroke result = null;
			for(Stroke s : Stroke.values()) {
				if(s.getStrokeName(false).equals(string)) {
					result = s;
					break;
				}
			}
			return result;
		}
	}
}
