/*
 * Shows a swimmer's entries in a Touchpad meet as a list, with a checkbox on each row and a master
 * checkbox above them. Each time the screen comes to the top, it joins entries with events for the
 * given meet and swimmer and binds the results to the list. isDirty decides whether going back
 * asks for confirmation and whether the back button reads back or cancel. The save button clears
 * the flag and closes.
 */
package com.elrafen.ondeck.activities.checkin;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.SwimmerIdentity;
import com.elrafen.ondeck.db.entities.TouchpadMeet;
import com.elrafen.ondeck.widget.CheckBox;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetAdapter;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

@Deprecated
public class CheckinDetailActivity extends NestedActivity implements CompoundButton.OnCheckedChangeListener{
	private SwimmerIdentity member;
	private POM pom;
	private TextView swimmerName;
	private ListView list;
	private CheckBox checkbox;
	private boolean isDirty;
	private TouchpadMeet meet;
	public CheckinDetailActivity(POM pom,OnDeckTabActivity activity, ViewGroup rootViewGroup, SwimmerIdentity member, TouchpadMeet meet) {
		super(activity, R.layout.checkin_detail, rootViewGroup);
		this.member = member;
		this.pom = pom;
		this.meet = meet;
	}
	@Override
	public void populateView(View v) {
		swimmerName = (TextView)findViewById(R.id.name);
		list = (ListView)findViewById(R.id.list);
		checkbox = (CheckBox)findViewById(R.id.checkbox);
		
	
		
	}
	@Override
	public void onActivityCameToTop() {
		// Reset on each return to the top, so the save button stays hidden until the flag is set.
		isDirty = false;
		swimmerName.setText(member.getFullName());
		MainMenu.showBackButton(true);
		
		MainMenu.showExtraNav(isDirty);
		checkbox.setOnCheckedChangeListener(this);
		ObjectManagedJoin join = new ObjectManagedJoin();
		// Entries are joined to their events and meet and filtered by meet id and swimmer identity
		// id, giving one row per entry keyed by touchpad_entry.id.
		join.setColumns(DB.touchpad_entry.id, DB.touchpad_event.course, DB.touchpad_entry.seedTime, DB.touchpad_event.distance, DB.touchpad_entry.swimmer, DB.touchpad_event.meet);
		join.setJoinColumns(DB.touchpad_event.entries.rightJoin(), DB.touchpad_event.meet);
		join.setCondition( DB.touchpad_meet.id.equalCriteria(meet.id.get()),  DB.swimmer_identity.id.equalCriteria(member.id.get()));
		
		ManagedResultSet<ObjectArrayResultRow> results = pom.getManagedResult(join);
		ManagedResultSetAdapter<ObjectArrayResultRow> adapter = new ManagedResultSetAdapter<ObjectArrayResultRow>(getActivity(), pom, R.layout.checkin_entry_row, DB.touchpad_entry.id, results) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View rv = super.getView(position, convertView, parent);
				CheckBox b = (CheckBox)rv.findViewById(R.id.checkbox);
				// A new click listener is set each time a row is fetched, including recycled
				// views, and it replaces the previous one.
				b.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						toggle(v);
						
					}
				});
				
				return rv;
			}};
		list.setAdapter(adapter);
	}
	@Override
	public boolean canActivityExit() {
		return (!isDirty);
	}
	@Override
	public void onBackPressed(boolean wasHardWareButton) {
		if (isDirty) {
			// Only a yes answer clears the flag and finishes; no or cancel leave the screen open,
			// and when nothing is dirty the press does nothing here.
			askYesNo(getResources().getString(R.string.changes_lost), new OnDeckTabActivity.DialogListener<Boolean>() {

				@Override
				public void onDataSelected(Boolean tf) {
					if (tf) {
					isDirty = false;
					finish();
					} //ignored if no
					
				}

				@Override
				public void onDataCancelled() {
					
				}
			});
		
		
	}
	}
	@Override
	public void onExtraNavPressed() {
		isDirty = false;
		finish();
		
	}
	@Override
	public int getNavButtonTitleResource() {
		return R.string.save;
	}
	@Override
	public int getBackButtonTitleResource() {
		// Reads cancel while there are unsaved changes, since going back would discard them.
		return !isDirty ? R.string.back : R.string.cancel; 
	}
	@Override
	public void onCheckedChanged(CompoundButton view, boolean checked) {
		toggleAllRows(checked);
		
	}
	private void toggleAllRows(boolean checked) {
        // getChildCount counts only the row views currently attached, so rows scrolled off screen
        // keep their checkbox state.
        int count = list.getChildCount();
        for(int i = 0; i < count; i++) {
            CheckBox b = (CheckBox) list.getChildAt(i).findViewById(R.id.checkbox);
            b.setChecked(checked);
        }
    }
	private void toggle(View v) {
		Log.i("OnDeck", "Toggled a row");
		CheckBox b =(CheckBox)v;
		if (b.isChecked()) {
			
		}
	}
	
}
