/*
 * Builds relay teams for one event by asking the server, after the user picks which swimmers may
 * be used. The constructor loads the meet and the non-deleted locations. On coming to the top, the
 * screen fills its controls from static filter state that outlives each instance, then runs
 * UpdateListTask in the background to query eligible members into a checkbox list. The user's
 * unchecked swimmers collect in the shared ignore set. Pressing the extra nav button sends the
 * filters and a CSV of excluded member DBIDs to the REST builder, and finishes with one Member
 * array per returned team.
 */
package com.elrafen.ondeck.activities.meetentry;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elrafen.constants.Course;
import com.elrafen.constants.Gender;
import com.elrafen.constants.Stroke;
import com.elrafen.db.POM;
import com.elrafen.db.android.ResourcesWrapper;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.joins.ResultSetFilter;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.activities.NestedActivityWithResults;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.activities.pickers.PickNameIDObjectActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.AccountStatusMobile;
import com.elrafen.ondeck.db.entities.Event;
import com.elrafen.ondeck.db.entities.Location;
import com.elrafen.ondeck.db.entities.Meet;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.NamedRemoteObject;
import com.elrafen.ondeck.db.entities.Roster;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.rest.JSONArrayRequest;
import com.elrafen.ondeck.util.AndroidStringUtils;
import com.elrafen.ondeck.util.DateUtil;
import com.elrafen.ondeck.util.ResultTime;
import com.elrafen.ondeck.widget.TUButton;
import com.elrafen.ondeck.widget.TUCheckBox;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.adapter.ManagedAdapterHighlighter;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetTreeAdapter;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetTreeToListAdapter;
import com.elrafen.ondeck.widget.adapter.filter.ManagedResultSetFilter;
import com.elrafen.ondeckparent.ConnectionProfile;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;
import com.elrafen.relay.BestRelay;
import com.elrafen.util.Function1;

import gnu.trove.TLongCollection;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.hash.TLongHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelayAutoEntryActivity extends NestedActivityWithResults<List<Member[]>> implements ActivityResultSink<NamedRemoteObject<?>>, View.OnClickListener {
	private static final Logger log = Logger.getLogger("AutoEntry");
	
	/**
	 * Filter choices are static, so a later instance for the same or another event starts with the
	 * last roster, location, gender pattern and checkbox values the user chose.
	 */
	private static Roster roster;
	private static Location location;
	/**
	 * Holds one of two string resource IDs, relay_auto_mmff or relay_auto_anygender; it is both
	 * the button label and, as a boolean, the mixed-gender flag sent to the server.
	 */
	private static int mixedGenderPattern = R.string.relay_auto_mmff;
	private static final Roster ALLROSTER;
	private static final Location ALLLOCATION;
	private static boolean session = false;
	private static boolean committed = false;
	
	/**
	 * Local member IDs the user has unchecked; shared across instances and kept in step with
	 * skippedCnt by selectMember.
	 */
	private static Set<Long> ignoreIDs = new HashSet<Long>();

	// Ignore exclusion list if the event changes.
	private static Event oldEvent = null;
	
	/**
	 * Indexes into LEGORDER_CHOICES: 0 is "2,3,4,1" and 5 is "1,2,3,4".
	 */
	private static final int DEFAULT_LEGORDER_FREERELAY = 0;
	private static final int DEFAULT_LEGORDER_OTHER = 5;
	
	private ManagedResultSetTreeToListAdapter adapter;
	
	/**
	 * Local member IDs already placed on a team; they are left out of the query and are never
	 * counted as selected in the server request.
	 */
	private TLongArrayList inteamSwimmers;

	static {
		final String txtall = ResourcesWrapper.getInstance().getString(R.string.relay_auto_all);
		ALLROSTER = new Roster(-1, txtall);
		ALLLOCATION = new Location(-1, txtall);
	}

	private TUButton btnRosterName;
	private TUButton btnLocationName;
	private TUButton btnLegOrder;
	private TUTextView txtTeamCnt;
	private TUButton btnTeamCntPlus;
	private TUButton btnTeamCntMinus;
	private TUButton btnMixedRelay;
	
	private TUCheckBox cbSession;
	private TUCheckBox cbCommitted;
	
	private TUTextView txtListLabel;

	private View controlView;
	private ListView entryList;
	
	private POM pom;
	
	private Meet meet;
	
	private boolean hasLocations = true;
	private int swimmerCnt = 0;
	/**
	 * Number of listed swimmers currently in ignoreIDs; recounted by UpdateListTask and adjusted
	 * by selectMember.
	 */
	private int skippedCnt = 0;
	
	private TUTextView lblTitle;
	private TUTextView lblSubTitle;
	
	/**
	 * Zero-based leg positions parsed from the chosen LEGORDER_CHOICES entry by setLegOrder.
	 */
	private int[] legOrder = {0,1,2,3};
	
	private int teamCnt = 1;
	
	private SwimmerListHighlighter swimmerListHighlighter = new SwimmerListHighlighter();
	
	private Event event;
	private RelativeLayout grpLegOrder;
    private UpdateListTask updateListTask = new UpdateListTask();
    
    private boolean emptyTeam = false;
    private boolean showSwimups = false;
    
    /**
     * Each order string keeps digits at even offsets so setLegOrder can read them with
     * charAt(idx*2); the final entry is replaced with a localized dismiss label in the constructor
     * and is never applied as an order.
     */
    private static final CharSequence[] LEGORDER_CHOICES = {
		"2,3,4,1", "2,4,3,1",
		"1,4,3,2", "1,3,4,2",
		"4,3,2,1", "1,2,3,4",
		"Dismiss"
	};
	/**
	 * Sent to the server as the leg order index, so it must stay aligned with the entries above.
	 */
	private int legOrderIdx = 0;
    
    /**
     * Best times keyed by member DBID, distance, stroke and course, read by BRSwimmerInfo.
     */
    private final TObjectIntHashMap<SplashKey> bestTimesMap;
	
	public RelayAutoEntryActivity(POM pom, OnDeckTabActivity activity, ViewGroup root, Event event, TLongArrayList inuseSwimmers, TObjectIntHashMap<SplashKey> bestTimesMap) {
		super(activity, R.layout.relay_deck_auto_entry, root);
		this.bestTimesMap = bestTimesMap;
		this.event = event;
		this.pom = pom;
		this.inteamSwimmers = inuseSwimmers;
		this.meet = new Meet();
		pom.findAny(meet, Meet.ID, event.meet.get());
		if(roster == null) {
			roster = ALLROSTER;
		}
		if(location == null) {
			location = ALLLOCATION;
		}

		// Compared by reference, so only a different Event object clears the exclusions; reopening
		// with the same object keeps the user's unchecked swimmers.
		if(event != oldEvent) {
			ignoreIDs.clear();
			oldEvent = event;
		}
		
		ArrayList<Location> items = pom.getAll(location, 
				new MatchCriteria[] {
					location.deleted.equalCriteria(false)
		}, null, 0);
		// When no active locations exist the location picker is hidden in onActivityCameToTop.
		hasLocations = (items.size() > 0);
		
		// Writes into the shared static array, replacing the literal "Dismiss" with the localized
		// label.
		LEGORDER_CHOICES[LEGORDER_CHOICES.length-1] = getString(R.string.dismiss);
	}

	/**
	 * Runs the server request inside showProgress: run() fills teams, then taskComplete picks one
	 * of three outcomes, where a null array means the request failed, an empty array means no team
	 * could be built (dialog, then cancel), and otherwise the parsed teams become the result.
	 */
	private void addTeams() {
		showProgress(getString(R.string.working), new Task() {
			JSONArray teams;
			public void run() {
				teams = askServerForTeams();
			}
			
			@SuppressWarnings("unchecked")
			public void taskComplete() {
				boolean noNetwork = (teams == null);
				boolean foundTeams = (!noNetwork && teams.length() > 0);
				if(noNetwork) {
					showNetworkError();
				} else if(foundTeams) {
					finishWithResult(makeResult(teams));
				} else {
					showNoTeamDialog();
					cancel();
				}
			}
		});
		
	}
	
	/**
	 * Builds the builder URL from the meet, event, roster and location DBIDs plus the current
	 * filters, and returns the array that the success callback stores; if only the error callback
	 * runs, rv[0] stays null, which addTeams treats as a network error.
	 */
	private JSONArray askServerForTeams() {
		ConnectionProfile profile = ConnectionProfile.profileFactory.make();

		String url = profile.getUrlForAutoRelayBuilder(
				meet.dbid.get(),
				event.eventSub.get(),
				roster.dbid.get(),
				location.dbid.get(),
				legOrderIdx,
				committed,
				session,
				mixedGenderPattern == R.string.relay_auto_mmff,
				excludedMemberIDsCSV()
				);
		
		log.info(url);

		// A one-element array lets the anonymous callback write a result that the enclosing method
		// can return after process().
		final JSONArray[] rv = new JSONArray[1];
		JSONArrayRequest req = new JSONArrayRequest(url,
			new Function1<Object, JSONArray>() {
				@Override
				public Object apply(JSONArray arg) {
					rv[0] = arg;
					return null;
				}
			},
			new Function1<Object, Exception>() {
				@Override
				public Object apply(Exception arg) {
					log.log(Level.SEVERE, "REST API failure", arg);
					return null;
				}
			});
		req.process();
		
		return rv[0];
	}
	
	/**
	 * For medley each of the four legs uses the stroke Medley assigns to that leg; otherwise every
	 * leg uses the event stroke; either way the time comes from BRSwimmerInfo, not from the
	 * server.
	 */
	void updateCachedTimes(BRSwimmerInfo[] brteam) {
		if(event.getStroke() == Stroke.Medley) {
			for(int idx=0; idx<4; idx++) {
				brteam[idx].mem.setCachedTime(
						brteam[idx].getBestTime(
								Stroke.Medley.strokeForRelayLeg(idx, false), event.getCourse()));
			}
		} else {
			for(int idx=0; idx<4; idx++) {
				brteam[idx].mem.setCachedTime(
						brteam[idx].getBestTime(event.getStroke(), event.getCourse()));
			}
		}
	}
	
	/**
	 * Walks every row of the current adapter once, starting from row ID 0, to collect DBIDs of
	 * swimmers still checked and not already on a team; the result is all ACTIVE members' DBIDs
	 * minus that set. Needs adapter to be set, so UpdateListTask must have run.
	 */
	String excludedMemberIDsCSV() {
		CircularIterator<Long> iter = adapter.getRowIDIterator(0L);
		TLongHashSet selectedIDs = new TLongHashSet();
		long first = iter.current();
		// The circular iterator wraps, so the loop stops when current() returns to the ID it began
		// on.
		do {
			long id = iter.next();
			if(!ignoreIDs.contains(id)) {
				// swimmers already on a team are not selected
				if(!inteamSwimmers.contains(id)) {
					selectedIDs.add(pom.getDBID("Member", id));
				}
			}
		} while(iter.current() != first);
		
		TLongHashSet allIDs = new TLongHashSet();
		ArrayList<Member> members = pom.getAll(DB.member, new MatchCriteria[] {
				DB.member.status.equalCriteria(AccountStatusMobile.ACTIVE)
			}, null);
		for(Member m : members) {
			allIDs.add((int)m.dbid.get());
		}
		allIDs.removeAll(selectedIDs);
		// Members outside the filtered list are excluded too, so the server only sees the checked
		// swimmers as available.
		return toCSV(allIDs);
	}
	
	/**
	 * Joins the values with commas in the collection's iteration order, for example {5, 9} gives
	 * "5,9"; an empty collection gives an empty string.
	 */
	private String toCSV(TLongCollection c) {
			// id1,id2,id3,...,idn
		StringBuilder rv = new StringBuilder();

		TLongIterator iter = c.iterator();
		boolean wroteOne = false;
		while(iter.hasNext()) {
			if(wroteOne) rv.append(",");
			rv.append(iter.next());
			wroteOne=true;
		}
		return rv.toString();
	}

	private void showMessageDialog(int messageID) {
		// AlertDialog's constructors are protected, hence the empty anonymous subclass.
		AlertDialog d = new AlertDialog(getActivity()) {};
		d.setTitle(R.string.error);
		d.setMessage(AndroidStringUtils.formattedHtml(getResources(), messageID));
		d.show();
	}

	private void showNoTeamDialog() {
		showMessageDialog(R.string.relay_auto_failed);
	}
	
	private void showNetworkError() {
		showMessageDialog(R.string.relay_rest_failed);
	}

	/**
	 * Each team object must carry a "members" array whose entries have integer "memberID" (a DBID)
	 * and "bestTime"; the time is stored on the local Member as its cached time. Any JSON error
	 * stops parsing and returns the teams built so far.
	 */
	private List<Member[]> makeResult(JSONArray teams) {
		List<Member[]> result = new ArrayList<Member[]>();
		int teamCnt = teams.length();
		for(int i=0; i<teamCnt; i++) {
			try {
				JSONObject teamData = teams.getJSONObject(i);
				JSONArray teamMembers = teamData.getJSONArray("members");
				int mcnt = teamMembers.length();
				Member[] team = new Member[mcnt];
				for(int j=0; j<mcnt; j++) {
					JSONObject relayMember = teamMembers.getJSONObject(j);
					int memberDBID = relayMember.getInt("memberID");
					int time = relayMember.getInt("bestTime");
					Member member = new Member();
					// A member whose DBID is not found locally is logged and leaves a null slot in
					// that team's array.
					if(pom.findAny(member, Member.DBID, memberDBID)) {
						member.setCachedTime(time);
						team[j] = member;
					} else {
						log.severe("Failed to find member from relay team");
					}
				}
				result.add(team);
			} catch(Exception e) {
				log.log(Level.SEVERE, "Failed to create relay teams", e);
				break;
			}
		}
		return result;
	}
	
	//////////
	// UI Callbacks

	public void onGenderOption(View v) {
		// Toggles between the two patterns: a button holding anygender switches to mmff, anything
		// else switches to anygender, and both text and value are updated so the next press reads
		// the new state.
		mixedGenderPattern = btnMixedRelay.getValueAsInt();
		if(mixedGenderPattern == R.string.relay_auto_anygender) {
			mixedGenderPattern = R.string.relay_auto_mmff;
		} else {
			mixedGenderPattern = R.string.relay_auto_anygender;
		}
		btnMixedRelay.setText(mixedGenderPattern);
		btnMixedRelay.setValue(Integer.toString(mixedGenderPattern));
	}
	
	@Override
	public void populateView(View v) {
		entryList = (ListView)v.findViewById(R.id.list);
		controlView = inflate(R.layout.relay_deck_auto_entry_controls);
		this.connectCallbacks(controlView);
		btnMixedRelay = (TUButton)controlView.findViewById(R.id.auto_relay_mixed_btn);
		btnRosterName = (TUButton)controlView.findViewById(R.id.auto_relay_roster_btn);
		btnLocationName = (TUButton)controlView.findViewById(R.id.auto_relay_location_btn);
		
		cbSession = (TUCheckBox)controlView.findViewById(R.id.auto_relay_session_cb);
		cbCommitted = (TUCheckBox)controlView.findViewById(R.id.auto_relay_committed_cb);

		btnLegOrder = (TUButton)controlView.findViewById(R.id.auto_relay_legorder_btn);
		grpLegOrder = (RelativeLayout)controlView.findViewById(R.id.leg_order_group);
		
		txtTeamCnt = (TUTextView)controlView.findViewById(R.id.auto_relay_teamcnt);
		
		btnTeamCntMinus = (TUButton)controlView.findViewById(R.id.auto_relay_teamcnt_btn_minus);
		btnTeamCntPlus = (TUButton)controlView.findViewById(R.id.auto_relay_teamcnt_btn_plus);
		
		txtListLabel = (TUTextView)controlView.findViewById(R.id.auto_entry_list_label);
		
		lblTitle = (TUTextView)v.findViewById(R.id.title);
		lblSubTitle = (TUTextView)v.findViewById(R.id.subtitle);
	}

	@Override
	public void onActivityCameToTop() {
		if(event == null) {
			log.severe("No event sent to deck auto entry!");
			finish();
		} else {
			lblTitle.setText(event.getMeet(pom).getName());
			lblSubTitle.setText(AndroidStringUtils.makeEventTitle(getI18N(), event));
			
			btnRosterName.setText(roster.name.get());
			TUTextView label = (TUTextView)controlView.findViewById(R.id.auto_relay_location);
			if(hasLocations) {
				btnLocationName.setText(location.name.get());
				btnLocationName.setVisibility(View.VISIBLE);
				label.setVisibility(View.VISIBLE);
			} else {
				btnLocationName.setVisibility(View.GONE);
				label.setVisibility(View.GONE);
			}
			
			label = (TUTextView)controlView.findViewById(R.id.auto_relay_mixed);
			if(event.gender.get() == Gender.Mixed) {
				btnMixedRelay.setValue(Integer.toString(mixedGenderPattern));
				btnMixedRelay.setText(mixedGenderPattern);
				btnMixedRelay.setVisibility(View.VISIBLE);
				label.setVisibility(View.VISIBLE);
			} else {
				btnMixedRelay.setVisibility(View.GONE);
				label.setVisibility(View.GONE);
			}
			
			TUCheckBox cb = (TUCheckBox)controlView.findViewById(R.id.auto_relay_committed_cb);
			cb.setChecked(committed);
			
			cb = (TUCheckBox)controlView.findViewById(R.id.auto_relay_session_cb);
			cb.setChecked(session);
			TUTextView txt = (TUTextView)controlView.findViewById(R.id.auto_relay_session);
			txt.setText(String.format(ResourcesWrapper.getInstance().getString(R.string.relay_auto_session), event.session.get()));

			// Only free relays offer a choice of leg order; other strokes are fixed at "1,2,3,4",
			// giving legOrder {0,1,2,3}.
			if(event.stroke.get() == Stroke.Free) {
				setLegOrder(DEFAULT_LEGORDER_FREERELAY);
				this.grpLegOrder.setVisibility(View.VISIBLE);
			} else {
				setLegOrder(DEFAULT_LEGORDER_OTHER);
				this.grpLegOrder.setVisibility(View.GONE);
			}
			
			updateTeamCount();
			updateSwimmerList();
			MainMenu.showExtraNav(true);
		}
	}
	
	/**
	 * Keeps teamCnt within 1 to 10 by disabling the buttons at the limits rather than checking in
	 * the click handlers.
	 */
	private void updateTeamCount() {
		txtTeamCnt.setText(""+teamCnt);
		btnTeamCntMinus.setEnabled(teamCnt > 1);
		btnTeamCntPlus.setEnabled(teamCnt < 10);
	}
	
	private void updateSwimmerList() {
		showProgress(getString(R.string.loading), updateListTask);
		
	}

	/**
	 * usemem is the checkbox state, so checked means include: for example 12 listed with 3
	 * skipped, checking one gives 2 skipped.
	 */
	private void selectMember(long memid, boolean usemem) {
		if(usemem) {
			ignoreIDs.remove(memid);
			this.skippedCnt--;
		} else {
			ignoreIDs.add(memid);
			this.skippedCnt++;
		}
		updateIncludeTitle();
	}
	
	private void updateIncludeTitle() {
		String title = ResourcesWrapper.getInstance()
				.getString(R.string.relay_auto_list_title);
		// Formats the included count and the total, e.g. 9 and 12 when 3 of 12 are unchecked; the
		// nav button shows only while at least one swimmer is included.
		title = String.format(title, swimmerCnt - skippedCnt, swimmerCnt);
		txtListLabel.setText(title);
		MainMenu.showExtraNav(swimmerCnt - skippedCnt > 0);
	}
	
	/**
	 * Changing either checkbox rebuilds the list because both change the query in UpdateListTask.
	 */
	public void onSessionOnly(View v) {
		session = cbSession.isChecked();
		updateSwimmerList();
	}
	
	public void onCommittedOnly(View v) {
		committed = cbCommitted.isChecked();
		updateSwimmerList();
	}
	
	public void onChooseRoster(View v) {
		// 1. build the list
		ArrayList<Roster> items = pom.getAll(roster, 
				new MatchCriteria[] {
					roster.deleted.equalCriteria(false)
		}, null, 0);
		// Index 0 lets the user return to "all rosters".
		items.add(0, ALLROSTER);
		
		PickNameIDObjectActivity picker = new PickNameIDObjectActivity(pom, getActivity(), getRootViewGroup(), roster, items);
		picker.setActivitySink(this);
		startNestedActivity(picker);
	}
	
	public void onChooseLocation(View v) {
		// 1. build the list
		ArrayList<Location> items = pom.getAll(location, 
				new MatchCriteria[] {
					location.deleted.equalCriteria(false)
		}, null, 0);
		items.add(0, ALLLOCATION);
		
		PickNameIDObjectActivity picker = new PickNameIDObjectActivity(pom, getActivity(), getRootViewGroup(), location, items);
		picker.setActivitySink(this);
		startNestedActivity(picker);
	}
	
    ///////////
    @Override
    public void onBackPressed(boolean wasHardWareButton) {
    	cancel();
    }
    
    @Override
    public void onExtraNavPressed() {
    	addTeams();
    }
    
    @Override
    public int getBackButtonTitleResource() {
    	return R.string.cancel;
    }
    
	/**
	 * Pickers return the chosen object; identity comparison skips the update when the same object
	 * is picked again.
	 */
	@Override
	public void onActivityResultSourced(NamedRemoteObject<?> result) {
		if(result instanceof Roster) {
			if(result != roster) {
				roster = (Roster)result;
				btnRosterName.setText(roster.name.get());
			}
		} else if(result instanceof Location) {
			if(result != location) {
				location = (Location)result;
				btnLocationName.setText(location.name.get());
			}
		}
	}
	
	@Override
	public void onActivityResultCancelled() {
	}
	
	@Override
	public void onClick(View v) {
		// The checkbox value holds the member ID set by SwimmerListHighlighter.
		selectMember(((TUCheckBox)v).getLongValue(), ((TUCheckBox)v).isChecked());
	}
	
	@Override
	public int getNavButtonTitleResource() {
		return R.string.add;
	}
	
	public void onLegOrder(View v) {
		AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
		bld.setTitle("Pick Order");
		bld.setItems(LEGORDER_CHOICES, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The last entry is the dismiss label, so picking it leaves the order unchanged.
				if(which != LEGORDER_CHOICES.length-1) {
					setLegOrder(which);
				}
			}
		});
		bld.show();
	}
	
	/**
	 * Parses one digit per leg and converts to zero-based, e.g. "2,3,4,1" gives legOrder
	 * {1,2,3,0}.
	 */
	protected void setLegOrder(int which) {
		CharSequence order = LEGORDER_CHOICES[which];
		legOrderIdx = which;
		for(int idx=0; idx<4; idx++) {
			legOrder[idx] = Character.digit(order.charAt(idx*2), 10) - 1;
		}
		this.btnLegOrder.setText(order);
	}
	
	public void onEmptyTeam(View v) {
		emptyTeam = ((TUCheckBox)v).isChecked();
	}
	
	public void onTeamCntMinus(View v) {
		teamCnt--;
		updateTeamCount();
	}
	
	public void onTeamCntPlus(View v) {
		teamCnt++;
		updateTeamCount();
	}
	
	public void onSwimups(View v) {
		showSwimups = ((TUCheckBox)v).isChecked();
		updateSwimmerList();
	}

	///////////////////////////////////////////
	//////////
	private class SwimmerListHighlighter implements ManagedAdapterHighlighter {
		/**
		 * Runs per visible row: stores the member ID on the checkbox so onClick can find it, and
		 * checks the box unless that member is ignored.
		 */
		public void highlightRow(int position, ManagedResultRow row, ViewGroup rowView) {
			// row highlighting
			TUCheckBox button = (TUCheckBox)rowView.findViewById(R.id.exclude);
			int idx = row.getColumnIndex(DB.member.id);

			long mid = (Long)row.getObject(idx);
			button.setValue(mid);
			
			boolean skip = ignoreIDs.contains(mid);
			button.setChecked(!skip);
		}
	}
	
	/**
	 * Shows every visible result row under one group whose header view is the control panel, so
	 * the controls scroll with the list.
	 */
	private class SwimmerResultSetAdapter extends ManagedResultSetTreeAdapter<ObjectArrayResultRow> {
		public SwimmerResultSetAdapter(Context context, POM em, int groupLayoutID, int rowLayoutID, LongProperty<?> idColumn, ManagedResultSet<ObjectArrayResultRow> j) {
			super(context, em, groupLayoutID, rowLayoutID, null, idColumn, j);
		}
		
		@Override
		protected GroupIndex[] buildGroups() {
			int cnt = getResults().getCount();
			ManagedResultSetFilter filter = getFilter();
			
			int[][] visibleChildMap = new int[1][cnt];
	
			int sectionRows = 0;
			for(int row=0; row < cnt; row++) {
				if(filter == null || filter.isVisible(row)) {
					visibleChildMap[0][sectionRows++] = row;
				}
			}
			setVisibleChildMap(visibleChildMap);
	
			GroupIndex[] headings = new GroupIndex[] { new GroupIndex("", 0, sectionRows) };
			return headings;
		}
		
		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Row views may be recycled, so the listener and empty label are reapplied each time.
			View rv = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			TUCheckBox cb = (TUCheckBox)rv.findViewById(R.id.exclude);
			cb.setOnClickListener(RelayAutoEntryActivity.this);
			cb.setText("");
			return rv;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			return controlView;
		}
	}
	
	//////////////////////////////////
	private class UpdateListTask implements Task {

		@Override
		public void run() {
			// 0. build the parts
			
			// 0a. exclude list:
			long[] memberIDs = new long[inteamSwimmers.size()];
			for(int i=0; i < memberIDs.length; i++) {
				memberIDs[i] = inteamSwimmers.get(i);
			}
			
			Member member = new Member();
			// Uses the event's own meet for the age-up date; this local shadows the meet field.
			Meet meet = event.meet.get(pom);
			// Birth-date bounds from the event's age range as of the meet's age-up date; fromDate
			// is the older limit and is always applied.
			Date fromDate = event.oldestBDate(meet.ageUpDate.get());
			// if showing swimups, remove the upper bound filter
			Date toDate = event.youngestBDate(meet.ageUpDate.get());
			
	        MatchCriteria genderCriteria = getGenderCriteria(event);
	        
	        // 1. build the list
			ObjectManagedJoin join = new ObjectManagedJoin();
	        join.setColumns(
					member.id,
					roster.name,
	        		member.firstName, 
	        		member.lastName,
	        		member.dob.ageAsOf(DateUtil.toSQLite(meet.ageUpDate.get())), 
	        		member.photo);
	        join.setDistinct(true);
	        // Committed-only reaches members through event entries, which is why the meet
	        // condition is added for that case.
	        if(committed) {
	        	join.setJoinColumns(DB.event_entry.event.reverseInnerJoin(), DB.event_entry.indSwimmer, member.roster);
	        } else {
	        	join.setJoinColumns(member.roster);
	        }
			join.setCondition(member.status.equalCriteria(AccountStatusMobile.ACTIVE), 
					genderCriteria,
					member.dob.geCriteria(fromDate),
					roster.visible.equalCriteria(true));
			
			if(!showSwimups) {
				join.addConditions(member.dob.leCriteria(toDate));
			}
			
			if(committed) {
				join.addConditions(DB.event.meet.equalCriteria(RelayAutoEntryActivity.this.event.meet.get()));
			}
			if(roster != ALLROSTER) {
				join.addConditions(DB.roster.dbid.equalCriteria(roster.getDBID()));
			}
			
			// Session-only keeps members having an individual entry in any event of this meet on
			// the same day and session, via a subquery of entry swimmers.
			if(session) {
				ObjectManagedJoin sjoin = new ObjectManagedJoin();
				sjoin.setColumns(DB.event_entry.indSwimmer);
				sjoin.setDistinct(true);
				sjoin.setJoinColumns(DB.event_entry.event);
				sjoin.setCondition(
						DB.event.meet.equalCriteria(RelayAutoEntryActivity.this.event.meet.get()),
						DB.event.day.equalCriteria(RelayAutoEntryActivity.this.event.day.get()),
						DB.event.session.equalCriteria(RelayAutoEntryActivity.this.event.session.get()));
				join.addConditions(DB.member.id.subsetCriteria(sjoin));
			}

			if(location != ALLLOCATION) {
				join.addConditions(DB.member.location.equalCriteria(location.id.get()));
			}
	        
			if(memberIDs.length > 0) {
				join.addConditions(member.id.excludedSubsetCriteria(memberIDs));
			}

			// 2. set the adapter
			ManagedResultSet<ObjectArrayResultRow> results = pom.getManagedResult(join);
			
			// Sorted on last name then first name; the comparator joins the two columns so, for
			// example, "Lee"+"Ann" sorts before "Lee"+"Bo".
			results.sort(new Comparator<Object[]>() {
				public int compare(Object[] o1, Object[] o2) {
					String n1 =o1[0].toString() + o1[1].toString();
					String n2 = o2[0].toString() + o2[1].toString();
					return n1.compareTo(n2);
				}
			}, member.lastName, member.firstName);
			
			// Hides swimmers lacking the times needed for the event's stroke; for medley all four
			// strokes must have a time.
			results.setFilter(new ResultSetFilter<ObjectArrayResultRow>() {
				public boolean useResultSetEntry(ManagedResultSet<ObjectArrayResultRow> results, int row) {
					long memid = results.get(row, DB.member.id);
					Member m = new Member();
					pom.findAny(m, Member.ID, memid);
					BRSwimmerInfo si = new BRSwimmerInfo(m);
					return si.bestTimesValid(event.getStroke());
				}
			});
			
			// Counts how many listed swimmers are already in the shared ignore set, since it
			// survives between list reloads.
			swimmerCnt = results.getCount();
			skippedCnt = 0;
			for(int idx=0; idx<swimmerCnt; idx++) {
				long mid = results.get(idx, DB.member.id);
				if(ignoreIDs.contains(mid)) skippedCnt++;
			}
			adapter = new ManagedResultSetTreeToListAdapter(
					new SwimmerResultSetAdapter(getActivity(), pom, 
				R.layout.relay_deck_auto_entry_controls, R.layout.meet_deck_auto_row, member.id, results));
			adapter.setHighlighter(swimmerListHighlighter);
		}
		
		private MatchCriteria getGenderCriteria(Event event) {
			Member member = new Member();
			MatchCriteria genderCriteria;
			Gender gender = event.gender.get();
			// Mixed events accept male or female members; other events require the event's gender.
			if(gender == Gender.Mixed) {
				genderCriteria = MatchCriteria.OR(
						member.gender.equalCriteria(Gender.Male),
						member.gender.equalCriteria(Gender.Female));
			} else {
				genderCriteria = member.gender.equalCriteria(gender); 
			}
			return genderCriteria;
		}

		@Override
		public void taskComplete() {
			entryList.setAdapter(adapter);
			updateIncludeTitle();
			// Called after updateIncludeTitle, so this setting wins: the nav button shows only
			// once at least four swimmers are listed.
			MainMenu.showExtraNav(swimmerCnt >= 4);
		}
		
	}
	
	//////////////////////////////
	private class BRSwimmerInfo implements BestRelay.ISwimmerInfo {
		private Member mem;
		/**
		 * 99999999 marks "no time yet" while minimums are taken; afterwards it is replaced by -1.
		 */
		private int[] bestTimes = {99999999, 99999999, 99999999, 99999999};
		
		public BRSwimmerInfo(Member m) {
			this.mem = m;
			
			// With a single course only that course is read, unconverted; otherwise every course
			// is read and converted to the meet's target so the minimum compares like with like.
			if(meet.isOnlyCourse()) {
				loadBestTime(Stroke.Back, event.distance.get()/4, event.course.get(), null);
				loadBestTime(Stroke.Breast, event.distance.get()/4, event.course.get(), null);
				loadBestTime(Stroke.Fly, event.distance.get()/4, event.course.get(), null);
				loadBestTime(Stroke.Free, event.distance.get()/4, event.course.get(), null);
			} else {
				Course target = meet.getCourseConversionTarget();
				for(Course course : Course.values()) {
					loadBestTime(Stroke.Back, event.distance.get()/4, course, target);
					loadBestTime(Stroke.Breast, event.distance.get()/4, course, target);
					loadBestTime(Stroke.Fly,event.distance.get()/4, course, target);
					loadBestTime(Stroke.Free, event.distance.get()/4, course, target);
				}
			}
			
			for(int idx = 0; idx<bestTimes.length; idx++) {
				if(bestTimes[idx] == 99999999) {
					bestTimes[idx] = -1;
				}
			}
		}
		
		/**
		 * A looked-up value of -1 counts as no time; any other value replaces the stored one only
		 * when it is faster.
		 */
		private void loadBestTime(Stroke stroke, int distance, Course course, Course convertTo) {
			int dbid = (int)mem.dbid.get();
			SplashKey k = new SplashKey(dbid, distance, stroke, course);
			int bt = bestTimesMap.get(k);
			
			if(convertTo != null) {
				bt = ResultTime.convert(bt, distance, stroke, course, convertTo);
			}
			if(bt != -1 && bt < bestTimes[stroke.ordinal()]) {
				bestTimes[stroke.ordinal()] = bt;
			}
		}
		
		public boolean bestTimesValid(Stroke stroke) {
			boolean result;
			if(stroke == Stroke.Medley) {
				result = (bestTimes[Stroke.Back.ordinal()] != -1 &&
						bestTimes[Stroke.Breast.ordinal()] != -1 &&
						bestTimes[Stroke.Fly.ordinal()] != -1 &&
						bestTimes[Stroke.Free.ordinal()] != -1);
			} else {
				result = bestTimes[stroke.ordinal()] != -1;
			}
			return result;
		}

		/**
		 * The course argument is not used; times were already chosen and converted in the
		 * constructor, and -1 means none was found.
		 */
		@Override
		public int getBestTime(Stroke stroke, Course course) {
			return bestTimes[stroke.ordinal()];
		}

		@Override
		public Gender getGender() {
			return mem.gender.get();
		}
		

	}

}
