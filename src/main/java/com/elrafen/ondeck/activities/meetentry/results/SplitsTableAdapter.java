/*
 * Lists a race's splits lap by lap next to the entry's earlier splits, and adds a summary row once
 * the race is complete. setEntry must come first: it creates the SplitsDeltaCalculator, and until
 * then update and setRaceComplete ignore their calls and getCount returns 0. Each update copies
 * the given splits into the adapter's own list and passes that list to the calculator, which
 * supplies per-lap entry splits and deltas. getView draws one row per split, and past the last
 * split it draws the final time against the entry time.
 */
package com.elrafen.ondeck.activities.meetentry.results;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrafen.db.POM;
import com.elrafen.ondeck.abstractmeet.IEventEntry;
import com.elrafen.ondeck.abstractmeet.IResult;
import com.elrafen.ondeck.db.entities.Split;
import com.elrafen.ondeck.util.SplitsDeltaCalculator;
import com.elrafen.ondeck.util.TimeString;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeckparent.R;

import java.util.ArrayList;

public class SplitsTableAdapter extends BaseAdapter {

    /**
     * Row colours: grey when a delta is unknown, green when it is negative (faster), red when it
     * is positive.
     */
    public static final int noDataColor = 0xFF333333;
    public static final int goodColor = 0xFF00CC00;
    public static final int badColor = 0xFFCC0000;

    private final POM pom;
    private final ViewGroup realView;
    IEventEntry entry;
    final ArrayList<Split> splits = new ArrayList<Split>();
    SplitsDeltaCalculator calculator;

    public SplitsTableAdapter(POM p, ViewGroup v) {
        pom = p;
        realView = v;
    }

    public IEventEntry getEntry() {
        return entry;
    }

    public void setEntry(IEventEntry newEntry, IResult excludedResult) {
        entry = newEntry;
        // Rows from the previous race are dropped; the new calculator starts without current
        // splits until update or setRaceComplete supplies them.
        splits.clear();
        calculator = new SplitsDeltaCalculator(pom, newEntry, excludedResult);
    }

    public void update(ArrayList<Split> newSplits) {
        if (calculator != null) {
            splits.clear();
            // The caller's list is copied, not kept, and the calculator reads this same owned
            // list.
            splits.addAll(newSplits);
            calculator.setCurrentSplits(splits);
            notifyDataSetChanged();
        }
    }

    public void setRaceComplete(boolean complete, ArrayList<Split> splits) {
        if (calculator != null) {
            this.splits.clear();
            this.splits.addAll(splits);
            calculator.setRaceInProgress(!complete);
            calculator.setCurrentSplits(this.splits);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        int ret = 0;

        if (calculator != null) {
            ret = splits.size();
            // A finished race gets one extra row for the summary, e.g. 4 splits give 5 rows; a
            // race in progress shows only its splits.
            if (!calculator.isRaceInProgress()) {
                ret += 1;
            }
        }

        return ret;
    }

    private void setLabel(TextView t, double val) {
        // The unknown-delta value is matched exactly.
        if (val == SplitsDeltaCalculator.UnknownSplitDelta) {
            t.setText("--.--");
            t.setTextColor(noDataColor);
        } else {
            // The magnitude is formatted and the sign is added in front, e.g. -0.42 shows "-" plus
            // 0.42 in green.
            t.setText((val < 0 ? "-" : "") + TimeString.stringWithTimeInterval(Math.abs(val), false));
            t.setTextColor((val < 0) ? goodColor : badColor);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup root) {
        if (convertView == null) {
            convertView = View.inflate(realView.getContext(), R.layout.meet_results_row, null);
        }

        TextView lap = (TextView) convertView.findViewById(R.id.lap);
        TUTextView entrySplit = (TUTextView) convertView.findViewById(R.id.previous);
        TextView split = (TextView) convertView.findViewById(R.id.newsplit);
        TextView delta = (TextView) convertView.findViewById(R.id.delta);
        TextView running = (TextView) convertView.findViewById(R.id.runtime);
        View sumline = convertView.findViewById(R.id.sumline);

        if (position < splits.size()) {
            sumline.setVisibility(View.GONE);
            convertView.setBackgroundColor(Color.WHITE);
            Split s = splits.get(position);
            lap.setText(String.format("%d", s.getLap()));
            double t = calculator.entrySplitForLap(s.getLap());
            // Entry splits that are not official are shown in italics.
            if (!calculator.oldSplitsAreOfficial()) {
                entrySplit.makeItalic();
            }

            if (t == SplitsDeltaCalculator.UnknownSplitDelta) {
                entrySplit.setText("--.--");
            } else {
                entrySplit.setText(TimeString.stringWithTimeInterval(calculator.entrySplitForLap(s.getLap()), false));
            }
            // Times are stored in hundredths, so 3125 becomes 31.25 s before formatting.
            split.setText(TimeString.stringWithTimeInterval(s.getLapTime() / 100.0, false));
            running.setText(TimeString.stringWithTimeInterval(s.getAbsTime() / 100.0, false));
            setLabel(delta, calculator.newVsOldDelta(s.getLap()));

        } else {
            sumline.setVisibility(View.VISIBLE);
            convertView.setBackgroundColor(Color.LTGRAY);
            lap.setText("");
            running.setText("");

            // In the summary row, the last split's running time is the final time; with no splits
            // the split cell keeps its previous text.
            Split s = (splits.size() > 0) ? splits.get(splits.size() - 1) : null;
            if (s != null) {
                split.setText(TimeString.stringWithTimeInterval(s.getAbsTime() / 100.0, false));
            }

            // A positive entry time means one is known. The delta is the final time minus the
            // entry time, e.g. 6012 - 6200 = -188, shown as -1.88 in green.
            if (s != null && entry.getEntryTime() > 0) {
                entrySplit.setText(TimeString.stringWithTimeInterval(entry.getEntryTime() / 100.0, false));
                final int oldSplit = s.getAbsTime() - entry.getEntryTime();
                setLabel(delta, oldSplit / 100.0);
            } else {
                entrySplit.setText("--:--");
                delta.setText("--:--");
            }
        }

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return splits.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the item id.
        return position;
    }
}
