/*
 * Lists the swimmers entered in a meet's non-relay events for one check-in's day and session,
 * grouped by the first letter of the last name and searchable by name. onActivityCameToTop builds
 * the tree adapter from makeJoin's result set, wires the row-click and search listeners, and
 * starts a ten-second timer that refreshes the remaining check-in time. Tapping a swimmer stores
 * that swimmer's already-present entries in priorCheckinSet and opens a multi-picker of their meet
 * entries. When the picker returns, onActivityResultSourced passes the stored set to
 * TouchpadCheckinUtil.removeEntriesPresent and then saves one present record per picked entry.
 */
package com.elrafen.ondeck.activities.checkin;

import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.elrafen.db.POM;
import com.elrafen.db.SwimmerIdentityUtil;
import com.elrafen.db.TouchpadCheckinUtil;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.multipicker.MultiPickerActivity;
import com.elrafen.ondeck.activities.server.SyncTask;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.SwimmerIdentity;
import com.elrafen.ondeck.db.entities.TouchpadCheckin;
import com.elrafen.ondeck.db.entities.TouchpadCheckinPresent;
import com.elrafen.ondeck.db.entities.TouchpadEntry;
import com.elrafen.ondeck.db.entities.TouchpadEvent;
import com.elrafen.ondeck.db.entities.TouchpadMeet;
import com.elrafen.ondeck.util.TimestampUtil;
import com.elrafen.ondeck.widget.CheckBox;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.adapter.ManagedAdapterHighlighter;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetTreeAdapter;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetTreeToListAdapter;
import com.elrafen.ondeck.widget.adapter.filter.TwoColumnWordFilter;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A nested screen that also acts as the result sink for the entry picker it opens, receiving the
 * chosen TouchpadEntry list.
 */
public class CheckinPickerActivity extends NestedActivity implements ActivityResultSink<List<TouchpadEntry>>
{
	public ListView list;
	
	private ManagedResultSetTreeToListAdapter adapter;
	
	public ManagedResultSetTreeAdapter<ObjectArrayResultRow> realAdapter;
	
	public TouchpadCheckin checkin;
	
	public TouchpadMeet meet;
	
	private TUTextView meetName, timeLeft;
	
	private EditText searchField;
	
	/**
	 * Static and shared by every instance: makeAdapter replaces it on each call, and the search
	 * key listener reads it, so the most recently built adapter's filter gets the pattern.
	 */
	public static TwoColumnWordFilter filter;
	
	/**
	 * Assigned by the row click listener just before the picker opens; onActivityResultSourced
	 * reads it, so a row click must come before a picker result.
	 */
	public ArrayList<TouchpadCheckinPresent> priorCheckinSet;
	
	private POM pom;
	
	public CheckinPickerActivity(POM pom, OnDeckTabActivity activity, ViewGroup root, TouchpadCheckin checkin)
	{
		super(activity, R.layout.checkin_selection, root);
		
		this.pom = pom;
		
		this.checkin = checkin;
		
		// The meet is resolved once here through pom, and this cached object is used for the
		// title, the time checks and the adapter.
		this.meet = checkin.meet.get(pom);
	}
	
	@Override
	public void populateView(View myView)
	{
		// These lookups must run before onActivityCameToTop, which writes to all four views.
		this.meetName = (TUTextView)this.findViewById(R.id.meet_name);
		this.timeLeft = (TUTextView)this.findViewById(R.id.time_left);
		this.list = (ListView)this.findViewById(R.id.list);
		this.searchField = (EditText)this.findViewById(R.id.search);
	}
	
	@Override
	public void onActivityCameToTop()
	{
		// Without network access the screen still loads; the user only sees a warning.
		if (!MainMenu.hasNetworkConnectivity())
		{
			this.showMessage(getResources().getString(R.string.checkin_warn));
		}
		
		meetName.setText(meet.name.get());
		
		// Starts the refresh loop; updateTimeLeftRunnable keeps reposting itself only while
		// shouldUpdate holds.
		timeLeft.postDelayed(updateTimeLeftRunnable, 10000);
		
		// The adapter is rebuilt every time the screen returns to the top, so the query and the
		// check marks reflect presence records saved while the picker was open.
		realAdapter = makeAdapter(pom,getActivity(), meet, checkin, getResources());
		adapter = new ManagedResultSetTreeToListAdapter(realAdapter);
				
		list.setAdapter(adapter);
		list.setEmptyView(getView().findViewById(R.id.empty));
		list.setOnItemClickListener(makeClickListener());
		searchField.setOnKeyListener(makeKeyListener());
		
		// Fills the field at once instead of waiting for the first ten-second tick.
		updateTimeLeftField();
	}
	
	/**
	 * Rows are grouped into sections by the capitalised first letter of the last name and keyed by
	 * swimmer id. The name filter starts with an empty pattern. All of the meet's event ids are
	 * copied into possibleEvents for the highlighter, for example events with ids 11 and 12 give
	 * {11, 12}, and a meet with no events gives an empty array.
	 */
	public static ManagedResultSetTreeAdapter<ObjectArrayResultRow> makeAdapter(POM pom,OnDeckTabActivity activity, TouchpadMeet meet, TouchpadCheckin checkin, Resources r)
	{
		StringProperty<?> lname = DB.swimmer_identity.lastName.firstLetterUpperCase();
		
		ObjectManagedJoin join = makeJoin(meet, checkin, lname);
		
		ManagedResultSet<ObjectArrayResultRow> results = pom.getManagedResult(join);
		
		ManagedResultSetTreeAdapter<ObjectArrayResultRow> treeAdapter = new ManagedResultSetTreeAdapter<ObjectArrayResultRow>(activity, pom, R.layout.checkin_list_section, R.layout.checkin_picker_row, lname, DB.swimmer_identity.id, results);
		
		filter = new TwoColumnWordFilter(results, results.getColumnIndex(DB.swimmer_identity.firstName), results.getColumnIndex(DB.swimmer_identity.lastName), "");
		
		treeAdapter.setFilter(filter);
		
		int idIdx = results.getColumnIndex(DB.swimmer_identity.id);		
		
		// A blank entity that the highlighter uses only as a query template for pom.getAll.
		TouchpadEntry entry = new TouchpadEntry();
		
		ArrayList<TouchpadEvent> events = meet.events.get(pom);
		
		long[] possibleEvents = new long[events.size()];
		
		if (events.size() > 0)
		{
			for (int i = 0; i < events.size(); i++)
			{
				possibleEvents[i] = events.get(i).id.get();
			}
		}
		
		treeAdapter.setHighlighter(new CheckinPickerAdapterHighlighter(pom, idIdx, entry, possibleEvents));		
		
		return treeAdapter;
	}
	
	/**
	 * Left-joins events to their entries and then to swimmers, keeping only non-relay events in
	 * this meet on the check-in's day and session. Distinct rows combined with the fixed relay and
	 * meet values leave one row per swimmer even when the swimmer has several matching entries.
	 */
	public static ObjectManagedJoin makeJoin(TouchpadMeet meet, TouchpadCheckin checkin, StringProperty<?> lname)
	{
		ObjectManagedJoin join = new ObjectManagedJoin();
		
		long[] exclusionIDs = checkin.exclusions.get();
		
		// Replaces an empty exclusion list so the exclusion criterion always receives at least one
		// id.
		if (exclusionIDs.length < 1)
		{
			exclusionIDs = new long[]{0};
		}
		
		join.setColumns(
				DB.swimmer_identity.firstName,
				DB.swimmer_identity.lastName,
				DB.swimmer_identity.id,
				lname,
				DB.touchpad_event.relay,
				DB.touchpad_event.meet);
		
		join.setDistinct(true);
		join.setJoinColumns(
				DB.touchpad_entry.event.reverseLeftJoin(),
				DB.touchpad_entry.swimmer);
		
		join.setCondition(
				DB.swimmer_identity.id.excludedSubsetCriteria(exclusionIDs),
				DB.touchpad_event.relay.equalCriteria(false),
				DB.touchpad_event.day.equalCriteria(checkin.day.get()), 
				DB.touchpad_event.session.equalCriteria(checkin.session.get()),
				DB.touchpad_event.meet.equalCriteria(meet.id.get()));
		
		// Sorting by last name and then first name keeps each letter section contiguous and
		// alphabetical.
		join.setOrder(DB.swimmer_identity.lastName.orderAsc(), DB.swimmer_identity.firstName.orderAsc());

		return join;
	}
	
	/**
	 * Shows the not-started text unless the meet reports an active check-in, in which case
	 * checkin.minutesRemaining() is formatted into the countdown string.
	 */
	public void updateTimeLeftField()
	{
		String remainingTime = getResources().getString(R.string.not_started);
		
		if (meet.isCheckinInProgress(pom))
		{
			remainingTime = String.format(getString(R.string.checkins_end_in_xx_minutes), checkin.minutesRemaining());
		}
		
		timeLeft.setText(remainingTime);
	}
	
	/**
	 * Refreshes the remaining time and reschedules itself while the activity is on top and time remains.
	 */
	private Runnable updateTimeLeftRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			CheckinPickerActivity.this.updateTimeLeftField();
			
			// Ends the loop once the screen is no longer on top or no minutes remain, so no
			// further posts are queued.
			if (shouldUpdate())
			{
				//this is a UI run thread so this is ok
				timeLeft.postDelayed(this, 10000);
			}
		}
	};
	
	/**
	 * Prior presence records are removed first so that entries the user unchecked in the picker
	 * lose their presence. Each picked entry then gets a record linked to this check-in and saved
	 * through pom.
	 */
	@Override
	public void onActivityResultSourced(List<TouchpadEntry> result)
	{
		if (priorCheckinSet.size() > 0)
		{
			TouchpadCheckinUtil.removeEntriesPresent(pom, priorCheckinSet);
		}
		
		for (TouchpadEntry entry : result)
		{
			TouchpadCheckinPresent entryPresent = new TouchpadCheckinPresent(pom, true);
			
			// findAny is given the entry's dbid to look up a matching present record into
			// entryPresent before its fields are set and saved.
			pom.findAny(entryPresent, TouchpadCheckinPresent.ENTRY_DBID, entry.dbid.get());
			
			entryPresent.checkin.set(checkin);
			entryPresent.entryDBID.set(entry.dbid.get());
			
			pom.save(entryPresent);
		}
		
		// Redraws the rows so the highlighter re-reads the presence records and updates the check
		// boxes.
		realAdapter.notifyDataSetChanged();
		
		//sync if within last 5 minutes.
		if (checkin.deadline.before(TimestampUtil.minutesFromNow(5)))
		{
			// Example: a deadline 3 minutes away is before now plus 5, so a sync starts; a
			// deadline 20 minutes away is not, so none does. A deadline already past also triggers
			// a sync.
			SyncTask.triggerSync(pom, getActivity(), false);
		}
	}
	
	@Override
	public void onActivityResultCancelled()
	{
		//nothing happens
	}
	
	/**
	 * Check to see if this activity should continue updating to check on the checkin status.
	 */
	public boolean shouldUpdate()
	{
		//if we aren't on top or the checkin is expired...stop!
		boolean stillOnTop = (MainMenu.getTopActivity() == this);
		
		boolean hasTimeLeft = (checkin.minutesRemaining() > 0);
		
		return (stillOnTop && hasTimeLeft);
	}
	
	/**
	 * The clicked row's id is cast to int and looked up as a swimmer id; nothing happens if no
	 * swimmer matches. The picker lists every entry the swimmer has in this meet.
	 */
	private AdapterView.OnItemClickListener makeClickListener()
	{
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id)
			{
				SwimmerIdentity s = new SwimmerIdentity();
				
				if (pom.findAny(s, SwimmerIdentity.ID, (int)id))
				{
					ArrayList<TouchpadEntry> entriesBeingPicked = SwimmerIdentityUtil.entriesForMeet(pom, s, meet);
					
					//isolate the prior entries that are checked in.
					priorCheckinSet = TouchpadCheckinUtil.setCurrentSelection(pom, entriesBeingPicked, checkin);
					
					MultiPickerActivity<TouchpadEntry> picker = new MultiPickerActivity<TouchpadEntry>(
							getActivity(), 
							getRootViewGroup(),
							getString(R.string.confirm_entries),
							entriesBeingPicked,
							null,
							pom);
					
					picker.setActivitySink(CheckinPickerActivity.this);
					
					startNestedActivity(picker);
				}
			}
		};
		
		return listener;
	}
	
	/**
	 * Only an Enter key-down applies the search: it hides the keyboard, sets the trimmed text as
	 * the filter pattern, and refreshes the list. Every other key returns false, so the EditText
	 * still handles normal typing.
	 */
	private View.OnKeyListener makeKeyListener()
	{
		View.OnKeyListener listener = new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean handled = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						hideKeyboard();
						
						CheckinPickerActivity.filter.updatePattern(searchField.getText().toString().trim());
						
						adapter.notifyDataSetChanged();
						
						list.setAdapter(adapter);
						
						handled = true;
					}
				}
				
				return handled;
			}
		};
		
		return listener;
	}
	
	/**
	 * Inner-joins event, entry, swimmer, meet-team swimmer and check-in, then left-joins present
	 * records so swimmers who have none still appear. The count column gives each row's number of
	 * present records for this check-in.
	 */
	public static ManagedResultSet<ObjectArrayResultRow> getSwimmersOfInterest(POM pom, TouchpadCheckin checkin)
	{
		ObjectManagedJoin join = new ObjectManagedJoin();
		
		join.setColumns(
				DB.swimmer_identity.id,
				DB.swimmer_identity.firstName,
				DB.swimmer_identity.lastName,
				DB.swimmer_identity.lastName.firstLetterUpperCase(),
				DB.touchpad_checkin_present.dbid.count());
					
		join.setJoinColumns(
				DB.touchpad_entry.event.reverseInnerJoin(),
				DB.touchpad_entry.swimmer,
				DB.touchpad_meet_team_swimmer.swimmer.reverseInnerJoin(),
				DB.touchpad_meet_team_swimmer.meet,
				DB.touchpad_checkin.meet.reverseInnerJoin(),
				//we want any swimmers that are already present at the check-in
				DB.touchpad_checkin_present.checkin.reverseLeftJoin());
		
		join.setCondition(
				DB.touchpad_event.relay.equalCriteria(false),
				DB.touchpad_event.day.equalCriteria(checkin.day.get()), 
				DB.touchpad_event.session.equalCriteria(checkin.session.get()), 
				DB.swimmer_identity.id.excludedSubsetCriteria(checkin.exclusions.get()),
				DB.touchpad_meet_team_swimmer.meet.equalCriteria(checkin.meet.get()),
				DB.touchpad_checkin.id.equalCriteria(checkin.id.get())
		);
		
		join.setDistinct(true);
		
		return pom.getManagedResult(join);		
	}
	
	/**
	 * Checks the swimmers that already have a check-in present for one of the meet's events.
	 */
	private static class CheckinPickerAdapterHighlighter implements ManagedAdapterHighlighter
	{
		/**
		 * The meet's event ids; only entries in these events can make a row's box checked. They
		 * cover all of the meet's events, not just the check-in's day and session.
		 */
		private long[] possibleEvents;
		
		private TouchpadEntry entry;
		
		private int idIdx;
		
		private POM pom;
		
		public CheckinPickerAdapterHighlighter(POM pom, int idIdx, TouchpadEntry entry, long[] possibleEvents)
		{
			this.pom = pom;
			
			this.idIdx = idIdx;
			
			this.entry = entry;
			
			this.possibleEvents = possibleEvents;
		}

		@Override
		public void highlightRow(int position, ManagedResultRow row, ViewGroup rowView)
		{
			SwimmerIdentity swimmer = new SwimmerIdentity();
			
			long id = (Long)row.getObject(idIdx);
			
			// If no swimmer matches the id, the row's checkbox is left as it was.
			if (pom.findAny(swimmer, SwimmerIdentity.ID, id))
			{
				ArrayList<TouchpadEntry> possibleEntries = pom.getAll(entry, new MatchCriteria[]{entry.swimmer.equalCriteria(swimmer.id.get()), entry.event.subsetCriteria(possibleEvents)}, null);
				
				CheckBox check = (CheckBox)rowView.findViewById(R.id.check);
				
				check.setChecked(false);
				
				boolean hasCheckinPresent = false;
				
				for (TouchpadEntry e : possibleEntries)
				{
					hasCheckinPresent = pom.findAny(new TouchpadCheckinPresent(null, false), TouchpadCheckinPresent.ENTRY_DBID, e.dbid.get());
					
					if (hasCheckinPresent)
					{
						//someone has checked this swimmer in
						break;
					}
				}
					
				check.setChecked(hasCheckinPresent);
			}
		}
	}
}
