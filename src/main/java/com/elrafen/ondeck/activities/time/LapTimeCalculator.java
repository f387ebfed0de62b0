/*
 * Turns a target race time and distance into average 25, 50 and 100 split times, which
 * AveragedLapTime computes and formats. The target time is held in hundredths of a second in
 * targetTime. onItemSelected rebuilds it from four spinners, and a distance change scales it by
 * the ratio of the new distance to the old one, then writes it back to the spinners with
 * copyTimeToPicker. Course selection enables either the yard or the meter distance buttons and
 * moves a long distance to its counterpart (400/500, 800/1000, 1500/1650), always ending in
 * distanceChanged. onActivityCameToTop relies on the views and spinners set up in populateView.
 */
package com.elrafen.ondeck.activities.time;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elrafen.constants.Course;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.util.AveragedLapTime;
import com.elrafen.ondeck.widget.RadioButtonController;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

public class LapTimeCalculator extends NestedActivity implements
        View.OnClickListener, AdapterView.OnItemSelectedListener
{
    private TextView avg25time;
    private TextView avg50time;
    private TextView avg100time;
    private Spinner hourSpinner;
    private Spinner minSpinner;
    private Spinner secSpinner;
    private Spinner hSecSpinner;
    /**
     * Race distance matching the checked distance button; distanceChanged uses it as the old
     * distance when computing the scale ratio.
     */
    private int distance = 200;
    /**
     * Target time in hundredths of a second: 120 * 100 + 50 = 12050, that is 2:00.50 for the
     * default 200.
     */
    private int targetTime = 120 * 100 + 50;
    /**
     * Starting course; onActivityCameToTop checks the matching radio button and applies its
     * distance rules.
     */
    private Course selectedCourse = Course.SCY;

    private RadioButtonController buttonController;

    public LapTimeCalculator(OnDeckTabActivity manager, ViewGroup parent)
    {
        super(manager, R.layout.lap_time_calculator, parent);
    }

    @Override
    public void populateView(View myView)
    {
        this.avg25time = (TextView) this.findViewById(R.id.avg_25_time);
        this.avg50time = (TextView) this.findViewById(R.id.avg_50_time);
        this.avg100time = (TextView) this.findViewById(R.id.avg_100_time);

        // onClick reads the distance from each button's label, so these labels must be plain
        // integers.
        buttonController = new RadioButtonController(
                this.findViewById(R.id.lap_time_distance_buttons));
        buttonController.setOnClickListener(this);

        // All four spinners share one listener, and onItemSelected reads every spinner whichever
        // one fired.
        this.hourSpinner = (Spinner) this
                .findViewById(R.id.lap_timer_spinner_hours);
        this.hourSpinner.setOnItemSelectedListener(this);
        this.minSpinner = (Spinner) this
                .findViewById(R.id.lap_timer_spinner_minutes);
        this.minSpinner.setOnItemSelectedListener(this);
        this.secSpinner = (Spinner) this
                .findViewById(R.id.lap_timer_spinner_seconds);
        this.secSpinner.setOnItemSelectedListener(this);
        this.hSecSpinner = (Spinner) this
                .findViewById(R.id.lap_timer_spinner_hundredths);
        this.hSecSpinner.setOnItemSelectedListener(this);

        // A spinner position is used directly as its numeric value, both here and in
        // onItemSelected, so each array must list values from 0 upward without gaps.
        ArrayAdapter<CharSequence> hourAdapter = ArrayAdapter
                .createFromResource(getActivity(), R.array.hours,
                        R.layout.spinner);
        hourAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hourSpinner.setAdapter(hourAdapter);

        ArrayAdapter<CharSequence> minAdapter = ArrayAdapter
                .createFromResource(getActivity(), R.array.minutes,
                        R.layout.spinner);
        minAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        minSpinner.setAdapter(minAdapter);

        ArrayAdapter<CharSequence> secAdapter = ArrayAdapter
                .createFromResource(getActivity(), R.array.seconds,
                        R.layout.spinner);
        secAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        secSpinner.setAdapter(secAdapter);

        ArrayAdapter<CharSequence> hSecAdapter = ArrayAdapter
                .createFromResource(getActivity(), R.array.hundredths,
                        R.layout.spinner);
        hSecAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hSecSpinner.setAdapter(hSecAdapter);

        // The adapters must be set first so that setSelection has items to select.
        copyTimeToPicker();
    }

    @Override
    public void onActivityCameToTop()
    {
        int btn = 0;
        // Maps the stored course to its radio button so the group shows the current state when the
        // screen returns.
        switch (this.selectedCourse) {
            case LCM:
                btn = R.id.lap_time_calc_button_LCM;
                break;
            case SCM:
                btn = R.id.lap_time_calc_button_SCM;
                break;
            case SCY:
                btn = R.id.lap_time_calc_button_SCY;
                break;
        }

        RadioGroup rg = (RadioGroup) findViewById(R.id.lap_time_course_btns);
        rg.check(btn);

        // With the distance unchanged, the ratio is 1.0, so this only re-enables buttons and
        // refreshes the spinners and estimates.
        updateForCourse();
    }

    private void scaleTime(Float ratio)
    {
        // The cast truncates toward zero. Going from 200 to 400 gives 12050 * 2.0 = 24100, that is
        // 4:01.00.
        int newTime = (int) (targetTime * ratio);
        // scaled times of 3 hours or more are rejected.
        if (newTime / (100 * 60 * 60) > 2) {
            Context context = getActivity().getApplicationContext();
            CharSequence text = getResources().getText(R.string.select_smaller);
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(context, text, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else {
            targetTime = newTime;
        }
    }

    private void copyTimeToPicker()
    {
        // Splits hundredths into spinner positions. For 24100: hours 0, minutes 24100 / 6000 = 4,
        // seconds 241 % 60 = 1, hundredths 0.
        int hoursPosition = targetTime / (3600 * 100);
        int minutesPosition = (targetTime / (60 * 100)) % 60;
        int secondsPosition = (targetTime / 100) % 60;
        int hSecPosition = targetTime % 100;
        this.hourSpinner.setSelection(hoursPosition);
        this.minSpinner.setSelection(minutesPosition);
        this.secSpinner.setSelection(secondsPosition);
        this.hSecSpinner.setSelection(hSecPosition);
    }

    private void updateEstimates()
    {
        AveragedLapTime tm = new AveragedLapTime(distance, targetTime);
        avg25time.setText(tm.getStrTime25());
        avg50time.setText(tm.getStrTime50());
        avg100time.setText(tm.getStrTime100());
    }

    /**
     * Keeps the pace constant across distances. The ratio comes from the old distance, so the time
     * must be scaled before the spinners and estimates are refreshed.
     */
    public void distanceChanged(int newDistance)
    {
        int oldDistance = distance;
        distance = newDistance;

        Float ratio = Float.valueOf(((float) distance) / oldDistance);
        scaleTime(ratio);
        copyTimeToPicker();
        updateEstimates();
    }

    @Override
    public void onClick(View v)
    {
        // Integer.parseInt throws NumberFormatException if the label is not all digits.
        int dist = Integer.parseInt(((Button) v).getText().toString());
        distanceChanged(dist);
    }

    public void onClickSCY(View v)
    {
        Log.d("LapTimeCalculator", "onClickSCY");
        // Acts only on a real course change, so a repeated tap does not rescale or recheck
        // buttons.
        if (this.selectedCourse != Course.SCY) {
            this.selectedCourse = Course.SCY;
            updateForCourse();
        }
    }

    public void onClickSCM(View v)
    {
        Log.d("LapTimeCalculator", "onClickSCM");
        if (this.selectedCourse != Course.SCM) {
            this.selectedCourse = Course.SCM;
            updateForCourse();
        }
    }

    public void onClickLCM(View v)
    {
        Log.d("LapTimeCalculator", "onClickLCM");
        if (this.selectedCourse != Course.LCM) {
            this.selectedCourse = Course.LCM;
            updateForCourse();
        }
    }

    private void updateForCourse()
    {
        Button btn500 = (Button) findViewById(R.id.lap_time_calc_button_500);
        Button btn1000 = (Button) findViewById(R.id.lap_time_calc_button_1000);
        Button btn1650 = (Button) findViewById(R.id.lap_time_calc_button_1650);
        Button btn400 = (Button) findViewById(R.id.lap_time_calc_button_400);
        Button btn800 = (Button) findViewById(R.id.lap_time_calc_button_800);
        Button btn1500 = (Button) findViewById(R.id.lap_time_calc_button_1500);

        // Yard distances (500, 1000, 1650) are enabled only for SCY, and meter distances (400,
        // 800, 1500) only for SCM and LCM.
        btn500.setEnabled(this.selectedCourse == Course.SCY);
        btn1000.setEnabled(this.selectedCourse == Course.SCY);
        btn1650.setEnabled(this.selectedCourse == Course.SCY);
        btn400.setEnabled(this.selectedCourse != Course.SCY);
        btn800.setEnabled(this.selectedCourse != Course.SCY);
        btn1500.setEnabled(this.selectedCourse != Course.SCY);

        // Other distances carry over unchanged. For example, 1500 on SCM switched to SCY becomes
        // 1650, giving a ratio of 1.1 and scaling 12050 to 13255.
        int newDist = this.distance;
        if (this.selectedCourse == Course.SCY)
            switch (this.distance) {
                case 400:
                    newDist = 500;
                    this.buttonController
                            .check(R.id.lap_time_calc_button_500);
                    break;
                case 800:
                    newDist = 1000;
                    this.buttonController
                            .check(R.id.lap_time_calc_button_1000);
                    break;
                case 1500:
                    newDist = 1650;
                    this.buttonController
                            .check(R.id.lap_time_calc_button_1650);
                    break;
            }
        else
            switch (this.distance) {
                case 500:
                    newDist = 400;
                    this.buttonController
                            .check(R.id.lap_time_calc_button_400);
                    break;
                case 1000:
                    newDist = 800;
                    this.buttonController
                            .check(R.id.lap_time_calc_button_800);
                    break;
                case 1650:
                    newDist = 1500;
                    this.buttonController
                            .check(R.id.lap_time_calc_button_1500);
                    break;
            }

        // Called even when newDist equals distance, so the spinners and estimates are refreshed on
        // every course update.
        distanceChanged(newDist);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position,
            long id)
    {
        int targetHours = hourSpinner.getSelectedItemPosition();
        int targetMins = minSpinner.getSelectedItemPosition();
        int targetSecs = secSpinner.getSelectedItemPosition();
        int targetHsecs = hSecSpinner.getSelectedItemPosition();

        // Rebuilds hundredths from all four positions. For 0, 4, 1, 0: 0 + 24000 + 100 + 0 =
        // 24100.
        targetTime = (targetHours * 3600) * 100 + (targetMins * 60) * 100
                + (targetSecs) * 100 + targetHsecs;
        this.updateEstimates();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // no action.
    }
}
