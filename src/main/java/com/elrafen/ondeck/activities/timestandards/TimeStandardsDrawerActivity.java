/*
 * A nested activity that sets up nothing in its view and only holds a selected ResultTime, which
 * other code sets and reads through the accessor pair; it is null until set.
 */
package com.elrafen.ondeck.activities.timestandards;

import android.view.View;
import android.view.ViewGroup;

import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.util.ResultTime;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

public class TimeStandardsDrawerActivity extends NestedActivity
{
    private ResultTime selectedResult;

    public TimeStandardsDrawerActivity(OnDeckTabActivity activity, int layoutID, ViewGroup root)
    {
        super(activity, layoutID, root);
    }

    @Override
    public void populateView(View v)
    {

    }

    public ResultTime getSelectedResult()
    {
        return selectedResult;
    }

    public void setSelectedResult(ResultTime selectedResult)
    {
        this.selectedResult = selectedResult;
    }
}
