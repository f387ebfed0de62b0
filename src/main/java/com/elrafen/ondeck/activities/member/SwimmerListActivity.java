/*
 * Shows a picker list of members in which a chosen member opens a nested detail screen, and each
 * row's name text is replaced by preferred name plus last name when a preferred name is set. The
 * list, its adapter and the row layout come from MultiPickerActivity; this subclass only overrides
 * the pick and row hooks.
 */
package com.elrafen.ondeck.activities.member;

import android.view.View;
import android.view.ViewGroup;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.ondeck.activities.pickers.MemberPickerActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetTreeAdapter;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

public class SwimmerListActivity extends MemberPickerActivity {

	public SwimmerListActivity(POM pm, OnDeckTabActivity activity,
			ViewGroup fragmentView) {
		super(pm, activity, fragmentView);
	}
	/**
	 * Hands the iterator, not a single member, to the detail screen, then pushes that screen as a
	 * nested activity over this list.
	 */
	public void memberPicked(CircularIterator<Member> memberIterator) {
		
		SwimmerDetailActivity nest = new SwimmerDetailActivity(pom, getActivity(), getRootViewGroup(), memberIterator);
		startNestedActivity(nest);
	}
	/**
	 * Reads the member's row from the current adapter at the given group and child position. When
	 * the preferred-name column is non-empty, the name view shows "<preferred> <last>"; an empty
	 * preferred name leaves the row's text unchanged.
	 */
	protected void touchUpRow(int groupPosition, int childPosition, View row,
			boolean isAllMode) {
		ManagedResultSetTreeAdapter<ObjectArrayResultRow> adapter = getCurrentAdapter();
		ObjectArrayResultRow mem = (ObjectArrayResultRow) adapter.getChild(groupPosition, childPosition);	
		int idx = mem.getColumnIndex(DB.member.preferredName);
		// equalsIgnoreCase against "" is true only for the empty string, so any non-empty
		// preferred name takes this branch.
		if(!mem.getObject(idx).toString().equalsIgnoreCase("")){
			TUTextView v = (TUTextView) row.findViewById(R.id.name);
			String nickName = mem.getObject(mem.getColumnIndex(DB.member.preferredName)).toString();
			String lastName = mem.getObject(mem.getColumnIndex(DB.member.lastName)).toString();
			v.setText(nickName+" "+lastName);
		}
		
	}

}
