/*
 * Shows and edits the entries of one individual event at a meet. When the screen comes to the top
 * it checks the event, loads the entries through a join inside a progress task, and binds them to
 * the list once the task completes. Each row's delete button carries its row position. Adding goes
 * through a member picker whose result comes back to onActivityResultSourced, which saves new
 * entries or revives deleted ones. The edited flag, set by those saves, decides whether the extra
 * nav button starts a sync.
 */
package com.elrafen.ondeck.activities.meetentry;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elrafen.db.EventEntryUtil;
import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.activities.server.SyncTask;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Event;
import com.elrafen.ondeck.db.entities.EventEntry;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.util.AndroidStringUtils;
import com.elrafen.ondeck.widget.TUButton;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.adapter.ManagedAdapterHighlighter;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetAdapter;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Acts as the result sink for the member picker, receiving the picked members as a circular
 * iterator.
 */
public class IndividualDeckEntryActivity extends NestedActivity implements ActivityResultSink<CircularIterator<Member>>{

	private TUTextView lblTitle;
	private TUTextView lblSubTitle;
	private Event event;
	private ListView entryList;
	private ManagedResultSetAdapter<ObjectArrayResultRow> adapter;
	private final POM pom;
	/**
	 * Stays true if the preference can't be read, and is handed to the member picker unchanged.
	 */
	private boolean allowLeadLegs = true;
	/**
	 * Set only when an entry is added or undeleted in onActivityResultSourced; a delete leaves it
	 * as it was.
	 */
	private boolean edited;
	
	public IndividualDeckEntryActivity(final POM pom, 
			OnDeckTabActivity activity,
			ViewGroup contents,
			Event event) {
		super(activity, R.layout.meet_deck_entry, contents);
		this.event = event;
		this.pom = pom;
		edited = false;
	}
	
	@Override
	public void populateView(View v) {
		entryList = (ListView) v.findViewById(R.id.list);
		lblTitle = (TUTextView) v.findViewById(R.id.title);
		lblSubTitle = (TUTextView) v.findViewById(R.id.subtitle);
	}

	@Override
	public void onActivityCameToTop() {
		// A null event or a relay event closes the screen before any label is set or query run.
		if(event == null) {
			e("No event sent to deck entry!");
			finish();
		} else if(event.isRelay.get()) {
			e("Attempt to use individual deck entry for a relay!");
			finish();
		} else {
			// A failing preference read is logged, and the previous allowLeadLegs value is kept.
			try {
				allowLeadLegs = MainMenu.getActivePreference().deckEntryAllowLeadLegs.get();
			} catch(Exception e) {
				e("Prefs invalid", e);
			}
			lblTitle.setText(event.getMeet(pom).getName());
			lblSubTitle.setText(AndroidStringUtils.makeEventTitle(getI18N(), event));
			showProgress(getString(R.string.loading), new Task() {
				@Override
				public void run() {
					ObjectManagedJoin join = new ObjectManagedJoin();
					join.setColumns(DB.account.id, DB.member.firstName, DB.member.lastName, DB.event_entry.id, 
							DB.event_entry.entryTime, DB.event_entry.heat, DB.event_entry.lane);
					// The swimmer is left-joined from the entry, then the member is linked to its
					// account, so the account id column is the swimmer's account.
					join.setJoinColumns(DB.event_entry.indSwimmer.leftJoin(), DB.member.account);
					// A parent sees only entries of their own account's swimmers in this event;
					// other users see every live entry of this event.
					if(Dependencies.isParent.make()) {
						int currentUserID = MainMenu.getActiveUser().userID.get();
						join.setCondition(DB.account.id.equalCriteria(currentUserID), 
								DB.event_entry.event.equalCriteria(event.id.get()), 
								DB.event_entry.isDeletedCriteria(false));
					} else {
						join.setCondition(DB.event_entry.event.equalCriteria(event.id.get()), 
								DB.event_entry.isDeletedCriteria(false));
					}
					ManagedResultSet<ObjectArrayResultRow> results = pom.getManagedResult(join);
					// The comparator reads indexes 0 to 4 in the order of the five columns listed
					// after it. Heat, lane and entry time are cast to Integer, and the name key is
					// index 4 followed by index 3, so first name then last name.
					results.sort(new Comparator<Object[]>() {
						@Override
						public int compare(Object[] lhs, Object[] rhs) {
							return EventEntryUtil.compare(
									(Integer)lhs[0], (Integer)lhs[1], (Integer)lhs[2], lhs[4].toString() + lhs[3].toString(), 
									(Integer)rhs[0], (Integer)rhs[1], (Integer)rhs[2], rhs[4].toString() + rhs[3].toString());
						}
					}, DB.event_entry.heat, DB.event_entry.lane, DB.event_entry.entryTime, DB.member.lastName, DB.member.firstName);
					// Rows are keyed by event_entry.id, which delete later reads back through
					// getItemId.
					adapter = new ManagedResultSetAdapter<>(getActivity(), pom, R.layout.meet_deck_entry_row, DB.event_entry.id, results);
					adapter.setHighlighter(new ManagedAdapterHighlighter() {
						@Override
						public void highlightRow(int position, ManagedResultRow row, ViewGroup rowView) {
							TUButton button = (TUButton) rowView.findViewById(R.id.delete);
							// The row position is stored as text on the button so delete can find
							// which row was pressed.
							button.setValue(Integer.toString(position));
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									delete(v);
								}
							});
						}
					});
				}
				
				@Override
				public void taskComplete() {
					// Binding waits for taskComplete, after run has built the adapter.
					entryList.setAdapter(adapter);
				}
			});
		}
	}
	
	public void delete(View v) {
		// Turns the position stored by the highlighter back into an int and maps it to the entry
		// id.
		final int row = ((TUButton)v).getValueAsInt();
		final long entryID = adapter.getItemId(row);
		askYesNo(getString(R.string.confirm_delete), new OnDeckTabActivity.DialogListener<Boolean>() {
			@Override
			public void onDataSelected(Boolean data) {
				if(data.booleanValue()) {
					EventEntry e = new EventEntry(null, false);
					pom.findAny(e, EventEntry.ID, entryID);
					// An entry with a negative dbid is removed outright; any other is only marked
					// through scheduleDelete.
					if(e.dbid.get() < 0)
						pom.delete(e);
					else
						e.scheduleDelete(pom);
					// Reloading rebuilds the adapter and rebinds the list, so the removed row
					// disappears.
					onActivityCameToTop();
				}
			}
			
			@Override
			public void onDataCancelled() {
				
			}
		});
	}
	
	
	public void addEntry(View v) {
		BestTimeMemberPickerActivity picker = new BestTimeMemberPickerActivity(pom, 
				getActivity(), 
				getRootViewGroup(), 
				event, 
				0, 
				null,
				allowLeadLegs,
				false, 
				false);
		// With this screen as sink, the picker's result arrives at onActivityResultSourced.
		picker.setActivitySink(this);
		startNestedActivity(picker);
	}

	/**
	 * Walks the circular picker result once, starting and ending at the current member. A member
	 * with a live entry in this event is skipped, and members after it are still added.
	 */
	@Override
	public void onActivityResultSourced(CircularIterator<Member> result) {
		// The loop ends when next returns the same object that first refers to, compared by
		// reference, so the iterator must cycle back to that Member instance.
		Member first = result.current();
		Member m = result.current();
		do {
			boolean doAdd = true;
			ArrayList<EventEntry> entries = event.entries.get(pom);
			for(EventEntry e : entries) {
				// A member is matched to an entry by comparing the entry's indSwimmer with the
				// member's dbid.
				if(e.indSwimmer.get() == m.dbid.get()) {
					if(!e.isDeleted()) {
						d("Duplicate entry skipped");
						doAdd = false;
						break;
					}
					// A deleted entry for this member is revived and saved, instead of a second
					// entry being created.
					e.undelete();
					pom.save(e);
					doAdd = false;
					edited = true;
					adapter.notifyDataSetChanged();
					break;
				} 
			}
			if(doAdd) {
				// A new entry takes the member's cached time as its entry time and the event's
				// course.
				EventEntry entry = new EventEntry(pom, true);
				entry.entryTime.set(m.getCachedTime());
				entry.entryCourse.set(event.getCourse());
				entry.indSwimmer.set(m);
				entry.event.set(event);
				entry.isRelay.set(false);
				pom.save(entry);
				edited = true;
			}
			m = result.next();
		} while(m != first);
	}

	@Override
	public void onActivityResultCancelled() {
		
	}

	public int getBackButtonResource() {
		return R.string.cancel;
	}

	@Override
	public void onBackPressed(boolean isHardwareButton) {

	}

	@Override
	public void onExtraNavPressed() {
		// Sync runs only if an add or undelete happened on this screen.
		if(edited)
			SyncTask.triggerSync(pom, getActivity(), false);
	}

	@Override
	public int getBackButtonTitleResource() {
		return R.string.done;
	}

}
