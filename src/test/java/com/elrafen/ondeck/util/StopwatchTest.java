/*
 * Drives Stopwatch through lap, undo, stop and reset on Robolectric's fake clock, and checks its
 * splits, lap counter and elapsed hundredths after each step. The split list is fetched once at
 * the start and checked throughout, so the stopwatch is expected to change that same list in
 * place.
 */
package com.elrafen.ondeck.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elrafen.ondeck.db.entities.Split;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {

    /**
     * Moves the shadowed system clock, so the stopwatch sees time pass without the test sleeping;
     * 1000 ms is 100 hundredths.
     */
    private static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    private static void assertSplit(Split s, int abs, int lapTime, int lap) {
        assertEquals(abs, s.getAbsTime());
        assertEquals(lapTime, s.getLapTime());
        assertEquals(lap, s.getLap());
    }

    @Test
    public void lapStopUndoAndReset() {
        Stopwatch w = new Stopwatch();
        ArrayList<Split> splits = w.getSplits();
        // A lap before startTiming records nothing.
        w.lap();
        assertTrue(splits.isEmpty());

        w.startTiming();
        advance(3000);
        w.lap();
        advance(3500);
        w.lap();
        assertEquals(2, splits.size());
        // 3000 ms then 3500 ms give 300 and 650 hundredths, so the second split's lap time is 650
        // - 300 = 350.
        assertSplit(splits.get(1), 650, 350, 2);
        assertEquals(3, w.getCurrentLap());

        // undo takes back the last lap and keeps running
        w.undo();
        assertEquals(1, splits.size());
        assertTrue(w.isRunning());

        // stop records the last lap and freezes the time
        advance(1000);
        w.stop();
        assertFalse(w.isRunning());
        // After the undo, the stop adds a new second split: 650 + 100 = 750 hundredths, and 750 -
        // 300 = 450 for the lap.
        assertSplit(splits.get(1), 750, 450, 2);
        advance(5000);
        assertEquals(750, w.getElapsedTimeHundreths());
        assertEquals(2, w.getCurrentLap());

        // undoing the stop runs on from the first start
        w.undo();
        assertTrue(w.isRunning());
        assertEquals(1, splits.size());
        // The 500 hundredths spent stopped count again: 750 + 500 = 1250.
        assertEquals(1250, w.getElapsedTimeHundreths());

        w.stop();
        w.reset();
        assertSame(splits, w.getSplits());
        assertTrue(splits.isEmpty());
        assertEquals(0, w.getElapsedTimeHundreths());

        // with no split, undo takes back the start
        w.startTiming();
        advance(200);
        w.undo();
        assertFalse(w.isRunning());
        assertEquals(0, w.getElapsedTimeHundreths());
    }
}
