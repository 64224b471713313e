/*
 * Exercises the tuner screen: listening to the microphone, the needle and readout, the string
 * buttons, the tuning dialog, the speaker, the idle timeout, the rate dialog, interstitials and
 * loading events. open grants the microphone permission, builds a TunerActivity from an optional
 * intent and caches it along with its TunerView; a second open replaces both. playTone feeds
 * Robolectric's AudioRecord a sine wave. hear waits until the recorder's fifo holds one analysis
 * window and then calls the recorder's periodic callback itself. becomePro is shared with
 * SettingsTest.
 */
package com.norvelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanrenex.events.EventHideLoading;
import com.lanrenex.events.EventLoadedAndShown;
import com.lanrenex.events.EventShowLoading;
import com.norvelia.analyzer.AnalyticalRecorder;
import com.norvelia.logic.Persistent;
import com.norvelia.logic.Tuning;
import com.norvelia.notification.NotificationUtils;
import com.norvelia.util.Fomento;
import com.norvelia.util.Helper;
import com.norvelia.util.TuningPrefs;
import com.norvelia.view.Dialogs;
import com.norvelia.view.TunerView;

import aurelienribon.tweenengine.Tween;

import org.apache.commons.collections.Buffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.util.HashSet;
import java.util.Set;

public class TunerActivityTest extends AppTest {

    private ActivityController<TunerActivity> controller;
    private TunerActivity tuner;
    private TunerView view;

    /**
     * A null intent is a plain launch; the extras in the other tests choose the rate-dialog or
     * notification paths.
     */
    private void open(Intent intent) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(TunerActivity.class, intent).setup();
        tuner = controller.get();
        view = tuner.tunerView;
        idle(0);
    }

    /**
     * Sets both the purchase that BillingClient will return and the saved isPro flag, so pro
     * checks pass whichever of the two they read.
     */
    static void becomePro() {
        BillingClient.purchases.add(new Purchase("pro.version.tuner", "token", true));
        Persistent.getPersistent().isPro = true;
        Persistent.getPersistent().save();
    }

    /** A microphone hearing a steady tone, as 16-bit samples at 44100 Hz. */
    private static void playTone(double hz) {
        // Must be called before open, so that the recorder built then reads this source.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Runs on across calls, so each buffer continues the wave with no jump in phase.
            private long sample;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Blocks until the microphone has heard that much, as a device's does.
                try {
                    // This sleeps for the buffer's playing time: 4096 bytes is 2048 samples, and
                    // 2048 * 1000 / 44100 = 46 ms.
                    Thread.sleep(sizeInBytes / 2 * 1000L / 44100);
                } catch (InterruptedException e) {
                    // An interrupted read reports 0 bytes, for example when the recorder thread is
                    // stopped.
                    return 0;
                }
                // Each 16-bit sample takes two bytes; the i + 1 bound leaves a trailing odd byte
                // unwritten.
                for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2) {
                    // Amplitude 8000 of 32767 stays clear of clipping; at 440 Hz one cycle lasts
                    // about 100.2 samples.
                    short value = (short) (8000 * Math.sin(2 * Math.PI * hz * sample++ / 44100));
                    // Little-endian: the low byte comes first, so 8000 (0x1F40) is written as 0x40
                    // and then 0x1F.
                    audioData[i] = (byte) value;
                    audioData[i + 1] = (byte) (value >> 8);
                }
                // The whole requested size is always reported as read.
                return sizeInBytes;
            }
        });
    }

    /** Waits until the recorder has a window of the tone, then tells it, as the device does. */
    private void hear() throws Exception {
        // The recorder's private fifo is read by name through Host.get.
        Buffer heard = (Buffer) Host.get(tuner.recorder, "fifo");
        // This waits at most 500 × 10 ms = 5 s and stops as soon as one window has been collected.
        for (int wait = 0; heard.size() < AnalyticalRecorder.ANALYSED_DATA_WINDOW && wait < 500; wait++) {
            Thread.sleep(10);
        }
        // Robolectric's AudioRecord does not fire the periodic notification; the device would.
        tuner.recorder.onPeriodicNotification(tuner.recorder.getAudioRecorder());
    }

    @Test
    public void aPlayedNoteMovesTheNeedleAndTheReadout() throws Exception {
        playTone(440);
        open(null);
        // Button 3 is the A4 string, so the 440 Hz tone falls within its range.
        view.getButton(3).performClick();
        hear();
        // The tolerance of ±4 Hz allows for the analysis resolution.
        assertEquals(440, tuner.recorder.getMainFrequency(), 4);
        // Two ticks let the view take the recorder's frequency as its savedFreq.
        idle(TunerActivity.TICK * 2);
        assertEquals(440, (float) Host.get(view, "savedFreq"), 4);

        // In tune, the readout turns green; the labels drawn after it stay white.
        view.setCurrentFrequency(440, false);
        // Real time has to pass before the view is drawn, in addition to the Robolectric idle that
        // follows.
        Thread.sleep(300);
        idle(0);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(Color.WHITE, ((Paint) Host.get(view, "textPaint")).getColor());
    }

    @Test
    public void listeningStopsOffScreenAndARunningRecordingIsKept() throws Exception {
        // Threads alive before the tuner opens, so that the new needle ticker can be told apart
        // from them.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        open(null);
        AudioRecord record = tuner.recorder.getAudioRecorder();
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
        Object loop = Host.get(tuner.recorder, "recorderThread");
        // refresh during recording must keep the same recorder thread rather than start another.
        tuner.recorder.refresh();
        assertSame(loop, Host.get(tuner.recorder, "recorderThread"));

        controller.pause();
        // Pausing stops the same AudioRecord, and resuming restarts it instead of creating a new
        // one.
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());
        controller.resume();
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());

        // The needle's ticker ends with the screen.
        Thread ticker = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                // This matches any frame of TunerView or its inner classes, since their names
                // start with TunerView's name. If no such thread is found, ticker stays null and
                // the join throws.
                if (!before.contains(thread) && frame.getClassName().startsWith(TunerView.class.getName())) {
                    ticker = thread;
                }
            }
        }
        // After destroy the ticker gets up to 1 s to end.
        controller.pause().stop().destroy();
        ticker.join(1000);
        assertFalse(ticker.isAlive());
    }

    @Test
    public void withoutThePermissionTheTunerAsksAndDoesNotListen() {
        // No permission is granted here, so setup must request RECORD_AUDIO and leave recorder
        // null.
        tuner = Robolectric.buildActivity(TunerActivity.class).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(tuner).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(tuner.recorder);
    }

    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            throw new IllegalStateException("microphone in use");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aMicrophoneInUseIsSaid() {
        open(null);
        assertNull(tuner.recorder);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's closeButtonMic dismisses it.
        dialog.findViewById(R.id.closeButtonMic).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * AudioRecord.getMinBufferSize reports ERROR_BAD_VALUE when no format is supported, so opening
     * ends in the same microphone-in-use dialog.
     */
    @Implements(AudioRecord.class)
    public static class NoRecordingFormat {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
            return AudioRecord.ERROR_BAD_VALUE;
        }
    }

    @Test
    @Config(shadows = NoRecordingFormat.class)
    public void aMicrophoneThatOpensInNoFormatIsSaidToBeInUse() {
        open(null);
        assertNull(tuner.recorder);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aPitchOutsideTheStringKeepsTheNeedleAndSilenceParksIt() throws Exception {
        open(null);
        view.getButton(3).performClick();
        view.setCurrentFrequency(445, false);
        // 600 Hz lies outside the A4 string's range and is ignored, so the tween still targets
        // 445.
        view.setCurrentFrequency(600, false);
        assertEquals(445, ((Tween) Host.get(view, "tweenInterval")).getTargetValues()[0], 0.01);
        // Zero counts as silence and parks the needle below the low bound: 415.3 − 5 = 410.3.
        view.setCurrentFrequency(0, false);
        // Slides to below the string's low bound, G#4.
        assertEquals(415.3 - 5, ((Tween) Host.get(view, "tweenInterval")).getTargetValues()[0], 0.01);
    }

    @Test
    public void stringButtonsPickTheStringAndAutoTuningIsForProUsers() throws Exception {
        // defaultAutoTuning is true but the user has not paid, so auto tune stays off and only the
        // pressed button (E4) is checked.
        Persistent.getPersistent().defaultAutoTuning = true;
        open(null);
        view.getButton(2).performClick();
        assertEquals("E4", view.getSelectedString());
        assertTrue(((ToggleButton) view.getButton(2)).isChecked());
        assertFalse(((ToggleButton) view.getButton(0)).isChecked());
        assertFalse(view.isAutoTune());

        becomePro();
        // Set again after becomePro, before the second open reads it.
        Persistent.getPersistent().defaultAutoTuning = true;
        // A flat A string: 437 Hz is A4, not G4.
        playTone(437);
        open(null);
        assertTrue(view.isAutoTune());
        hear();
        idle(TunerActivity.TICK * 2);
        assertEquals("A4", view.getSelectedString());
        assertTrue(((ToggleButton) view.getButton(3)).isChecked());
    }

    @Test
    public void aTuningChosenInTheDialogIsShownAndKept() {
        open(null);
        tuner.findViewById(R.id.tuningName).performClick();
        idle(0);
        // The tuning dialog is reached through the static Dialogs.dialog; its row 1 is "Low G" and
        // is saved as position 2.
        RecyclerView list = (RecyclerView) Dialogs.dialog.findViewById(R.id.tuningsRecyclerView);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertFalse(Dialogs.dialog.isShowing());
        assertEquals("Low G", view.getTuning().name);
        assertEquals("Low G", ((TextView) tuner.findViewById(R.id.tuningName)).getText().toString());
        assertEquals(2, TuningPrefs.get().getSavedPosition());

        // A new tuner restores the saved tuning and selects its G3 string.
        open(null);
        assertEquals("Low G", view.getTuning().name);
        assertEquals("G3", view.getSelectedString());
    }

    @Test
    public void theSpeakerPlaysTheSelectedString() {
        // Every sound reports a duration of 1000 ms, so the 1100 ms idle carries playback past its
        // end and isSpeakerClicked resets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        open(null);
        view.getButton(1).performClick();
        view.speakerButton.performClick();
        assertTrue(view.isSpeakerClicked);
        idle(1100);
        assertFalse(view.isSpeakerClicked);
    }

    @Test
    public void everyStringOfEveryTuningHasItsNote() {
        open(null);
        for (Tuning tuning : Helper.getTunings()) {
            for (String note : tuning.frequencies) {
                // getIdentifier returns 0 when no raw sound exists for the note; the note is the
                // failure message.
                String sound = Helper.replaceSoundName(Tuning.parseDoublePairNotes(note)).toLowerCase();
                assertNotEquals(note, 0, tuner.getResources().getIdentifier(sound, "raw", tuner.getPackageName()));
            }
        }
    }

    @Test
    public void theHelpButtonExplains() {
        open(null);
        view.helpButton.performClick();
        assertEquals(tuner.getString(R.string.help_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anIdleTunerShutsUnlessAStringIsPressed() {
        open(null);
        // 1000 ms before the timeout a string is pressed; after 2000 ms more, the original timeout
        // has passed, yet the press has restarted the timer, so the tuner is still open.
        idle(TunerActivity.IDLE_TIMEOUT - 1000);
        view.getButton(1).performClick();
        idle(2000);
        assertFalse(tuner.isFinishing());
        idle(TunerActivity.IDLE_TIMEOUT);
        assertTrue(tuner.isFinishing());
    }

    @Test
    public void theRateDialogSendsToTheStoreOnce() {
        open(new Intent(app, TunerActivity.class).putExtra(SplashActivity.KEY_SHOULD_DISPLAY_RATE_DIALOG, true));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("market://details?id=com.norvelia", shadowOf(tuner).getNextStartedActivity().getDataString());
        // The "calificar" preferences keep KEY_DONT_SHOW_AGAIN, so the dialog is not offered
        // again.
        assertTrue(app.getSharedPreferences("calificar", 0).getBoolean("KEY_DONT_SHOW_AGAIN", false));
    }

    @Test
    public void aStartFromTheNotificationLoadsTheInterstitial() throws Exception {
        open(new Intent(app, TunerActivity.class).putExtra(NotificationUtils.KEY_OPEN_FROM_NOTIFICATION, true));
        assertTrue(Persistent.getPersistent().openFromNotification);
        assertTrue(FirebaseCrashlytics.getInstance().logs.contains("initInterstitial"));
        // The stand-in found no ad, so none is shown.
        assertTrue(Fomento.get().adDoneLoading);

        // A loaded ad is shown once; the next start from a notification loads a new one.
        int[] shown = {0};
        // The Class argument names the class that declares the mInterstitialAd field.
        Host.set(Fomento.get(), Fomento.class, "mInterstitialAd", new InterstitialAd() {
            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            }

            @Override
            public void show(Activity activity) {
                shown[0]++;
            }
        });
        // Cleared so that the log check below sees only the two following opens.
        FirebaseCrashlytics.getInstance().logs.clear();
        open(new Intent(app, TunerActivity.class).putExtra(NotificationUtils.KEY_OPEN_FROM_NOTIFICATION, true));
        open(new Intent(app, TunerActivity.class).putExtra(NotificationUtils.KEY_OPEN_FROM_NOTIFICATION, true));
        // The injected ad is shown once; the second open then loads afresh, finds none, and logs
        // the failure.
        assertEquals(1, shown[0]);
        assertTrue(FirebaseCrashlytics.getInstance().logs.contains("Splash Screen interstitial: Load failed!"));
    }

    @Test
    public void theLoadingViewFollowsTheEvents() {
        open(null);
        // Events posted on the app's bus switch the loading view: show makes it visible, while
        // hide or loaded-and-shown hides it.
        App.get().bus().post(new EventShowLoading());
        assertEquals(View.VISIBLE, tuner.loadingView.getVisibility());
        App.get().bus().post(new EventHideLoading());
        assertEquals(View.GONE, tuner.loadingView.getVisibility());
        App.get().bus().post(new EventShowLoading());
        App.get().bus().post(new EventLoadedAndShown());
        assertEquals(View.GONE, tuner.loadingView.getVisibility());

        // After GDPR consent, a pause and resume must report the screen as "TunerActivity" to
        // analytics.
        App.get().confirmGdprConsent();
        controller.pause().resume();
        assertTrue(App.get().getAnalytics().screens.contains("TunerActivity"));
    }
}
