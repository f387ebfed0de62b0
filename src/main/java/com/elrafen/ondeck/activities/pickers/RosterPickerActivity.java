/*
 * Lists visible, non-deleted rosters grouped under non-deleted location names, with a count of
 * active members for each roster and location pair. The query is rebuilt each time the activity
 * comes to top. Tapping a roster row loads the Roster and Location by ID and returns them together
 * as a two-element array indexed by ROSTER_IDX and LOCATION_IDX.
 */
package com.elrafen.ondeck.activities.pickers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.ondeck.activities.NestedActivityWithResults;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.AccountStatusMobile;
import com.elrafen.ondeck.db.entities.Location;
import com.elrafen.ondeck.db.entities.NamedRemoteObject;
import com.elrafen.ondeck.db.entities.Roster;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetTreeAdapter;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetTreeToListAdapter;
import com.elrafen.ondeck.widget.adapter.highlighter.AlternatingBGColorHighlighter;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

public class RosterPickerActivity extends NestedActivityWithResults<NamedRemoteObject<?>[]> implements AdapterView.OnItemClickListener {

	public static final int ROSTER_IDX=0;
	public static final int LOCATION_IDX=1;
	
	protected final POM pom;
	private ListView list;
	private ListAdapter realAdapter;
	/**
	 * Reused for every pick; pickedRosterLocation overwrites both slots before returning it.
	 */
	private NamedRemoteObject<?> [] selection=new NamedRemoteObject[2];

	public RosterPickerActivity(POM pom,OnDeckTabActivity activity, ViewGroup screenRoot) {
		super(activity, R.layout.take_attendance, screenRoot);
		this.pom=pom;
	}

	@Override
	public void populateView(View myView) {
		list=(ListView)findViewById(R.id.take_attendance_roster_list);
		list.setOnItemClickListener(this);
		list.setFastScrollEnabled(true);
		list.setEmptyView(findViewById(R.id.take_attendance_empty));		
	}

	@Override
	public void onActivityCameToTop() {
		ManagedResultSet<ObjectArrayResultRow> result=getResults(pom);
		// DB.roster.id is the ID column, so list item IDs are roster IDs; rows are grouped under
		// location name headers.
		realAdapter=new ManagedResultSetTreeToListAdapter(new ManagedResultSetTreeAdapter<ObjectArrayResultRow>(getActivity(), pom, R.layout.take_attendance_head, R.layout.take_attendance_roster_row, DB.location.name, DB.roster.id, result));
		((ManagedResultSetTreeToListAdapter)realAdapter).setHighlighter(new AlternatingBGColorHighlighter());
		list.setAdapter(realAdapter);
	}

	/**
	 * Get the correctly ordered results. 
	 * @param pom the POM to use to acquire the results
	 * @return a Managed Result set representing the data.
	 */
	public static ManagedResultSet<ObjectArrayResultRow> getResults(POM pom){
		ObjectManagedJoin join=new ObjectManagedJoin();
		// Counts member IDs per roster and location row, restricted by the conditions below to
		// active members.
		join.setColumns(DB.roster.id,DB.roster.name,DB.location.id,DB.location.name,DB.member.id.count());
		join.setJoinColumns(DB.member.roster.reverseInnerJoin(),DB.member.location);
		join.setCondition(DB.member.status.equalCriteria(AccountStatusMobile.ACTIVE),DB.roster.deleted.equalCriteria(false),DB.roster.visible.equalCriteria(true),DB.location.deleted.equalCriteria(false));
		// Ordering by location name first keeps each location's rosters together under its header,
		// sorted by roster name.
		join.setOrder(DB.location.name.orderAsc(),DB.roster.name.orderAsc());
		return pom.getManagedResult(join);
	}

	protected void pickedRosterLocation(int rosterID,int locationID){
		// Each slot is assigned a new object, which findAny then fills by ID, before the array is
		// returned.
		pom.findAny(selection[LOCATION_IDX]=new Location(), Location.ID, locationID);
		pom.findAny(selection[ROSTER_IDX]=new Roster(), Roster.ID, rosterID);
		finishWithResult(selection);
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View v, int position,long id) {
		Object obj=list.getAdapter().getItem(position);
		// Only result rows are handled; a click on any other kind of list item is ignored.
		if (obj instanceof ObjectArrayResultRow){
			ObjectArrayResultRow row=(ObjectArrayResultRow)obj;
			int locationIdx=row.getColumnIndex(DB.location.id);
			int locationId=((Number)row.getObject(locationIdx)).intValue();
			// id is the roster ID from the adapter's ID column, and the location ID comes from the
			// row; both are narrowed to int.
			pickedRosterLocation((int)id,locationId);
		}
	}
}
