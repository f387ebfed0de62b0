/*
 * Lets the user choose which time standards are visible, showing every cached standard grouped by
 * lsc with the saved choice ticked. The constructor seeds the visible id set from the active
 * preference. updateList reloads the cache inside a progress task, refills the shared standards
 * list and ticks each standard whose id is in that set. When the picker returns its result, the
 * ticked ids replace the set and are written back to the preference, and the cache is invalidated.
 */
package com.elrafen.ondeck.activities.timestandards;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.view.ViewGroup;

import com.elrafen.db.POM;
import com.elrafen.db.android.PreferenceManager;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.activities.multipicker.MultiPickerActivity;
import com.elrafen.ondeck.activities.multipicker.MultiPickerListener;
import com.elrafen.ondeck.db.prefs.Preference;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import gnu.trove.set.hash.TLongHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class TimeStandardPickerActivity extends MultiPickerActivity<TimeStandard> implements ActivityResultSink<List<TimeStandard>>
{
    private static final Logger log = Logger.getLogger(TimeStandardPickerActivity.class.getSimpleName());
    private Handler handler;

    private final List<TimeStandard> allStandards = new ArrayList<TimeStandard>();
    private final TLongHashSet visibleStandards = new TLongHashSet();
    private final int teamID;

    public TimeStandardPickerActivity(OnDeckTabActivity activity,
                                      ViewGroup parent,
                                      POM pom)
    {
        super(activity, parent, null, null, null, pom);
        this.teamID = (int)MainMenu.getActiveTeam(pom).dbid.get();
        setTitle(getString(R.string.select_time_standard));
        setListener(getValidator());
        // The list given to the picker here starts empty; updateList fills it in place and gives
        // it to the picker again once loaded.
        setItems(allStandards);
        setActivitySink(this);
        setAllowSelectAll(false);
        setSectionResId(R.layout.multipicker_section_black);
        Preference prefs = MainMenu.getActivePreference();
        visibleStandards.addAll(prefs.visibleStandards.get());
    }

    public void onActivityCameToTop()
    {
        // showNetworkError posts its dialog through this handler, so the handler has to exist
        // before a load can report a failure.
        handler = new Handler();
        super.onActivityCameToTop();
    }

    protected void updateList()
    {
        showProgress(getString(R.string.loading), new Task()
        {
            boolean ok = true;
            public void taskComplete()
            {
                // An empty list after loading is taken as a failed fetch and reported, and the
                // empty list is still given to the picker.
                if (allStandards.size() == 0) showNetworkError();
                setItems(allStandards);
                TimeStandardPickerActivity.super.updateList();
            }

            public void run()
            {
                TimeStandardsCache.reloadIfOutdated(pom);
                // If nothing has been saved yet, the team's default standards become the visible
                // set and are saved at once, so later loads find a saved set.
                if (visibleStandards.isEmpty())
                {
                    visibleStandards.addAll(TimeStandardsCache.defaultVisibleStandardsForTeam(pom));
                    save(visibleStandards.toArray());
                }
                allStandards.clear();
                for (TimeStandard s: TimeStandardsCache.allStandards.valueCollection())
                {
                    // allStandards is cleared first, so each call of updateList holds the cached
                    // standards once.
                    allStandards.add(s);
                    // Ticks each standard whose id was saved as visible and explicitly unticks all
                    // the others.
                    s.setSelected(visibleStandards.contains(s.id));
                }
            }
        });

    }

    private void showNetworkError()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(R.string.ok, null);
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.times_rest_failure_general);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    private MultiPickerListener<TimeStandard> getValidator()
    {
        MultiPickerListener<TimeStandard> validator = new MultiPickerListener<TimeStandard>()
        {
            public void itemPickerSelectionChanged(MultiPickerActivity<TimeStandard> picker, Object... item)
            {
                // After each change, counts the ticked standards over the whole list; more than
                // 50, or none, shows an error but leaves the selection as it is.
                int n = 0;
                for (TimeStandard s : allStandards)
                {
                    if (s.isSelected()) n++;
                }
                if (n > 50) showError(getString(R.string.too_many_standards));
                if (n == 0) showError(getString(R.string.too_few_standards));
            }

            public int itemPickerItemColor(TimeStandard item)
            {
                return Color.BLACK;
            }
        };
        return validator;
    }

    public void onActivityResultCancelled() {}

    public void onActivityResultSourced(List<TimeStandard> result)
    {
        // The set is rebuilt from the result alone, so standards unticked in the picker drop out
        // of it.
        visibleStandards.clear();
        for (TimeStandard s : result)
        {
            if (s.isSelected())
            {
                visibleStandards.add(s.id);
            }
        }
        save(visibleStandards.toArray());
        // Runs after the save, so the cache is told that the visible selection changed.
        TimeStandardsCache.invalidate();
    }

    private void save(long[] ids)
    {
        PreferenceManager prefsPOM = PreferenceManager.getManager(getActivity());
        Preference prefs = MainMenu.getActivePreference();
        // Replaces the stored id array in the active preference; the preference manager then
        // persists it.
        prefs.visibleStandards.set(ids);
        prefsPOM.save(prefs);
    }

    public int getNavButtonTitleResource()
    {
        return R.string.save;
    }

}
