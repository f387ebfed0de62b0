/*
 * Lists managed objects from the POM and returns the one the user taps. The constructor only
 * stores the query setup: match criteria, sort order, filter, row layout and title string.
 * populateView hands all of it, with the current choice, to a ManagedObjectAdapter on the list,
 * and onItemClick finishes with the tapped row's item.
 */
package com.elrafen.ondeck.activities.pickers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.SortOrder;
import com.elrafen.ondeck.activities.NestedActivityWithResults;
import com.elrafen.ondeck.widget.adapter.ManagedObjectAdapter;
import com.elrafen.ondeck.widget.adapter.filter.ManagedObjectFilter;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

public class ManagedObjectPickerActivity extends NestedActivityWithResults<ManagedObject<?>> implements
		AdapterView.OnItemClickListener {

	private ManagedObject<?> currentChoice = null;
	private MatchCriteria[] match = null;
	private SortOrder[] sort = null;
	private ManagedObjectFilter<?> filter = null;

	private int rowID;
	private int labelID;
	private ListView list;
	private TextView label;
	ManagedObjectAdapter<?> adapter;

	POM pom;

	public ManagedObjectPickerActivity(POM pom, OnDeckTabActivity activity, ViewGroup root, ManagedObject<?> currentChoice,
			MatchCriteria[] match, SortOrder[] sort, ManagedObjectFilter<?> filter, int rowLayoutID,
			int pickerTitleStringResource) {
		super(activity, R.layout.managed_object_picker, root);
		this.pom = pom;
		this.currentChoice = currentChoice;
		this.match = match;
		this.sort = sort;
		this.rowID = rowLayoutID;
		this.labelID = pickerTitleStringResource;
		this.filter = filter;
	}

	@Override
	public void populateView(View v) {
		label = (TextView) findViewById(R.id.label);
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter = new ManagedObjectAdapter(getActivity(), pom, currentChoice, rowID, match, sort, filter));
		list.setOnItemClickListener(this);
		// The empty view is shown in place of the list when the adapter has no rows.
		list.setEmptyView(findViewById(R.id.empty));
		label.setText(labelID);
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int row, long id) {
		// The row position is resolved through the adapter, so it indexes the rows as the adapter
		// holds them.
		currentChoice = (ManagedObject<?>) adapter.getItem(row);

		finishWithResult(currentChoice);
	}

	@Override
	public int getBackButtonTitleResource() {
		return R.string.cancel;
	}
}
