/*
 * Edits the relay team entries of one event. A background task loads the event's saved relay
 * entries and the team's best times, then a drag-and-drop list shows each team as a header row
 * followed by one row per leg. Taps, the add and auto-add buttons, delete buttons and drops change
 * RelayTeamSection objects held in teams, and removed saved teams go into deletedTeams. Nothing is
 * written until onExtraNavPressed, which saves new, changed and deleted entries through the POM
 * and triggers a sync. List positions are mapped to teams by isHeader, teamIdx and memberIdx,
 * which assume each team takes one header row plus size() rows.
 */
package com.elrafen.ondeck.activities.meetentry;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrafen.constants.Stroke;
import com.elrafen.db.POM;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.SortOrder;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.activities.server.SyncTask;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Event;
import com.elrafen.ondeck.db.entities.EventEntry;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.RelayTeamMember;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.rest.JSONObjectRequest;
import com.elrafen.ondeck.rest.Splash;
import com.elrafen.ondeck.util.AndroidStringUtils;
import com.elrafen.ondeck.widget.DnDListView;
import com.elrafen.ondeck.widget.TUButton;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.TimeLabel;
import com.elrafen.ondeckparent.ConnectionProfile;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;
import com.elrafen.util.Function1;

import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RelayDeckEntryActivity extends NestedActivity implements ActivityResultSink<CircularIterator<Member>>,
	AdapterView.OnItemClickListener,
	DnDListView.DropListener {
	DnDListView entryList;
	private TUTextView lblTitle;
	private TUTextView lblSubTitle;
	Event event;
	/**
	 * Stays null until the first load, so onActivityCameToTop loads only once and keeps edits when
	 * returning from a picker.
	 */
	ArrayList<EventEntry> pristineEntries = null;
	ArrayList<RelayTeamSection> teams = new ArrayList<RelayTeamSection>();
	/**
	 * Keyed by team name; holds removed teams that came from saved entries, so saving can schedule
	 * their entries for deletion.
	 */
	private Map<String, RelayTeamSection> deletedTeams = new HashMap<String, RelayTeamSection>();
	RelayTeamAdapter adapter = null;
	private boolean allowLeadLegs = true;
	private boolean dirty = false;
	/**
	 * Filled once by loadBestTimes and shared with every RelayTeamSection and the auto-entry
	 * screen; keyed by member dbid, distance, stroke and course, with the Splash time as value.
	 */
	private final TObjectIntHashMap<SplashKey> bestTimeMap = new TObjectIntHashMap<SplashKey>();
	/**
	 * The team and zero-based leg that the next member-picker result starts filling.
	 */
	private RelayTeamSection teamSelected = null;
	private int slotSelected = 0;
	private POM pom;
	private static final Logger log = Logger.getLogger(RelayDeckEntryActivity.class.getSimpleName());
	/**
	 * Bound to the thread that builds this object; showNetworkError posts through it instead of
	 * showing the dialog from the loading task.
	 */
	private final Handler handler;

	public RelayDeckEntryActivity(POM pom, OnDeckTabActivity activity, ViewGroup root, Event event) {
		super(activity, R.layout.relay_deck_entry, root);
		this.event = event;
		this.pom = pom;
		handler = new Handler();
	}
	
	public void populateView(View v) {
		entryList = (DnDListView)v.findViewById(R.id.dnd_list);
		entryList.setOnItemClickListener(this);
		entryList.setDropListener(this);
		lblTitle = (TUTextView)v.findViewById(R.id.title);
		lblSubTitle = (TUTextView)v.findViewById(R.id.subtitle);
	}
	@Override
	public void onActivityCameToTop() {
		// A missing or non-relay event closes the screen at once.
		if (event==null) {
			e("No event sent to deck entry!");
			finish();
		}
		else if (!event.isRelay.get()) {
			e("Attempt to use relay deck entry for an ind event!");
			finish();
		}
		else {
			try {
				// If the preference can't be read, lead legs stay allowed (the field's default of
				// true).
				allowLeadLegs = MainMenu.getActivePreference().deckEntryAllowLeadLegs.get();
			}
			catch (Exception e) {
				e("Prefs invalid", e);
			}
			lblTitle.setText(event.getMeet(pom).getName());
			lblSubTitle.setText(AndroidStringUtils.makeEventTitle(getI18N(), event));
			// The save button stays hidden while loading and is shown again in taskComplete, after
			// the list has its adapter.
			if (pristineEntries==null) {
				MainMenu.showExtraNav(false);
				showProgress(getString(R.string.loading), new Task() {
					@Override
					public void run() {
						loadBestTimes();
						// Only undeleted relay entries of this event, ordered by team name, so
						// teams starts out in name order.
						pristineEntries = pom.getAll(new EventEntry(null, false), new MatchCriteria[]{
								DB.event_entry.event.equalCriteria(event.id.get()),
								DB.event_entry.isRelay.equalCriteria(true),
								DB.event_entry.isDeletedCriteria(false),
							},
							new SortOrder[]{DB.event_entry.relayTeamName.orderAsc()});
						teams.clear();
						for (EventEntry entry : pristineEntries) {
							RelayTeamSection s = new RelayTeamSection(pom, entry, bestTimeMap);
							teams.add(s);
						}
						adapter = new RelayTeamAdapter();
					}
					@Override
					public void taskComplete() {
						entryList.setAdapter(adapter);
						MainMenu.showExtraNav(true);
					}
				});
			}
			else {
				MainMenu.showExtraNav(true);
			}
		}
	}
	
	public TObjectIntHashMap<SplashKey> getBestTimeMap() {
		return bestTimeMap; 
	}
	
	private void loadBestTimes() {
		// The network request is skipped once any time is stored; if the request failed or gave
		// nothing, the next call tries again.
		if (bestTimeMap.isEmpty()) {
			// Load the map of best times by stroke.
			int teamID = (int)MainMenu.getActiveTeam(pom).dbid.get();
			ConnectionProfile profile = ConnectionProfile.profileFactory.make();
			// The per-leg distance is a quarter of the relay distance, e.g. a 200 relay asks for
			// 50 times.
			String url = profile.getUriForTeamBestTimes(teamID, event.course.get(), event.distance.get()/4);
			// A one-element array lets the callback store the reply; it is read right after
			// process() returns, so a reply is seen only if a callback has run by then.
			final JSONObject result[] = { null };
			new JSONObjectRequest(url,
				new Function1<Object, JSONObject>() {
					public Object apply(JSONObject arg1) {
						result[0] = arg1;
						return null;
					}
				}, new Function1<Object, Exception>() {
					public Object apply(Exception arg1) {
						log.log(Level.SEVERE, "Error loading times", arg1);
						return null;
					}
				}).process();
			// Maps each member's IDCard to its dbid; members with a null or empty IDCard are left
			// out.
			TObjectIntHashMap<String> idMap = new TObjectIntHashMap<String>();
			for (Member m  : pom.getAll(DB.member)) {
				String k = m.IDCard.get();
				if (k==null || k.length()==0) continue;
				idMap.put(k, (int)m.dbid.get());
			}
			if (result[0]==null) {
				showNetworkError();
			}
			else {
				JSONObject map = result[0];
				try {
					// Outer keys must parse as a short stroke code and inner keys are IDCard
					// values; a bad key or value throws and stops parsing, but times already
					// stored are kept.
					for (Iterator<?> iterator = map.keys(); iterator.hasNext();) {
						String k = (String)iterator.next();
						Stroke.fromTUCode(Short.parseShort(k));
						JSONObject bestTimeMapData = map.getJSONObject(k);
						for (Iterator<?> sids = bestTimeMapData.keys(); sids.hasNext();) {
							String sid = (String)sids.next();
							JSONObject splashData = bestTimeMapData.getJSONObject(sid);
							Splash splash = new Splash(splashData);
							int tm = splash.time;
							// An unknown IDCard gets the map's no-entry value (0 by default in
							// Trove), which the dbid<1 test catches.
							int dbid = idMap.get(sid);
							if (dbid<1)
								log.severe("No member ID for SID: "+sid);
							else {
								// The key uses the distance, stroke and course carried in the
								// Splash itself, not the outer JSON key.
								SplashKey splashKey = new SplashKey(dbid,
										splash.distance,
										splash.stroke,
										splash.course);
								bestTimeMap.put(splashKey, tm);
							}
						}
					}
				} catch (Exception e) {
					log.log(Level.SEVERE, "Failed to parse JSON response!", e);
				}
			}
		}
	}
	
	private void showNetworkError() {
		handler.post(new Runnable() {
			public void run() {
				// AlertDialog's constructors are protected, hence the empty anonymous subclass.
				AlertDialog d = new AlertDialog(getActivity()) {};
				d.setTitle(R.string.error);
				d.setMessage(
						AndroidStringUtils.formattedHtml(
								getResources(),
								R.string.times_rest_failure_general
						));
				d.show();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> list, View viewSelected, int position, long id) {
		// Taps on header rows do nothing; a member row opens a single-choice picker for that leg.
		if (!isHeader(position)) {
			teamSelected = teams.get(teamIdx(position));
			startMemberPicker(memberIdx(position), true);
		}
	}

	private void startMemberPicker(int leg, boolean single) {
		slotSelected=leg;
		BestTimeMemberPickerActivity picker = new BestTimeMemberPickerActivity(pom, getActivity(), getRootViewGroup(), event,
			leg,		// The ZERO-BASED INDEX OF THE LEG to set!
			getMemberIDsInThisRelay(),
			allowLeadLegs,
			true,
			single);	// If SINGLE, allow only the single selection.
		picker.setActivitySink(this);
		startNestedActivity(picker);
	}
	
	private void startAutoRelay() {
		RelayAutoEntryActivity autoEntry = new RelayAutoEntryActivity(pom, getActivity(), getRootViewGroup(), event, getMemberIDsInThisRelay(), bestTimeMap);
		// Forwards the auto-entry result to the List<Member[]> overload below.
		autoEntry.setActivitySink(new ActivityResultSink<List<Member[]>>() {

			@Override
			public void onActivityResultSourced(List<Member[]> result) {
				RelayDeckEntryActivity.this.onActivityResultSourced(result);
			}

			@Override
			public void onActivityResultCancelled() {
				RelayDeckEntryActivity.this.onActivityResultCancelled();
			}
			
		});
		startNestedActivity(autoEntry);
	}
	
	public void delete(View v) {
		if (v instanceof TUButton) {
			final TUButton tb = (TUButton)v;
			final String teamName = tb.getValueAsString();
			askYesNo(getString(R.string.confirm_delete), new OnDeckTabActivity.DialogListener<Boolean>() {

				@Override
				public void onDataSelected(Boolean yn) {
					if (yn) {
						dirty = true;
						// Header delete buttons carry the team name and member-row buttons carry
						// the list position as a number string (see getView), so a leading digit
						// means a member delete.
						if (Character.isDigit(teamName.charAt(0)))
							removeMemberAtPosition(tb.getValueAsInt());
						else
							removeEntryForTeam(teamName);
						adapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onDataCancelled() {
				}
				
			});
		}
	}
	
	/**
	 * Remove the member at this position from its team.
	 * @param tablePosition
	 */
	void removeMemberAtPosition(int tablePosition) {
		RelayTeamSection s = teams.get(teamIdx(tablePosition));
		int index = memberIdx(tablePosition);
		// Clears that leg by storing null; the team keeps its other legs.
		s.put(index, null);
	}
	
	/**
	 * Remove the entry for the team.
	 * @param teamName
	 */
	void removeEntryForTeam(String teamName) {
		for(RelayTeamSection s : teams) {
			if (!s.getTeamName().equals(teamName)) continue;
			// A team added this session has no saved entry, so it is dropped without being
			// recorded for deletion.
			if (!s.isJustAdded())
				deletedTeams.put(s.getTeamName(), s);
			// Removing inside the for-each is allowed only because the loop breaks right after.
			teams.remove(s);
			break;
		}
	}
	
	public void addEntry(View v) {
		// The new team becomes teamSelected, and the multi-choice picker fills it from leg 0.
		addEmptyTeam();
		startMemberPicker(0, false);
	}
	
	public void autoAdd(View v) {
		startAutoRelay();
	}
	
	/**
	 * Add an empty team and make it selected.
	 */
	protected void addEmptyTeam() {
		teamSelected = new RelayTeamSection(nextTeamName(), event, bestTimeMap);
		teamSelected.setJustAdded(true);
		teams.add(teamSelected);
	}
	
	/**
	 * Return the name of the next team to add.
	 * @return
	 */
	public String nextTeamName() {
		// Only the first character counts: for teams "A" and "B", "A"<="A" gives "B", then
		// "B"<="B" gives "C"; with no teams the result is "A"; with only "C" it is "D".
		String maxTeamName = "A";
		for(RelayTeamSection s : teams) {
			String teamName = s.getTeamName();
			if (maxTeamName.compareTo(teamName)<=0) {
				maxTeamName = new String(""+(char)(teamName.charAt(0)+1));
			}
		}
		return maxTeamName;
	}
		
	/**
	 * Handle a result from the AUTO observable.
	 * @param result
	 */
	private void onActivityResultSourced(List<Member[]> result) {
		// Each Member[] becomes a new team whose legs are filled from 0 in array order.
		dirty = true;
		for(Member[] team : result) {
			addEmptyTeam();
			slotSelected = 0;
			for (Member mem : team) {
				teamSelected.put(slotSelected++, mem);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResultSourced(CircularIterator<Member> result) {
		// Walks the circular iterator once round, stopping when it comes back to the first member
		// (same reference), and puts each member in the next leg. When leg 4 is reached a new team
		// is started, e.g. three members picked from leg 2 fill legs 2 and 3, then leg 0 of a new
		// team.
		Member first = result.current();
		dirty = true;
		for(;;) {
			if (slotSelected==4) {
				addEmptyTeam();
				slotSelected = 0;
			}
			teamSelected.put(slotSelected++, result.current());
			Member curr = result.next();
			if (curr==first)
				break;
		}
		adapter.notifyDataSetChanged();
	}
	/**
	 * For each team, update the entry time for display.
	 */
	private void updateEntryTimes() {
		for (RelayTeamSection s : teams)
			s.updateEntryTimes(pom);
	}

	@Override
	public void onActivityResultCancelled() {
		// A team added for the cancelled picker that is still empty is removed.
		if (teamSelected!=null) {
			if (teamSelected.isJustAdded() && teamSelected.isEmpty())
				teams.remove(teamSelected);
			adapter.notifyDataSetChanged();
		}
	}
	@Override
	public boolean canActivityExit() {
		// Exit is refused, with a message, while there are unsaved edits.
		if (dirty) {
			getActivity().showPopupMessage(getResources().getString(R.string.exit_msg));
		}
		return !dirty;
	}

	@Override
	public void onBackPressed(boolean wasHardWareButton) {
		// Back discards edits: clearing dirty lets canActivityExit allow leaving.
		dirty = false;
	}
	
	@Override
	public void onExtraNavPressed() {
		// Saved entries indexed by team name, to match against current teams.
		TreeMap<String, EventEntry> entryMap = new TreeMap<String, EventEntry>();
		for(EventEntry e : pristineEntries) {
			entryMap.put(e.relayTeamName.get(), e);
		}
		for (RelayTeamSection s : teams) {
			EventEntry entry = entryMap.get(s.teamName);
			// A name that matches a deleted team gets a new entry, because the old entry is
			// scheduled for deletion below.
			if (entry==null || deletedTeams.get(s.teamName)!=null)
				addNewEntry(s);
			else
				updateEntry(entry, s);
		}
		for (RelayTeamSection s : deletedTeams.values()) {
			s.getEntry().scheduleDelete(pom);
		}
		// A sync is triggered only when there are teams to save or deletions.
		if (teams.size()>0 || deletedTeams.size()>0)
			SyncTask.triggerSync(pom, getActivity(), false);
		teams.clear();
		dirty = false;
		finish();
	}

	/**
	 * Update an entry from s.
	 * @param entry
	 * @param s
	 */
	void updateEntry(EventEntry entry, RelayTeamSection s) {
		// The sections in s reflect what you want the entry to look like.
		// Currently, all times are REPLACED (not condition).
		// ..and the team name is not allowed to change here.
		entry.entryTime.set(s.getEntryTime());
		// Member rows are replaced as a whole: all old ones are deleted, then the current legs are
		// added again.
		ArrayList<RelayTeamMember> oldmembers = entry.relayTeamMembers.get(pom);
		for(RelayTeamMember m : oldmembers) {
			pom.delete(m);
		}
		addTeamMembers(entry, s);
		entry.touch();
		pom.save(entry);
	}
	
	/**
	 * Add team members
	 * @param entry
	 * @param s
	 */
	void addTeamMembers(EventEntry entry, RelayTeamSection s) {
		// Empty legs are skipped, and ordinals are 1-based leg numbers, so legs 0 and 2 give
		// ordinals 1 and 3.
		for (int slot = 0; slot<4; slot++) {
			Member m = s.get(slot);
			if (m==null) continue;
			RelayTeamMember rtm = new RelayTeamMember();
			rtm.entry.set(entry);
			rtm.swimmer.set(m);
			rtm.ordinal.set((slot+1));
			pom.save(rtm);
		}
	}

	
	void addNewEntry(RelayTeamSection s) {
		// The entry is saved before addTeamMembers links member rows to it.
		EventEntry entry = new EventEntry(pom, true);
		entry.relayTeamName.set(s.teamName);
		entry.entryTime.set(s.getEntryTime());
		entry.event.set(event);
		entry.entryCourse.set(event.getCourse());
		// The leg-0 swimmer, if any, is also stored as indSwimmer.
		if (s.get(0)!=null)
			entry.indSwimmer.set(s.get(0));
		entry.isRelay.set(true);
		pom.save(entry);
		addTeamMembers(entry, s);
	}
	
	/**
	 * Each team takes size()+1 rows. With two teams of 4, positions 0 and 5 are headers; position
	 * 6 minus 5 gives 1, which is not 0, so it is a member row. A position past the last row or an
	 * empty teams list throws.
	 */
	public boolean isHeader(int position) {
		int grp = 0;
		int grpSize = teams.get(0).size()+1;
		for(;;) {
			if (position<grpSize) {
				return position==0; 
			}
			position -= grpSize;
			grp++;
			grpSize = teams.get(grp).size()+1;
		}
	}	
	
	/**
	 * Same walk as isHeader, returning the count of groups skipped; position 6 above gives team 1.
	 */
	public int teamIdx(int position) {
		int grp = 0;
		int grpSize = teams.get(0).size()+1;
		for(;;) {
			if (position<grpSize) {
				return grp; 
			}
			position -= grpSize;
			grp++;
			grpSize = teams.get(grp).size()+1;
		}
	}
	
	/**
	 * Returns the row offset minus one for the header, so position 6 gives leg 0 and a header
	 * position also gives 0.
	 */
	public int memberIdx(int position) {
		int grp = 0;
		int grpSize = teams.get(0).size()+1;
		for(;;) {
			if (position<grpSize) {
				int pos = (position-1);
				return pos<0 ? 0 : pos; 
			}
			position -= grpSize;
			grp++;
			grpSize = teams.get(grp).size()+1;
		}
	}
	
	class RelayTeamAdapter extends BaseAdapter {

		@Override
		public int getViewTypeCount() {
			// Two view types keep recycled header and member layouts apart.
			return 2;
		}
		@Override
		public int getItemViewType(int position) {
			return isHeader(position) ? 0 : 1; 
		}
		@Override
		public View getView(int position, View convertView, ViewGroup root) {
			boolean isHeader = isHeader(position);
			if (convertView==null) {
				convertView = inflate(isHeader ? R.layout.relay_deck_entry_section : R.layout.relay_deck_entry_row);
			}
			TUButton b = (TUButton)convertView.findViewById(R.id.delete);
			// The listener is set again on every bind because views are recycled.
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delete(v);
				}
			});
			RelayTeamSection s = teams.get(teamIdx(position));
			if (isHeader) {
				b.setValue(s.getTeamName());
				TUButton helpButton = (TUButton)convertView.findViewById(R.id.help);
				// The help button shows, and the team time turns blue, when the team's entry time
				// is not calculated.
				helpButton.setVisibility(s.isCalculatedEntryTime() ? View.GONE : View.VISIBLE);
				TextView tv = (TextView)convertView.findViewById(R.id.teamName);
				tv.setText(String.format(getString(R.string.relayTeamName), s.getTeamName()));
				TimeLabel tml = (TimeLabel)convertView.findViewById(R.id.time);
				tml.setDisplayData(s.getEntryTime());
				tml.setTextColor( s.isCalculatedEntryTime() ? Color.BLACK : Color.BLUE);
			}
			else {
				Member m = (Member)getItem(position);
				TimeLabel tml = (TimeLabel)convertView.findViewById(R.id.time);
				tml.setTextColor(s.isCalculatedEntryTime() ? Color.BLACK : Color.LTGRAY);
				if (m==null) {
					TextView tv = (TextView)convertView.findViewById(R.id.name);
					tv.setText(getString(R.string.no_swimmer));
					tml.setDisplayData(0);
					b.setVisibility(View.INVISIBLE);
				}
				else {
					b.setVisibility(View.VISIBLE);
					// The row's position is stored so delete can find the member.
					b.setValue(Integer.toString(position));
					TextView tv = (TextView)convertView.findViewById(R.id.name);
					tv.setText(m.firstName.get()+" "+m.lastName.get());
					// Put the time for this event here.
					tml.setDisplayData(m.getCachedTime());
				}
			}
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return isHeader(position)
					? teams.get(teamIdx(position))
					: teams.get(teamIdx(position)).get(memberIdx(position));
		}
		
		@Override
		public int getCount() {
			int rowCount = 0;
			for (RelayTeamSection s : teams) {
				rowCount += s.size();
			}
			// One header row per team plus one row per leg.
			return teams.size()+rowCount;
		}
	}
	
	@Override
	public void drop(int from, int to) {
		int srcTeam = teamIdx(from);
		int srcIdx = memberIdx(from);
		int destTeam = teamIdx(to);
		int destIdx = memberIdx(to);
		RelayTeamSection src = teams.get(srcTeam);
		RelayTeamSection dest = teams.get(destTeam);
		try {
			if (src==dest) {
				src.move(srcIdx, destIdx);
			}
			else {
				if (!dest.moveMemberFromTeam(src, srcIdx, destIdx)) {
					showError(getString(R.string.relay_team_full));
				}
			}
		}
		finally {
			updateEntryTimes();
			adapter.notifyDataSetChanged();
		}
	}
	
	private TLongArrayList getMemberIDsInThisRelay() {
		TLongArrayList rv = new TLongArrayList();
		for(RelayTeamSection s : teams) {
			// IDs of members on every team, passed to the pickers.
			rv.addAll(s.getMemberIDs());
		}
		return rv;
	}
	
	@Override
	public int getBackButtonTitleResource() {
		return R.string.cancel;
	}
	
	@Override
	public int getNavButtonTitleResource() {
		return R.string.save;
	}
	
	@Override
	public int getHelpHTMLResource() {
		return R.string.relay_entry_time_mismatch;
	}
}
