/*
 * Plain holder for one lap of a swim: its cumulative time, its own lap time, its 1-based lap
 * number, and an aligned lap number that is set later. Two static helpers turn cumulative split
 * values into per-lap durations and build Split lists from those durations.
 */
package com.elrafen.ondeck.db.entities;

import java.util.ArrayList;
import java.util.logging.Logger;

public class Split
{
    public static final Logger log = Logger.getLogger("Split");
    public int getLap()
    {
        return lap;
    }

    public int getAlignedLap()
    {
        return alignedLap;
    }

    public void setAlignedLap(int l)
    {
        this.alignedLap = l;
    }

    public int getAbsTime()
    {
        return absTime;
    }

    public int getLapTime()
    {
        return lapTime;
    }

    public Split(int abstm, int lapTm, int lap)
    {
        this.absTime = abstm;
        this.lapTime = lapTm;
        this.lap = lap;
    }

    public int lapTime;
    public int absTime;
    public int lap;
    public int alignedLap;


    /**
     * Turns cumulative splits into per-lap times. For example, splits {30, 62} with finalTime 95
     * give 30 and 32, and then 33 is appended for the last lap. A finalTime of 0 returns an empty
     * list whatever the splits are.
     */
    public static ArrayList<Integer> convertSplitValuesToLapTimes(int[] splits, int finalTime)
    {
        ArrayList<Integer> rv = new ArrayList<>();

        int lastSplit = 0;
        int tm = finalTime;
        if(tm != 0)
        {
            int absTm = 0;
            for(int split : splits)
            {
                int lapTime = split - lastSplit;
                lastSplit = split;

                rv.add(lapTime);

                absTm += lapTime;
                if(absTm != lastSplit)
                {
                    log.severe("Error converting splits to lap times...things don't add up");
                }

            }

            // If the last split already equals the final time, no extra lap is added.
            if(absTm < tm)
            {
                rv.add(tm - lastSplit);
            }

        }

        return rv;
    }

    /**
     * Accumulates the lap times back into absolute times. For example, 30, 32, 33 gives (abs 30,
     * lap 30, #1), (62, 32, #2) and (95, 33, #3). alignedLap stays 0 until it is set.
     */
    public static ArrayList<Split> makeSplitsFromValues(ArrayList<Integer> lapTimes)
    {
        ArrayList<Split> rv = new ArrayList<>();
        int tm = 0;
        int l = 1;
        for(Integer delta : lapTimes)
        {
            tm += delta;
            Split split = new Split(tm, delta, l++);
            rv.add(split);
        }

        return rv;
    }
}
