/*
 * Lists Touchpad meets that have not yet ended. It loads them in a Task under a progress display,
 * and taskComplete then binds them to the list. Rows alternate colours and show an in-progress
 * label when a checkin is running for that meet. Tapping a meet opens the checkin picker for its
 * running checkin, or shows a message if there is none. A private helper creates and saves a
 * one-hour checkin and opens the picker for it.
 */
package com.elrafen.ondeck.activities.checkin;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.TouchpadCheckin;
import com.elrafen.ondeck.db.entities.TouchpadMeet;
import com.elrafen.ondeck.util.TimestampUtil;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.adapter.ManagedAdapterHighlighter;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetAdapter;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;
import com.elrafen.util.DateUtil;

import java.util.Date;

public class CheckinMeetListActivity extends NestedActivity{
	public ManagedResultSetAdapter<ObjectArrayResultRow> adapter;
	private final POM pom;
	public ListView list;
	public CheckinMeetListActivity(POM pom,OnDeckTabActivity activity, ViewGroup root) {
		super(activity, R.layout.checkin_meet_list, root);
		this.pom = pom;
		
	}

	@Override
	public void onActivityCameToTop() {
		// run builds the adapter and highlighter, and taskComplete sets it on the list, so the
		// list is not touched until loading has finished.
		showProgress("Loading Touchpad meets...", new Task() {
			@Override
			public void run() {
				Date now = new Date();
				ObjectManagedJoin join = new ObjectManagedJoin();
				join.setColumns(DB.touchpad_meet.id, DB.touchpad_meet.name, DB.touchpad_meet.startDate);
				// Going back one day means a meet whose end date was yesterday or later still
				// shows.
				join.setCondition(DB.touchpad_meet.endDate.geCriteria(new Date(now.getTime() - DateUtil.ONEDAY_Miliseconds)));
				// Earliest start date first.
				join.setOrder(DB.touchpad_meet.startDate.orderAsc());
				ManagedResultSet<ObjectArrayResultRow> results = pom.getManagedResult(join);
				adapter = new ManagedResultSetAdapter<ObjectArrayResultRow>(getActivity(), pom, R.layout.checkin_entry_selection_row, DB.touchpad_meet.id, results);
				// Looked up once so that each highlightRow call reads the meet id by index.
				final int mIdIdx = results.getColumnIndex(DB.touchpad_meet.id);
				adapter.setHighlighter(new ManagedAdapterHighlighter() {
					@Override
					public void highlightRow(int position, ManagedResultRow row,ViewGroup rowView) {
						// Even positions are white and odd ones light blue, e.g. position 0 is
						// white and position 1 is blue.
						rowView.setBackgroundColor(position % 2 ==0 ? Color.WHITE: 0xFFACD7E6);
						long mid = (Long) row.getObject(mIdIdx);
						TouchpadMeet m = new TouchpadMeet();
						TUTextView prog = (TUTextView)rowView.findViewById(R.id.progress);
						// Every row drawn looks up its meet and checks for a running checkin, so
						// the label reflects the database at draw time.
						if (pom.findAny(m, TouchpadMeet.ID, mid) && m.isCheckinInProgress(pom)) {
							prog.setText(getString(R.string.in_progress));
						} else {
							prog.setText("");
						}
					}});
			}
			
			@Override
			public void taskComplete() {
				list.setAdapter(adapter);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
						POM pom = CheckinMeetListActivity.this.pom;
						TouchpadMeet m = new TouchpadMeet();
						// The adapter is keyed on touchpad_meet.id, so the row id is the meet id;
						// it is cast to int for the lookup.
						if (pom.findAny(m, TouchpadMeet.ID, (int)id)) {
							TouchpadCheckin checkin = m.checkinInProgress(CheckinMeetListActivity.this.pom);
							if (checkin != null) {
								CheckinPickerActivity picker = new CheckinPickerActivity(CheckinMeetListActivity.this.pom, getActivity(), getRootViewGroup(), checkin);
								startNestedActivity(picker);
							} else {
								showMessage(getString(R.string.no_checkins_in_progress));
							}
						}
					}});
			}
		});
	}

	@Override
	public void populateView(View myView) {
		list = (ListView)myView.findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.empty));
	}

	@Override
	public int getHelpHTMLResource() {
		return R.string.checkin_meet_list_help;
	}
	private void forceStartCheckinForTesting(TouchpadMeet m) {
		showMessage("Force starting checkins for test mode!"); i("Force starting checkins for test mode!");
		TouchpadCheckin c = new TouchpadCheckin(pom, true);
		c.meet.set(m);
		// The forced checkin is for day 1, session 1, with a deadline sixty minutes away, and it
		// is saved before the picker opens.
		c.deadline.set(TimestampUtil.minutesFromNow(60));
		c.started.set(new Date());
		c.day.set(1);
		c.session.set(1);
		pom.save(c);
		
		CheckinPickerActivity picker = new CheckinPickerActivity(pom, getActivity(), getRootViewGroup(), c);
		startNestedActivity(picker);
	}
}
