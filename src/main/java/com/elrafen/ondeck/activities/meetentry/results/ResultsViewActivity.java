/*
 * Shows the results of one event entry, or of a single result, as meet, swimmer and event labels
 * above a list, with a time-standard bar chart that can slide in. The constructors fix the results
 * list. populateView binds the views and builds the ResultsAdapter, and it must run before
 * onActivityCameToTop, because that method's completion callback reads the adapter and the labels.
 * The extra-nav button shows or hides the chart and splits the height between list and chart. A
 * row click stores a one-based index that picks the result whose time the chart marks.
 * voiceNoteChanged replaces or deletes the MediaFile linked to an unofficial result.
 */
package com.elrafen.ondeck.activities.meetentry.results;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrafen.constants.MediaType;
import com.elrafen.db.EventEntryUtil;
import com.elrafen.db.POM;
import com.elrafen.db.android.ResourcesWrapper;
import com.elrafen.ondeck.abstractmeet.IEvent;
import com.elrafen.ondeck.abstractmeet.IEventEntry;
import com.elrafen.ondeck.abstractmeet.IMeet;
import com.elrafen.ondeck.abstractmeet.IResult;
import com.elrafen.ondeck.abstractmeet.ISwimmer;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.activities.timestandards.TimeStandardPickerActivity;
import com.elrafen.ondeck.activities.timestandards.TimeStandardsCache;
import com.elrafen.ondeck.activities.timestandards.TimeStandardsDrawerActivity;
import com.elrafen.ondeck.db.entities.MediaFile;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.UnofficialResult;
import com.elrafen.ondeck.media.VoiceRecorder;
import com.elrafen.ondeck.util.ResultTime;
import com.elrafen.ondeck.widget.TimeStandardBarChartModel;
import com.elrafen.ondeck.widget.TimeStandardBarChartView;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.io.File;
import java.util.ArrayList;

public class ResultsViewActivity extends TimeStandardsDrawerActivity
        implements AdapterView.OnItemClickListener, TimeStandardBarChartView.SelectListener {

    private static final String TAG = "ResultsViewActivity";

    ResultsAdapter adapter;
    private TimeStandardBarChartView barView;
    private TextView meetNameLabel;
    private TextView swimmerNameLabel;
    private TextView eventLabel;
    private ListView resultsList;
    /**
     * One-based index into the adapter's results. It starts at the first result, so the size check
     * in updateBarChartSelectedTime can compare it directly with the count.
     */
    private int selectedTimeIndex = 1;
    /**
     * Percentage of the list's height handed to the chart when it slides in; the list keeps the
     * other 34%.
     */
    private static final int BAR_PCT = 66;
    /**
     * Event whose standards were last loaded into the chart model, so showing the chart again for
     * the same event skips rebuilding the model.
     */
    private IEvent prevEvent = null;
    POM pom;
    IEventEntry entry;
    ArrayList<IResult> results;
    private ResourcesWrapper i18n;

    /**
     * The results are read from the entry once, here; this object's list does not follow later
     * changes in the database.
     */
    public ResultsViewActivity(POM pom, OnDeckTabActivity activity, ViewGroup rootViewGroup, IEventEntry entry) {
        super(activity, R.layout.meet_results, rootViewGroup);
        this.pom = pom;
        this.entry = entry;
        this.results = entry.getResults(pom);
        i18n = ResourcesWrapper.getInstance();

    }

    /**
     * The list holds only r, and the entry is the one r reports. That entry can be null, and
     * onActivityCameToTop then takes its labels from the result instead.
     */
    public ResultsViewActivity(POM pom, OnDeckTabActivity activity, ViewGroup rootViewGroup, IResult r) {
        super(activity, R.layout.meet_results, rootViewGroup);
        this.pom = pom;

        this.results = new ArrayList<IResult>(1);
        this.results.add(r);
        this.entry = r.getEntry(pom);
        i18n = ResourcesWrapper.getInstance();
    }

    @Override
    public void populateView(View view) {
        meetNameLabel = (TextView) view.findViewById(R.id.meet_name);
        swimmerNameLabel = (TextView) view.findViewById(R.id.swimmer_name);
        eventLabel = (TextView) view.findViewById(R.id.event);
        resultsList = (ListView) view.findViewById(R.id.list);
        resultsList.setEmptyView(view.findViewById(R.id.meet_results_empty));
        // A Handler made with no arguments binds to the looper of the thread running populateView,
        // and the adapter receives it.
        Handler handler = new Handler();
        adapter = new ResultsAdapter(pom, this, entry, this.results, handler);

        resultsList.setOnItemClickListener(this);

        barView = (TimeStandardBarChartView) findViewById(R.id.bar_chart);
        barView.setSelectListener(this);
    }

    @Override
    public void onActivityCameToTop() {
        // run reloads the time-standards cache if it is outdated. taskComplete then fills the
        // labels and only at its end attaches the adapter, so the list appears after the reload.
        showProgress(getString(R.string.loading), new Task() {
            @Override
            public void taskComplete() {

                MainMenu.showExtraNav(true);

                final ArrayList<IResult> results = adapter.getResults();
                // The first result becomes the selected result, packed with its stroke, distance,
                // course and swimmer.
                if (results.size() > 0) {
                    IResult r = results.get(0);
                    setSelectedResult(new ResultTime(r.getTime(), r.getStroke(pom), r.getDistance(pom), r.getCourse(pom),
                            r.getSwimmer(pom)));
                }

                // With an entry, the labels come from its event and that event's meet; a missing
                // event or meet leaves the matching labels unchanged.
                if (ResultsViewActivity.this.entry != null) {
                    IEvent le = ResultsViewActivity.this.entry.getEvent(pom);
                    IMeet dbMeet = null;
                    if (le != null) {
                        dbMeet = le.getMeet(pom);
                    }

                    if (dbMeet != null) {
                        meetNameLabel.setText(dbMeet.getName());
                    }

                    if (le != null) {
                        // Distance, then the stroke name, which is told whether the event is a
                        // relay, e.g. distance 100 gives "100 " followed by that name.
                        eventLabel.setText(String.format("%d %s", le.getDistance(), le.getStroke().getStrokeName(le.getIsRelay())));
                        swimmerNameLabel.setText(EventEntryUtil.getCompetitorName(pom, ResultsViewActivity.this.entry, i18n));
                    }
                }
                else {
                    // Without an entry there is no meet to name, and the event and swimmer come
                    // from the last result, with its stroke named as non-relay.
                    meetNameLabel.setText("");
                    if (results.size() == 0) {
                        eventLabel.setText("");
                        swimmerNameLabel.setText("");
                    }
                    else {
                        IResult r = results.get(results.size() - 1);
                        eventLabel.setText(String.format("%d %s", r.getDistance(pom), r.getStroke(pom).getStrokeName(false)));
                        ISwimmer m = r.getSwimmer(pom);
                        // A result with no swimmer leaves the swimmer label as it was.
                        if (m != null) {
                            swimmerNameLabel.setText(m.getFullName());
                        }
                    }
                }
                ResultsViewActivity.this.resultsList.setAdapter(adapter);
            }

            @Override
            public void run() {
                TimeStandardsCache.reloadIfOutdated(pom);
            }
        });
    }

    @Override
    public int getNavButtonTitleResource() {
        // The button title tracks the chart: "hide" while it is visible, "show" while it is gone.
        return (isBarChartVisible()) ? R.string.hide_stndrds : R.string.show_stndrds;
    }

    /**
     * Any state other than GONE, INVISIBLE included, counts as visible.
     */
    private boolean isBarChartVisible() {
        return barView.getVisibility() != View.GONE;
    }

    @Override
    public int getHelpHTMLResource() {
        return (Dependencies.isParent.make().booleanValue()) ? R.string.results_help_parent : R.string.results_help_coach;
    }

    /**
     * which indexes this activity's results. A null newNote deletes the note and any other file
     * replaces it. Results that are not UnofficialResult are left alone and give null. Otherwise
     * the result is the MediaFile removed or created.
     */
    public MediaFile voiceNoteChanged(int which, File newNote) {
        MediaFile ret = null;

        IResult res = results.get(which);
        if (res instanceof UnofficialResult) {
            UnofficialResult ur = (UnofficialResult) res;

            if (newNote == null) {
                d(String.format("Got a request to delete voice note for result %d", which));
                MediaFile mf = ur.voiceNote.get(pom);
                if (mf != null) {
                    mf.scheduleDelete(pom);
                }
                // The link is cleared and the result saved, so it no longer points at a file
                // scheduled for deletion.
                ur.voiceNote.set(null);
                pom.save(ur);
                ret = mf;
            } else {
                d(String.format("Got a new voice note for result %d of size %d", which, newNote.length()));
                MediaFile mf = ur.voiceNote.get(pom);
                // Any previous note is scheduled for deletion before the new one takes its place,
                // so a result keeps at most one linked note.
                if (mf != null) {
                    mf.scheduleDelete(pom);
                }
                // The MediaFile is saved before the recording is attached to it, and only then
                // linked to the result and the result saved.
                mf = new MediaFile(pom, true);
                mf.extension.set(VoiceRecorder.FILE_EXTENSION);
                mf.ordinal.set(1);
                mf.ownerType.set(MediaType.RELAYRESULT.name());
                mf.ownerDbid.set(ur.getDBID());
                pom.save(mf);
                mf.saveAssociatedFile(newNote, true, null, mf.extension.get(), pom);
                ur.voiceNote.set(mf);
                pom.save(ur);
                ret = mf;
            }
        }

        return ret;
    }

    @Override
    public boolean canActivityExit() {
        // Audio in the adapter is cleaned up before leaving, and exit is always allowed.
        adapter.forceAudioCleanup();
        return true;
    }

    public void redraw() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onExtraNavPressed() {
        Log.d(TAG, "ExtraNavPressed, isVis=" + isBarChartVisible());
        // Without an entry there is no event for standards, so the button does nothing.
        if (entry != null) {
            IEvent event = entry.getEvent(pom);
            Log.d(TAG, "event=" + event);
            if (isBarChartVisible() == false) {
                // The chart model is rebuilt only when the event differs from the last one loaded.
                if (event != null && !event.equals(prevEvent)) {
                    refreshTimeStandards(event);
                    prevEvent = event;
                }
                updateBarChartSelectedTime();
                SlideBarChartIn();
            } else {
                // Hiding gives the chart's height back to the list, e.g. a 204 px list plus a 397
                // px chart makes the list 601 px again.
                final ListView lv = (ListView) findViewById(R.id.list);

                int h = lv.getHeight() + barView.getHeight();
                android.view.ViewGroup.LayoutParams params = lv.getLayoutParams();
                params.height = h;
                lv.setLayoutParams(params);

                // Setting GONE first makes isBarChartVisible false at once, before the slide-out
                // animation ends.
                barView.setVisibility(View.GONE);
                barView.slideOut(new Runnable() {
                    @Override
                    public void run() {
                        MainMenu.showExtraNav(true);
                    }
                });
            }
            MainMenu.showExtraNav(true);
        }

    }

    /**
     * Needs a non-null entry. The age from the swimmer's member record picks the time standards;
     * a swimmer without one counts as age 0, so only standards open at the low end apply. This
     * method already slides the chart in, and onExtraNavPressed then slides it in a second time.
     */
    private void refreshTimeStandards(IEvent event) {
        ISwimmer swimmer = entry.getSwimmer(pom);
        Member member = swimmer == null ? null : swimmer.getElraFenMember(pom);
        int age = member == null ? 0 : member.getAge();
        // Uses the standards the cache currently marks visible.
        barView.setModel(new TimeStandardBarChartModel(TimeStandardsCache.visibleStandardDetails, event, age));
        prevEvent = event;
        updateBarChartSelectedTime();
        SlideBarChartIn();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's rows are each race's heading and splits: the row's race, counted from one.
        selectedTimeIndex = adapter.getDataIndex(position)[0] + 1;
        // While the chart is hidden, only the index is stored; updateBarChartSelectedTime applies
        // it the next time the chart slides in.
        if (isBarChartVisible()) {
            updateBarChartSelectedTime();
        }
    }

    private void updateBarChartSelectedTime() {
        final ArrayList<IResult> results = adapter.getResults();
        // An index past the end, e.g. 2 with a single result, leaves the chart's target time
        // unchanged.
        if (results.size() >= selectedTimeIndex) {
            // selectedTimeIndex is one-based.
            IResult r = results.get(selectedTimeIndex - 1);
            barView.setTargetTime(r.getTime());
        }
    }

    /**
     * The list shrinks to 34% of its current height and the chart takes the rest. The chart's
     * share is the old height minus the new list height, so any rounding loss goes to the chart:
     * for 601 px the list gets 601*34/100 = 204 and the chart 397.
     */
    private void SlideBarChartIn() {
        final ListView lv = (ListView) findViewById(R.id.list);

        int h = lv.getHeight();
        android.view.ViewGroup.LayoutParams params = lv.getLayoutParams();
        params.height = h * (100 - BAR_PCT) / 100;
        h = lv.getHeight() - params.height;
        lv.setLayoutParams(params);

        barView.setVisibility(View.VISIBLE);
        params = barView.getLayoutParams();
        params.height = h;
        barView.setLayoutParams(params);
        barView.slideIn();
    }

    @Override
    public void selectTimeStandards() {
        Log.d(TAG, "selectTimeStandards");
        // The picker opens as a nested activity in the same root view group.
        TimeStandardPickerActivity t = new TimeStandardPickerActivity(getActivity(),
                getRootViewGroup(),
                pom);
        startNestedActivity(t);
    }
}
