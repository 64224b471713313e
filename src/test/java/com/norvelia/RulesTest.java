/*
 * Exercises the logic classes without activities: an Analyzer over a CircularFifoBuffer fed a
 * synthetic sine, an Interpolator traced step by step, the tunings Constants builds for English,
 * one hand-built Tuning under solfeggio and left-hand mode, and the reminder period read back
 * through NotificationPrefs. Shared state in Persistent and App memory is changed in place for the
 * test that needs it.
 */
package com.norvelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvelia.analyzer.AnalyticalRecorder;
import com.norvelia.analyzer.Analyzer;
import com.norvelia.logic.Constants;
import com.norvelia.logic.Interpolator;
import com.norvelia.logic.Persistent;
import com.norvelia.logic.Tuning;
import com.norvelia.notification.NotificationPrefs;
import com.norvelia.notification.NotificationUtils;
import com.norvelia.util.Helper;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.junit.Test;

import java.util.Arrays;

/** The rules the jobs rest on: pitch finding, smoothing, the tunings and the reminder's period. */
public class RulesTest extends AppTest {

    @Test
    public void theAnalyzerFindsATonesPitchAndNoneInSilence() {
        // Circular: once full, each add drops the oldest sample.
        Buffer samples = new CircularFifoBuffer(0x4000);
        Analyzer analyzer = new Analyzer(samples, AnalyticalRecorder.ANALYSED_DATA_WINDOW);
        analyzer.setMinMax(100, 1000);
        for (int i = 0; i < AnalyticalRecorder.ANALYSED_DATA_WINDOW; i++) {
            // A sine of amplitude 8000 at 262 Hz, taking 44100 samples per second, filling one
            // analysis window.
            samples.add((float) (8000 * Math.sin(2 * Math.PI * 262 * i / 44100)));
        }
        // Within 1%, here ±2.62 Hz.
        assertEquals(262, analyzer.perform(), 262 * 0.01);

        // A full window of zeros follows the tone.
        for (int i = 0; i < AnalyticalRecorder.ANALYSED_DATA_WINDOW; i++) {
            samples.add(0f);
        }
        assertEquals(0, analyzer.perform(), 0);
        // A second call over the same silence also gives 0.
        assertEquals(0, analyzer.perform(), 0);
    }

    @Test
    public void theInterpolatorSmoothsAndGivesUpAfterTooManyMisses() {
        Interpolator interpolator = new Interpolator(0.3, 2);
        // The first reading is taken as it is.
        assertEquals(100, interpolator.smooth(100), 0);
        // 100 + 0.3 × (110 − 100) = 103.
        assertEquals(103, interpolator.smooth(110), 1e-9);
        interpolator.smooth(-1);
        interpolator.smooth(-1);
        // Two misses stay within the limit of 2 and leave the value alone: 103 + 0.3 × 0 = 103.
        assertEquals(103, interpolator.smooth(103), 1e-9);
        interpolator.smooth(-1);
        interpolator.smooth(-1);
        // The third miss in a row passes the limit, giving NaN, which TunerActivity shows as 0.
        assertTrue(Double.isNaN(interpolator.smooth(-1)));
        // The next reading starts afresh.
        assertEquals(200, interpolator.smooth(200), 0);
    }

    @Test
    public void everyStringOfEveryTuningHasItsTargetInsideBoundsThatNoOtherStringShares() throws Exception {
        Constants.initializeLocalization(app, "en");
        for (Tuning tuning : Helper.getTunings()) {
            // Four strings each, which the index loops below rely on.
            assertEquals(tuning.name, 4, tuning.f.size());
            for (int i = 0; i < 4; i++) {
                // Each target frequency lies strictly inside its own range.
                assertTrue(tuning.name, tuning.fLow.get(i) < tuning.f.get(i) && tuning.f.get(i) < tuning.fHigh.get(i));
                for (int j = 0; j < i; j++) {
                    // For each pair one range ends at or below where the other starts, so a pitch
                    // falls in at most one string's range; e.g. 100–110 and 110–120 pass, 100–111
                    // and 110–120 fail.
                    assertTrue(tuning.name, tuning.fHigh.get(i) <= tuning.fLow.get(j) || tuning.fHigh.get(j) <= tuning.fLow.get(i));
                }
            }
        }
    }

    @Test
    public void notesAreNamedInSolfeggioAndReversedForTheLeftHand() throws Exception {
        Constants.initializeLocalization(app, "en");
        // Notation system 1 gives the solfeggio names the expected list holds.
        Persistent.getPersistent().notationSystem = 1;
        app.getMemory().setLeftHandMode(true);
        Tuning tuning = new Tuning("t", "", Arrays.asList("GG4", "C4", "E4", "F#4"), Arrays.asList("F4", "A#3", "D4", "E4"),
                Arrays.asList("A4", "D4", "F#4", "G#4"), "Ukulele", null);
        // Left-hand mode reverses the order: the first note, "GG4", comes last as "SolSol".
        assertEquals(Arrays.asList("Fa#", "Mi", "Do", "SolSol"), tuning.getNotationFrequencies());
        // The frequencies are reversed too: the last f is the one looked up for "G4", from the
        // first note "GG4".
        assertEquals(Constants.notedFrequencies.get("G4"), tuning.f.get(3));
    }

    @Test
    public void theReminderPeriodFollowsTheStoredRepeatValue() {
        NotificationPrefs.get().putNotificationRepeatValue(app.getResources().getStringArray(R.array.notifications_values)[1]);
        // Index 1 of notifications_values maps to a period of "7".
        assertEquals("7", NotificationUtils.getNotificationData(app).getString(NotificationUtils.KEY_NOTIFICATION_PERIOD));
        NotificationPrefs.get().putNotificationRepeatValue("unknown");
        // A stored value not in the list falls back to "1".
        assertEquals("1", NotificationUtils.getNotificationData(app).getString(NotificationUtils.KEY_NOTIFICATION_PERIOD));
    }
}
