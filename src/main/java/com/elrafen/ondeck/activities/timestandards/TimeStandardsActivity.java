/*
 * Shows the cut times of the visible time standards for one event, chosen by course, stroke,
 * distance and gender, as an expandable list with one group per age range. Each filter setter
 * stores its value and calls updateList. That method runs a progress task which reloads
 * TimeStandardsCache if outdated, gathers and sorts the matching details and rebuilds the
 * sections, content and adapter; taskComplete then installs the adapter and expands every group.
 * Tapping a row opens an athlete cut view, and the extra nav button opens the standards picker.
 * populateView has to run before updateList.
 */
package com.elrafen.ondeck.activities.timestandards;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.elrafen.constants.Course;
import com.elrafen.constants.Gender;
import com.elrafen.constants.Stroke;
import com.elrafen.db.POM;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.rest.DataRow;
import com.elrafen.ondeck.rest.DataRowHighlighter;
import com.elrafen.ondeck.rest.DataRowSetExpandableListAdapter;
import com.elrafen.ondeck.rest.EventKey;
import com.elrafen.ondeck.widget.TURadioButton;
import com.elrafen.ondeck.widget.ValueWidget;
import com.elrafen.ondeck.widget.util.ViewGroupUtil;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class TimeStandardsActivity extends NestedActivity
        implements View.OnClickListener
{
    /**
     * The current event filter starts at 50, Stroke.Free, course code 1 and male; course stays an
     * integer code until a key is built.
     */
    private int course = 1;
    private Stroke stroke = Stroke.Free;
    private Gender gender = Gender.Male;
    private int distance = 50;

    private DataRowSetExpandableListAdapter<DataRow, TimeStandardDetail> adapter;
    private ExpandableListView list;
    private ViewGroup distanceButtons;

    /**
     * Parallel arrays: content[i] holds the rows shown under heading sections[i].
     */
    DataRow[] sections = new DataRow[0];
    TimeStandardDetail[][] content = new TimeStandardDetail[0][0];
    final POM pom;

    public TimeStandardsActivity(POM pom, OnDeckTabActivity activity, ViewGroup root)
    {
        super(activity, R.layout.time_standards, root);
        this.pom = pom;
    }

    public void onActivityCameToTop()
    {
        updateList();
        MainMenu.showExtraNav(true);
    }

    private void expandAll()
    {
        // Does nothing until both the list view and an adapter exist.
        if (adapter == null || list == null) return;
        int ngroups = adapter.getGroupCount();
        for (int i=0; i< ngroups; i++)
        {
            list.expandGroup(i);
        }
    }

    private void updateList()
    {
        // Uses list without a check and reinstalls the current adapter at once, before the task
        // builds a new one.
        list.setAdapter(adapter);
        showProgress(getString(R.string.loading), new Task()
        {
            public void run()
            {
                TimeStandardsCache.reloadIfOutdated(pom);
                TimeStandardDetail[] results = getStandards();
                buildAdapter(results);
            }

            public void taskComplete()
            {
                list.setAdapter(adapter);
                // A new adapter starts with its groups collapsed, so each load opens them all.
                expandAll();
            }

            private void buildAdapter(TimeStandardDetail[] results)
            {
                // found gives a fast membership test while headings keeps the order in which
                // ranges first appear. The rows arrive sorted by low bound, then high bound, so
                // headings come out in age order: results for 9-10, 9-10 and 11-12 give the
                // headings 9-10, then 11-12.
                HashSet<AgeGroupRow> found = new HashSet<AgeGroupRow>();
                ArrayList<AgeGroupRow> headings = new ArrayList<AgeGroupRow>();

                for (TimeStandardDetail d : results) {
                    if (!found.contains(d.ageGroup)) {
                        found.add(d.ageGroup);
                        headings.add(d.ageGroup);
                    }
                }
                sections = headings.toArray(new DataRow[headings.size()]);
                content = new TimeStandardDetail[headings.size()][];

                final int nheadings = headings.size();
                // Each heading rescans all the results, so within a group the rows keep their
                // sorted order, with the smallest time first.
                for (int i = 0; i < nheadings; i++) {
                    ArrayList<TimeStandardDetail> sectionRows = new ArrayList<TimeStandardDetail>();

                    for (TimeStandardDetail d : results) {
                        if (d.ageGroup.equals(headings.get(i))) {
                            sectionRows.add(d);
                        }
                    }
                    content[i] = sectionRows.toArray(new TimeStandardDetail[sectionRows.size()]);
                }
                adapter = new DataRowSetExpandableListAdapter<DataRow,TimeStandardDetail>(sections, content, getActivity(), R.layout.time_standards_section, R.layout.time_standards_row);
                adapter.setHighlighter(new DataRowHighlighter() {
                    public void highlightRow(int position, DataRow row, ViewGroup rowView)
                    {
                        // Alternates row backgrounds by position: even rows light gray, odd rows
                        // white.
                        rowView.setBackgroundColor(position%2 == 0 ? Color.LTGRAY : Color.WHITE);
                    }
                });
            }

            private TimeStandardDetail[] getStandards()
            {
                ArrayList<TimeStandardDetail> rows = new ArrayList<TimeStandardDetail>();
                // Each cached value maps EventKeys to details. Only the list for the current
                // course, stroke and distance is read, and maps without that key are skipped.
                for (HashMap<EventKey, ArrayList<TimeStandardDetail>> eventMap : TimeStandardsCache.visibleStandardDetails.valueCollection())
                {
                    EventKey k = new EventKey(Course.fromTUCode(course), stroke, distance);
                    ArrayList<TimeStandardDetail> details = eventMap.get(k);
                    if (details == null) continue;

                    for (TimeStandardDetail detail : details)
                    {
                        // Null entries are skipped, and only rows of the selected gender are kept.
                        if(detail != null && detail.gender == gender)
                        {
                            rows.add(detail);
                        }
                    }

                }
                Collections.sort(rows);
                return rows.toArray(new TimeStandardDetail[rows.size()]);
            }
        });
    }

    @Override
    public void populateView(View v)
    {
        list = (ExpandableListView)v.findViewById(R.id.list);
        distanceButtons = (ViewGroup) v.findViewById(R.id.time_standards_distance_buttons);

        list.setEmptyView(v.findViewById(R.id.time_standards_empty));
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView expandableListView, View view, int group, int child, long id)
            {
                // The iterator starts at the tapped row, so the cut view can step through the rows
                // from there; returning true marks the click as handled.
                CircularIterator<TimeStandardDetail> iterator = adapter.getCircularIterator(group, child);
                TimeStandardsAthleteCutActivity athleteCutActivity = new TimeStandardsAthleteCutActivity(pom, getActivity(), getRootViewGroup(), iterator);
                startNestedActivity(athleteCutActivity);
                return true;
            }
        });
        list.setFastScrollEnabled(true);
    }
    
    private void setGender(Gender newGender)
    {
        gender = newGender;
        updateList();
    }

    private void setStroke(Stroke newStroke)
    {
        stroke = newStroke;
        updateList();
    }

    public void genderSelected(View v)
    {
        // The widget's string value is read as a gender short name.
        Gender selected = Gender.fromShortName(((ValueWidget)v).getValueAsString());
        setGender(selected);
        Log.d("OnDeck", "gender: " + gender);
    }

    private void setCourse(int newCourse)
    {
        course = newCourse;
        updateList();
    }

    public void courseSelected(View v)
    {
        setCourse(((ValueWidget)v).getValueAsInt());
        Log.d("OnDeck", "courseSelected: " + course);
    }

    public void strokeSelected(View v)
    {
        // The widget value is an integer stroke code, narrowed to short for the lookup.
        Stroke s = Stroke.fromTUCode((short) ((ValueWidget) v).getValueAsInt());

        setStroke(s);
        Log.d("OnDeck", "strokeSelected: " + s);
    }

    public void setDistance(int newDistance)
    {
        distance = newDistance;
        updateList();
    }

    public void distanceSelected(View v)
    {
        // The distance is parsed from the button's own label, so a label that is not a whole
        // number throws NumberFormatException.
        String s = ((Button)v).getText().toString();
        setDistance(Integer.parseInt(s));
        Log.d("OnDeck", "distanceSelected: " + distance);
        // Checks only the tapped button among the distance radio buttons, so just one of them
        // stays checked.
        ArrayList<TURadioButton> buttons = ViewGroupUtil.findChildViewsOfType(distanceButtons, TURadioButton.class);
        for (TURadioButton button : buttons)
        {
            button.setChecked(button == v);
        }
        updateList();
    }

    public void onClick(View v)
    {
        // Every click routed to this listener is handled as a distance button.
        distanceSelected(v);
    }
    public int getNavButtonTitleResource()
    {
        return R.string.standards;
    }

    public void onExtraNavPressed()
	{
        // The picker opens as a nested activity on top of this view.
        TimeStandardPickerActivity pickerActivity = new TimeStandardPickerActivity(getActivity(), getRootViewGroup(), pom);
        startNestedActivity(pickerActivity);
	}
}
