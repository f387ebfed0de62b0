/*
 * Lets the user pick one NamedRemoteObject from a name-sorted list and marks the current choice
 * with a check image. The candidates are either passed in or loaded once in the constructor
 * through pom.getAll using the current choice, optionally with criteria and a limit. Tapping a row
 * only moves currentChoice and redraws the list. The Save button returns the choice as the result,
 * and the back button is labeled Cancel.
 */
package com.elrafen.ondeck.activities.pickers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrafen.db.POM;
import com.elrafen.db.android.ResourcesWrapper;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.activities.NestedActivityWithResults;
import com.elrafen.ondeck.db.entities.NamedRemoteObject;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Allows the user to pick amongst several Named Remote Object.
 */
public class PickNameIDObjectActivity extends NestedActivityWithResults<NamedRemoteObject<?>> implements AdapterView.OnItemClickListener {
	
	/**
	 * Raw candidate list, either supplied by the caller or loaded by pom; populateView sorts it in
	 * place.
	 */
	private  ArrayList items;
	/**
	 * Backing list for the adapter; it is cleared and refilled from items on every populateView so
	 * the entries are not duplicated.
	 */
	private ArrayList<NamedRemoteObject<?>> itemsToPickFrom=new ArrayList<NamedRemoteObject<?>>();
	private ArrayAdapter adapter;
	/**
	 * Must not be null, since populateView calls getFormattedName on it for the title; it is also
	 * the value that Save returns.
	 */
	private NamedRemoteObject currentChoice=null;
	final POM pom;
	
	public PickNameIDObjectActivity(POM pom,OnDeckTabActivity parentActivity, ViewGroup screenRoot, NamedRemoteObject<?> currentChoice) {
		super(parentActivity,R.layout.managed_object_by_name_picker, screenRoot);
		this.currentChoice=currentChoice;
		this.pom=pom;
		items=pom.getAll(this.currentChoice);
	}
	/**
	 * The caller's list is used as-is, so the sort in populateView reorders the caller's own
	 * ArrayList.
	 */
	public PickNameIDObjectActivity(POM pom,OnDeckTabActivity parentActivity, ViewGroup screenRoot, NamedRemoteObject<?> currentChoice,ArrayList items) {
		super(parentActivity,R.layout.managed_object_by_name_picker, screenRoot);
		this.pom=pom;
		this.currentChoice=currentChoice;
		this.items=items;
	}

	public PickNameIDObjectActivity(POM pom,OnDeckTabActivity parentActivity, ViewGroup screenRoot, NamedRemoteObject<?> currentChoice,MatchCriteria [] matchCriteria,int limit) {
		super(parentActivity,R.layout.managed_object_by_name_picker, screenRoot);
		this.currentChoice=currentChoice;
		this.pom=pom;
		items=pom.getAll(this.currentChoice,matchCriteria,null,limit);
	}
	
	
	@Override
	public void populateView(View myView) {
		TextView titleView=(TextView)findViewById(R.id.managed_object_picker_header);
		ListView itemList=(ListView)findViewById(R.id.managed_object_by_name_listview);
		titleView.setText(currentChoice.getFormattedName(ResourcesWrapper.getInstance()));
		
		itemsToPickFrom.clear();
		// Sorts by name.get() ascending; an entry whose name is null makes compareTo throw.
		Collections.sort(items,new Comparator<NamedRemoteObject>(){
			@Override
			public int compare(NamedRemoteObject first,
					NamedRemoteObject second) {
				return (first.name.get().compareTo((second.name.get())));
			}});
		itemsToPickFrom.addAll(items);
		
		itemList.setAdapter(adapter=new ArrayAdapter(getActivity(), R.layout.managed_object_by_name_picker_row,R.id.managed_object_row_name,itemsToPickFrom){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v=super.getView(position, convertView, parent);
				// Reads from items, which after the in-place sort has the same order as
				// itemsToPickFrom.
				NamedRemoteObject item=((NamedRemoteObject)items.get(position));
				// Exactly the entries equal to currentChoice show the check.
				boolean selected=item.equals(currentChoice);
				ImageView check=(ImageView)v.findViewById(R.id.managed_object_row_check);
				
				// INVISIBLE rather than GONE keeps the check image's space, so row text stays
				// aligned.
				check.setVisibility(selected?View.VISIBLE:View.INVISIBLE);
				return v;
			}});
		itemList.setOnItemClickListener(this);
		itemList.setEmptyView(findViewById(R.id.managed_object_empty));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Only the marked choice changes here; nothing is returned until Save is pressed.
		currentChoice=(NamedRemoteObject<?>)itemsToPickFrom.get(position);
		adapter.notifyDataSetChanged();
	}
	
	
	@Override
	public void onExtraNavPressed(){
		this.finishWithResult(currentChoice);
	}
	
	@Override
	public int getNavButtonTitleResource(){
		return R.string.save;
	}
	
	@Override
	public int getBackButtonTitleResource(){
		return R.string.cancel;
	}

	@Override
	public void onActivityCameToTop() {
		// Shows the extra navigation button that onExtraNavPressed handles as Save.
		MainMenu.showExtraNav(true);		
	}
}
