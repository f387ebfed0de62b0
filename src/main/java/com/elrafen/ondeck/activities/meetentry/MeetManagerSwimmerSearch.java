/*
 * Shows a searchable, expandable list of swimmer entries for a meet and returns the event ID of
 * the entry the user taps. Subclasses supply the queries and the column definitions. When the
 * screen comes to the top, a background task loads entries either for one account or by gender. It
 * wraps them in a tree adapter and attaches a word filter. The completion step then binds the
 * adapter, applies the initial search term and expands the first group. It relies on populateView
 * having already found the views.
 */
package com.elrafen.ondeck.activities.meetentry;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elrafen.constants.Gender;
import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.ondeck.abstractmeet.IMeet;
import com.elrafen.ondeck.activities.NestedActivityWithResults;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetTreeAdapter;
import com.elrafen.ondeck.widget.adapter.filter.WordFilter;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

@SuppressWarnings("rawtypes")
public abstract class MeetManagerSwimmerSearch extends NestedActivityWithResults<Long> {
    private ExpandableListView entryList;
    private EditText searchField;
    ManagedResultSetTreeAdapter<ObjectArrayResultRow> adapter;
    WordFilter filter;
    /**
     * When non-null, loading uses getEntriesByAccount and the gender field is ignored.
     */
    private Account limitToAccount = null;
    /**
     * Applied as the filter pattern once loading completes. It also starts as the box text when
     * non-empty.
     */
    private String searchTerm  = "";
    private Gender gender;
    private IMeet meet;
    private TextView meetName;
    protected final POM pom;

    public MeetManagerSwimmerSearch(POM pom, OnDeckTabActivity activity, ViewGroup parent, IMeet meet, Gender gender) {
        super(activity, R.layout.meet_entry_swimmer_search, parent);
        this.gender = gender;
        this.meet = meet;
        this.pom = pom;
    }

    public MeetManagerSwimmerSearch(POM pom, OnDeckTabActivity activity, ViewGroup parent, IMeet meet, Gender gender, String memberName) {
        super(activity, R.layout.meet_entry_swimmer_search, parent);
        this.gender = gender;
        this.meet = meet;
        this.pom = pom;
        this.searchTerm = memberName;
    }

    public MeetManagerSwimmerSearch(POM pom, OnDeckTabActivity activity, ViewGroup parent, IMeet meet, Account account) {
        super(activity, R.layout.meet_entry_swimmer_search, parent);
        this.limitToAccount = account;
        // Account-limited searches get Mixed, which the load step never reads while limitToAccount
        // is set.
        this.gender = Gender.Mixed;
        this.meet = meet;
        this.pom = pom;
    }

    public MeetManagerSwimmerSearch(POM pom, OnDeckTabActivity activity, ViewGroup parent, IMeet meet, String searchTerm, Gender gender) {
        super(activity, R.layout.meet_entry_swimmer_search, parent);
        this.gender = gender;
        this.meet = meet;
        this.pom = pom;
        this.searchTerm = searchTerm;
    }

    public IMeet getMeet() {
        return meet;
    }

    @Override
    public void populateView(View myView) {
        searchField = (EditText) myView.findViewById(R.id.meet_entry_swimmer_search_box);
        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only Enter on key-down is consumed, so other keys still reach the text field
				// normally.
				boolean eventConsumed = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						hideKeyboard();
						filter.updatePattern(searchField.getText().toString()
								.trim());
						eventConsumed = true;
					}
				}
				return eventConsumed;
            }
        });
        entryList = (ExpandableListView) myView.findViewById(R.id.meet_entry_swimmer_search_list);
        entryList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
            	ObjectArrayResultRow selection = (ObjectArrayResultRow) adapter.getChild(groupPosition, childPosition);
            	// The selected row's column index comes from the subclass's event column. Its
            	// value is passed back as this nested activity's result.
            	Long eventID = (Long)selection.getObject(selection.getColumnIndex(getEventIDColumn()));
            	finishWithResult(eventID);
            	return false;
            }
        });
        meetName = (TextView) findViewById(R.id.meet_entry_swimmer_search_label);
    }

    @Override
    public void onActivityCameToTop() {
        meetName.setText(meet.getName());
		// The queries and adapter setup run inside showProgress. Views are touched only in
		// taskComplete, after run finishes.
		showProgress("Searching...", new Task() {
		
			@Override
			public void run() {
				ManagedResultSet<ObjectArrayResultRow> items = null;
		        // The account limit takes priority over gender; the two queries are never
		        // combined.
		        if(limitToAccount == null) {
		            items = getEntriesByGender(gender);
		        } else {
		            items = getEntriesByAccount(limitToAccount);
		        }
		
		        // The adapter is given header and row layouts, the swimmer-name expression and the
		        // entry ID column, over the loaded result set.
		        adapter = new ManagedResultSetTreeAdapter<ObjectArrayResultRow>(
		                getActivity(), pom, R.layout.meet_entry_swimmer_search_header,
		                R.layout.meet_entry_swimmer_search_row, getSwimmerNameExpression(),
		                getEntryIDColumn(), items);
		        
		        // The filter is built on the same result set and name expression with an empty
		        // pattern; taskComplete then sets the actual term.
		        filter = new WordFilter(pom, items, getSwimmerNameExpression(),
		        		"");
		
		        adapter.setFilter(filter);
			}
			
			@Override
			public void taskComplete() {
            if (entryList != null) {
                entryList.setAdapter(adapter);
            }
            // An empty term leaves the box untouched. The filter is still updated with it, so it
            // runs with an empty pattern.
            if (!searchTerm.equalsIgnoreCase("")) {
                searchField.setText(searchTerm);
            }
            filter.updatePattern(searchTerm);
            // The first group is expanded only when one exists, since an empty result has no group
            // 0.
            if (adapter.getGroupCount() > 0)
                entryList.expandGroup(0);
			}
		});
    }

    /**
     * Subclasses define the two entry queries and the name, event ID and entry ID columns that the
     * adapter, filter and selection use.
     */
    protected abstract ManagedResultSet<ObjectArrayResultRow> getEntriesByGender(Gender gender);
    protected abstract ManagedResultSet<ObjectArrayResultRow> getEntriesByAccount(Account account);
    public abstract ManagedObjectProperty<?> getSwimmerNameExpression();
    public abstract LongProperty<?> getEventIDColumn();
    public abstract LongProperty<?> getEntryIDColumn();
}
