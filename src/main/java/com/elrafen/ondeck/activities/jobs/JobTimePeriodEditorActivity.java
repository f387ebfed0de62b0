/*
 * Edits one job time period's start and end date and time, its slot count and its points. The four
 * date and time handlers record which end and which part is being edited before opening a picker.
 * One listener, onDataSelected, then merges the picked value into the held Date, writes it into
 * the entity and keeps the end after the start. Text watchers on the slots and points fields
 * update local copies and the jtpChanged flag. That flag decides whether the save button is shown,
 * whether back reads Cancel or Done, and whether the screen may exit; saving or cancelling resets
 * it and updates the parent job editor's flag.
 */
package com.elrafen.ondeck.activities.jobs;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import com.elrafen.db.POM;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.activities.NestedActivityWithResults;
import com.elrafen.ondeck.db.entities.Job;
import com.elrafen.ondeck.db.entities.JobSignup;
import com.elrafen.ondeck.db.entities.JobTimePeriod;
import com.elrafen.ondeck.db.entities.Occasion;
import com.elrafen.ondeck.widget.TUButton;
import com.elrafen.ondeck.widget.TUEditText;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class JobTimePeriodEditorActivity extends
        NestedActivityWithResults<JobTimePeriod> implements OnDeckTabActivity.DialogListener<Date> {
    /**
     * Milliseconds in an hour; used to push the other end of the period one hour away when a pick
     * would leave the end not after the start.
     */
    private static final int ONE_HOUR = 60 * 60 * 1000;
    /**
     * Both formats are built once with the default locale at class load; the date pattern yields
     * weekday, month, day and year, the time pattern 12-hour time with an AM/PM marker.
     */
    private static final SimpleDateFormat fmtDate = new SimpleDateFormat(
            "EEE MMM d, yyyy", Locale.getDefault());
    private static final SimpleDateFormat fmtTime = new SimpleDateFormat(
            "hh:mm aaa", Locale.getDefault());
    private final POM pom;

    /**
     * Working copies shown on the four buttons; onActivityCameToTop replaces the constructors'
     * initial values with the entity's stored times.
     */
    private Date startTime, endTime;
    private JobTimePeriod tp;
    private final Occasion occasion;
    private final Job job;
    private int slots;
    private double points;
    private TUTextView occasionLabel, jobNameLabel;
    private TUButton startTimeButton, endTimeButton;
    private TUButton startDateButton, endDateButton;
    private TUEditText slotsTextField, pointsTextField;
    /**
     * Dirty flag read by updateLabels, onBackPressed, getBackButtonTitleResource and
     * canActivityExit.
     */
    private boolean jtpChanged = false;
    /**
     * Set by the four edit handlers just before a picker opens, so the single onDataSelected
     * callback knows which field the result belongs to.
     */
    private boolean editingTime;
    private boolean editingStart;
    /**
     * Parent editor whose jtpChanged flag is set after a successful save and cleared on cancel;
     * stays null when the four-argument constructor is used.
     */
    private JobEditorActivity controller;
    /**
     * Baseline that cancelChanges restores; refreshed after each successful save.
     */
    private Date origStartTime, origEndTime;

    /**
     * Unlike the other constructor, this one leaves controller null, so there is no parent editor
     * to notify. It also marks the period as changed from the start.
     */
    public JobTimePeriodEditorActivity(final POM em,
            final OnDeckTabActivity activity, final ViewGroup rootContainer,
            final JobTimePeriod tp) {
        super(activity, R.layout.job_time_period_editor, rootContainer);
        pom = em;
        this.tp = tp;
        job = this.tp.job.get(em);
        occasion = job.occasion.get(pom);
        // setHours changes only the hour, so the initial times are 9 and 10 o'clock on the
        // occasion's start day, with minutes and seconds taken from startDate.
        startTime = occasion.startDate.get();
        startTime.setHours(9);
        endTime = occasion.startDate.get();
        endTime.setHours(10);
        slots = this.tp.slots.get();
        points = this.tp.points.get();
        jtpChanged = true;
        origStartTime = this.tp.startTime.get();
        origEndTime = this.tp.endTime.get();
    }

    /**
     * Same setup as the other constructor, but links the parent job editor and starts with
     * jtpChanged false.
     */
    public JobTimePeriodEditorActivity(final POM em,
            final OnDeckTabActivity activity, final ViewGroup rootContainer,
            final JobTimePeriod tp, final JobEditorActivity jobEditor) {
        super(activity, R.layout.job_time_period_editor, rootContainer);
        pom = em;
        this.tp = tp;
        job = this.tp.job.get(em);
        occasion = job.occasion.get(pom);
        startTime = occasion.startDate.get();
        startTime.setHours(9);
        endTime = occasion.startDate.get();
        endTime.setHours(10);
        slots = this.tp.slots.get();
        points = this.tp.points.get();
        controller = jobEditor;
        origStartTime = this.tp.startTime.get();
        origEndTime = this.tp.endTime.get();
    }

    @Override
    public void populateView(final View v) {
        jobNameLabel = (TUTextView) findViewById(R.id.job_time_period_editor_job_label);
        occasionLabel = (TUTextView) findViewById(R.id.job_time_period_editor_event_label);
        startTimeButton = (TUButton) findViewById(R.id.job_time_period_editor_start_button_time);
        endTimeButton = (TUButton) findViewById(R.id.job_time_period_editor_end_button_time);
        startDateButton = (TUButton) findViewById(R.id.job_time_period_editor_start_button_date);
        endDateButton = (TUButton) findViewById(R.id.job_time_period_editor_end_button_date);
        slotsTextField = (TUEditText) findViewById(R.id.job_time_period_editor_slots_field);
        pointsTextField = (TUEditText) findViewById(R.id.job_time_period_editor_points_field);
        pointsTextField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(final CharSequence s, final int start,
                    final int before, final int count) {
                // The length check already covers the empty string, so the inner equals("") test
                // is never true. Input that does not parse yet, such as "." or "-", is ignored
                // until it does.
                String st = pointsTextField.getText().toString();
                if (st.length() != 0 && !st.equals("")) {
                    double d;
                    if (pointsTextField.getText().toString().equals("")) {
                        d = 0.0;
                    } else {
                        try {
                            d = Double.valueOf(pointsTextField.getText().toString());
                        } catch (final NumberFormatException e) {
                            return;
                        }
                    }
                    // Only a different value marks the period dirty; typing "5" and then "5.0"
                    // both parse to 5.0, so the second edit changes nothing.
                    if (d != points) {
                        JobTimePeriodEditorActivity.this.points = d;
                        jtpChanged = true;
                    }
                    updateLabels();
                }

            }

            public void beforeTextChanged(final CharSequence s,
                    final int start, final int count, final int after) {
            }

            public void afterTextChanged(final Editable s) {
            }
        });
        slotsTextField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(final CharSequence s, final int start,
                    final int before, final int count) {
                String st = slotsTextField.getText().toString();
                if (st.length() != 0 && !st.equals("")) {
                    // Values above 99 show an error and reset the text to "99"; that setText fires
                    // this watcher again, now taking the else branch, so typing 150 ends with
                    // slots at 99.
                    if ((Integer.valueOf(st)) > 99) {
                        showError(getResources().getString(
                                R.string.too_many_job_slots));
                        slotsTextField.setText("99");
                    } else {
                        int newSlots = Integer.valueOf(slotsTextField.getText()
                                .toString());
                        if (newSlots != slots) {
                            slots = newSlots;
                            jtpChanged = true;
                        }
                        updateLabels();
                    }

                }

            }

            public void beforeTextChanged(final CharSequence s,
                    final int start, final int count, final int after) {
            }

            public void afterTextChanged(final Editable s) {
            }
        });

        updateLabels();
    }

    /**
     * Marks the start date as the target; the picked Date comes back through onDataSelected.
     */
    public void editStartDate(final View v) {
        editingStart = true;
        editingTime = false;
        askForDate(this, startTime);
    }

    public void editEndDate(final View v) {
        editingStart = false;
        editingTime = false;
        askForDate(this, endTime);
    }

    public void editStartTime(final View v) {
        editingStart = true;
        editingTime = true;
        askForTime(startTime, this);
    }

    public void editEndTime(final View v) {
        editingStart = false;
        editingTime = true;
        askForTime(endTime, this);
    }

    @Override
    public void onDataSelected(final Date data) {
        if (editingStart) {
            Date date;
            if (editingTime) {
                // A time pick keeps the current calendar day and takes hour, minute and second
                // from the pick; a date pick keeps the current time of day and takes the day from
                // the pick.
                date = combineDateTime(startTime, data);
            } else {
                date = combineDateTime(data, startTime);
            }
            startTime = date;
            if (tp.startTime.get() != startTime) {
                jtpChanged = true;
            }
            tp.startTime.set(date);
            // A start at or after the stored end moves the end one hour later, e.g. start set to
            // 11:00 with end at 10:00 gives end 12:00.
            if (!date.before(tp.endTime.get())) {
                endTime = new Date(date.getTime() + ONE_HOUR);
                tp.endTime.set(endTime);
                jtpChanged = true;
            }
        } else { // ending date/time
            Date date;
            if (editingTime) {
                date = combineDateTime(endTime, data);
            } else {
                date = combineDateTime(data, endTime);
            }
            endTime = date;
            if (tp.endTime.get() != endTime) {
                jtpChanged = true;
            }
            tp.endTime.set(date);
            // Mirror of the start case: an end at or before the stored start moves the start one
            // hour earlier, e.g. end set to 8:00 with start at 9:00 gives start 7:00.
            if (!date.after(tp.startTime.get())) {
                startTime = new Date(date.getTime() - ONE_HOUR);
                tp.startTime.set(startTime);
                jtpChanged = true;
            }
        }
        relabelTimeButtons();
        updateLabels();
    }

    /**
     * Uses default-time-zone calendars; milliseconds stay as in date, e.g. date day D 09:15:00
     * with time 14:30:20 gives day D 14:30:20.
     */
    private Date combineDateTime(final Date date, final Date time) {
        final Calendar calD = Calendar.getInstance();
        calD.setTime(date);
        final Calendar calT = Calendar.getInstance();
        calT.setTime(time);
        calD.set(Calendar.HOUR_OF_DAY, calT.get(Calendar.HOUR_OF_DAY));
        calD.set(Calendar.MINUTE, calT.get(Calendar.MINUTE));
        calD.set(Calendar.SECOND, calT.get(Calendar.SECOND));
        return calD.getTime();
    }

    private void relabelTimeButtons() {
        startDateButton.setText(fmtDate.format(startTime).toString());
        endDateButton.setText(fmtDate.format(endTime).toString());
        startTimeButton.setText(fmtTime.format(startTime).toString());
        endTimeButton.setText(fmtTime.format(endTime).toString());
    }

    /**
     * Counts the period's non-deleted signups, rejects zero slots or fewer slots than signups (5
     * signups and 3 slots shows too_many_vol with 5 and 3), otherwise applies slots and renumbers
     * signups; points are checked only when the slots are accepted.
     */
    void editSlotsAndPoints(final int slots, final double points) {
        JobSignup su = new JobSignup(null, false);
        int vols = pom.getEntityCount(su, new MatchCriteria[]{su.timePeriod.equalCriteria(tp.id
                .get()), su.isDeletedCriteria(false)});
        if (slots == 0) {
            showMessage(getResources().getString(R.string.slots_zero));
        } else if (vols > slots) {
            showMessage(String.format(
                    getResources().getString(R.string.too_many_vol), vols,
                    slots));
        } else {
            tp.slots.set(slots);
            tp.renumberSignupsAfterSlotChange(pom);
            jtpChanged = true;
            updateLabels();
            boolean pointsOK = false;
            // Points must lie in [0, 100); 100 or -1 shows invalid_points, but the new slot count
            // set above stays applied.
            if (points >= 0 && points < 100) {
                try {
                    tp.points.set(points);
                    pointsOK = true;
                } catch (final Exception e) {
                }
            }
            if (!pointsOK) {
                showMessage(getResources().getString(R.string.invalid_points));
            }
        }
    }

    /**
     * The back button is always shown; the save button only while there are unsaved changes.
     */
    private void updateLabels() {
        MainMenu.showBackButton(true);
        MainMenu.showExtraNav(jtpChanged);
    }

    @Override
    public void onDataCancelled() {

    }

    @Override
    public void onBackPressed(final boolean wasHardWareButton) {
        // When nothing has changed, this handler does nothing; otherwise a yes answer discards the
        // changes through cancelChanges.
        if (jtpChanged) {
            askYesNo(getResources().getString(R.string.jobs_unsaved),
                    new OnDeckTabActivity.DialogListener<Boolean>() {
                        @Override
                        public void onDataSelected(final Boolean yn) {
                            if (yn) {
                                cancelChanges();
                            }
                        }

                        @Override
                        public void onDataCancelled() {
                        }

                    });
        }
    }

    protected void cancelChanges() {
        // Cancelling clears the dirty flag on the parent editor too, and restores the entity's
        // start and end times to their loaded or last saved values.
        if (controller != null) {
            controller.jtpChanged = false;
        }
        tp.startTime.set(origStartTime);
        tp.endTime.set(origEndTime);
        startTime = origStartTime;
        endTime = origEndTime;
        relabelTimeButtons();
        jtpChanged = false;
        updateLabels();
    }

    @Override
    public int getBackButtonTitleResource() {
        return jtpChanged ? R.string.cancel : R.string.done;
    }

    @Override
    public void onActivityCameToTop() {
        super.onActivityCameToTop();
        occasionLabel.setText(occasion.name.get());
        jobNameLabel.setText(job.name.get());
        startTime = tp.startTime.get();
        endTime = tp.endTime.get();
        relabelTimeButtons();
        slotsTextField.setText(Integer.toString(tp.slots.get()));
        // Locale.US forces a '.' decimal separator, which Double.valueOf in the points watcher can
        // parse; a default-locale format could produce "1,50", which it could not.
        pointsTextField.setText(String.format(Locale.US, "%.2f", tp.points.get()));
        updateLabels();
    }

    @Override
    public int getHelpHTMLResource() {
        return R.string.jtp_help;
    }

    @Override
    public boolean canActivityExit() {
        return !jtpChanged;
    }

    @Override
    public void onExtraNavPressed() {
        // Shows a message and does not save if either field is empty or not a number. Save runs
        // even when editSlotsAndPoints rejected the values, so the earlier date edits are still
        // saved.
        int slots;
        double points;
        try {
            // An empty or non-numeric slots field shows the slots_zero message and nothing is
            // saved.
            slots = Integer.valueOf(slotsTextField.getText().toString());
        } catch (final NumberFormatException e) {
            showMessage(getResources().getString(R.string.slots_zero));
            return;
        }
        try {
            points = Double.parseDouble(pointsTextField.getText()
                    .toString());
        } catch (final NumberFormatException e) {
            showMessage(getResources().getString(R.string.invalid_points));
            return;
        }
        editSlotsAndPoints(slots, points);
        // Only a successful save clears the dirty flag, moves the cancel baseline to the saved
        // times and marks the parent editor as changed.
        if (pom.save(tp)) {
            jtpChanged = false;
            origStartTime = tp.startTime.get();
            origEndTime = tp.endTime.get();
            if (controller != null) {
                controller.jtpChanged = true;
            }
        }
        updateLabels();
    }

    @Override
    public int getNavButtonTitleResource() {
        return R.string.save;
    }
};
