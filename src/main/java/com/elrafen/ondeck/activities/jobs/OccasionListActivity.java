/*
 * Lists occasions from a join query, shows signup statistics on each row and opens a job list for
 * the tapped occasion. The default query picks distinct occasions with a job time period ending on
 * or after midnight seven days ago, ordered by start date; when the parent flag is set, hidden
 * occasions are left out. The adapter is rebuilt from the current query each time the screen comes
 * to the top, so a query passed to setOccasionQuery takes effect on the next such call.
 */
package com.elrafen.ondeck.activities.jobs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrafen.db.OccasionUtil;
import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.db.entities.Job;
import com.elrafen.ondeck.db.entities.JobTimePeriod;
import com.elrafen.ondeck.db.entities.Occasion;
import com.elrafen.ondeck.util.TimestampUtil;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetAdapter;
import com.elrafen.ondeck.widget.util.ViewGroupUtil;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.text.NumberFormat;
import java.util.Date;

public class OccasionListActivity extends NestedActivity {
    private POM em;
    ManagedResultSetAdapter<ObjectArrayResultRow> adapter;

    ListView list;
    /**
     * Runs before the constructor body, so every instance starts with the default occasion query.
     */
    private ObjectManagedJoin query = getRelevantOccasions();

    public OccasionListActivity(final POM em,
            final OnDeckTabActivity activity, final ViewGroup rootContainer) {
        super(activity, R.layout.occasion_selection, rootContainer);
        this.em = em;
    }

    void setOccasionQuery(final ObjectManagedJoin q) {
        query = q;
    }

    @Override
    public void populateView(final View v) {
        list = (ListView) findViewById(R.id.occasion_list);
        list.setEmptyView(findViewById(R.id.empty));
    }

    @Override
    public void onActivityCameToTop() {
        boolean isParent = Dependencies.isParent.make();
        NumberFormat fmt = NumberFormat.getPercentInstance();
        final Occasion occasion = new Occasion();
        final ManagedResultSet<ObjectArrayResultRow> jobs = em
                .getManagedResult(query);
        // The adapter is given occasion.id as its id column; getItemId below and the click
        // listener's id are used as occasion ids.
        adapter = new ManagedResultSetAdapter<ObjectArrayResultRow>(getActivity(), em,
                R.layout.occasion_selection_row, occasion.id, jobs) {
            @Override
            public View getView(final int row, final View convertView,
                    final ViewGroup parent) {
                View rv = super.getView(row, convertView, parent);

                long occasionID = getItemId(row);
                // Statistics are fetched from the database for every row each time getView runs,
                // not cached.
                JobStatistics stats = OccasionUtil.getJobStatistics(em,
                        occasionID);

                int avail = stats.getAvailableSlots();
                double pct;
                // An occasion with no available slots shows as fully filled: 0 available gives
                // 1.0, shown as 100%; 3 filled of 4 gives 0.75, shown as 75%.
                if (avail == 0) {
                    pct = 1.0;
                } else {
                    pct = ((double) stats.getFilledSlots())
                            / ((double) stats.getAvailableSlots());
                }
                ViewGroupUtil.putText(rv,
                        R.id.occasion_selection_avail_slots_count,
                        Integer.toString(stats.getAvailableSlots()));
                ViewGroupUtil.putText(rv,
                        R.id.occasion_selection_avail_slots_filled,
                        Integer.toString(stats.getFilledSlots()));
                ViewGroupUtil.putText(rv,
                        R.id.occasion_selection_signed_up_count,
                        Integer.toString(stats.getDistinctAccounts()));
                ViewGroupUtil.putText(rv,
                        R.id.occasion_selection_percent,
                        fmt.format(pct));
                // Only when the parent flag is not set is the heading rewritten, adding "
                // (hidden)" in opaque red for hidden occasions and using opaque black otherwise.
                if (!isParent) {
                    boolean hidden = jobs.get(row, occasion.hidden);

                    String label = jobs.get(row, occasion.name) + ((hidden) ? " (hidden)" : "");
                    ViewGroupUtil.putText(rv, R.id.occasion_selection_row_head, label,
                            hidden ? 0xFFFF0000 : 0xFF000000);
                }
                return rv;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> adapterView,
                    final View rowView, final int row, final long id) {

                Occasion occasion2 = new Occasion();
                // If no occasion matches the clicked id, the tap does nothing.
                if (em.findAny(occasion2, Occasion.ID, id)) {

                    JobListActivity activity = new JobListActivity(em,
                            getActivity(), getRootViewGroup(), occasion2);

                    startNestedActivity(activity);
                }
            }
        });
    }

    @Override
    public int getHelpHTMLResource() {
        return R.string.occasion_selection_help;
    }

    /**
     * Builds the default query: occasions reached through time period, job and occasion joins,
     * made distinct so an occasion with many periods appears once.
     */
    public static ObjectManagedJoin getRelevantOccasions() {
        final Job job = new Job(null, false);
        Occasion occasion = new Occasion();
        JobTimePeriod jtp = new JobTimePeriod(0);
        // Cutoff is just after midnight seven days before today, so occasions whose periods ended
        // during the last week still appear.
        final Date dateOfRelevance = TimestampUtil.justAfterMidnight(TimestampUtil.daysFromToday(-7));
        ObjectManagedJoin join = new ObjectManagedJoin();
        join
                .setColumns(occasion.startDate, occasion.id, occasion.name, occasion.hidden)
                .setJoinColumns(jtp.job, job.occasion)
                .setDistinct(true)
                .setCondition(jtp.endTime.geCriteria(dateOfRelevance, true))
                .setOrder(occasion.startDate.orderAsc());
        join.setOrder(occasion.startDate.orderAsc());

        // The parent flag is checked when the query is built, so hidden occasions are excluded in
        // the query itself rather than filtered per row.
        if (Dependencies.isParent.make()) {
            join.addConditions(occasion.hidden.equalCriteria(false));
        }

        return join;
    }
}
