/*
 * Checks what SplashActivity decides at launch: whether it holds on a dialog or passes on to the
 * tuner, and with which extras. launch builds a splash, idles it and returns the activity it
 * started, or null when the splash is still held by a dialog. notFirstStart clears firstStart and
 * saves it, which every later-start test needs before launching. Together the tests cover the
 * first-start microphone notice, the conditions that skip the ad wait, counting launches for the
 * rate dialog, and rebuilding a broken settings file.
 */
package com.norvelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.norvelia.logic.Persistent;
import com.norvelia.util.TuningPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class StartTest extends AppTest {

    /**
     * Kept in a field so a test can read what the splash started after a click inside its dialog.
     */
    private SplashActivity splash;

    private Intent launch() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(0);
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * The save is needed because Persistent is read again at each launch, and an unsaved change
     * could be lost, as with a rebuilt file.
     */
    private static void notFirstStart() {
        Persistent.getPersistent().firstStart = false;
        Persistent.getPersistent().save();
    }

    @Test
    public void firstStartShowsTheMicrophoneNoticeWhoseCloseOpensTheTuner() {
        // The tuning preferences and the notification channel must already exist before any
        // activity is built.
        assertNotNull(TuningPrefs.get());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(app.getString(R.string.channel_id)));

        // Null here means the splash started nothing and is waiting on the microphone notice.
        assertNull(launch());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.close).performClick();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TunerActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so a missing extra fails the check just as a true value would.
        assertFalse(next.getBooleanExtra(SplashActivity.KEY_SHOULD_DISPLAY_RATE_DIALOG, true));
        assertTrue(splash.isFinishing());
        // Reaching the tuner ends the first start.
        Robolectric.buildActivity(TunerActivity.class, next).setup();
        assertFalse(Persistent.getPersistent().firstStart);
    }

    @Test
    public void laterStartsWaitForTheInterstitialUnlessProOfflineOrAfterASettingsChange() {
        notFirstStart();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The progress bar stays visible while the splash waits for an interstitial.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progressbar).getVisibility());
        // The stand-in finds no ad; the splash goes on.
        assertEquals(TunerActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        app.getMemory().setSettingsChanged(true);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        // The splash consumes the settings-changed flag, so only one start skips the wait.
        assertFalse(app.getMemory().isSettingsChanged());

        // With no active network, the splash still goes on to the tuner.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(shadowOf(splash).getNextStartedActivity());

        Persistent.getPersistent().isPro = true;
        Persistent.getPersistent().firstStart = true;
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        // A pro user skips the first-start notice even though firstStart is true, so no dialog is
        // recorded.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theFifthLaunchAsksTheTunerForTheRateDialogUntilItIsAnswered() {
        notFirstStart();
        // Launches 1 to 4 must not ask for the rate dialog, and each uses a default of true so a
        // missing extra fails; the fifth must carry true.
        for (int i = 1; i < 5; i++) {
            assertFalse(launch().getBooleanExtra(SplashActivity.KEY_SHOULD_DISPLAY_RATE_DIALOG, true));
        }
        Intent fifth = launch();
        assertTrue(fifth.getBooleanExtra(SplashActivity.KEY_SHOULD_DISPLAY_RATE_DIALOG, false));
        Robolectric.buildActivity(TunerActivity.class, fifth).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);

        // "No, thanks" holds for the next start in the same process.
        ShadowAlertDialog.reset();
        Intent sixth = launch();
        assertFalse(sixth.getBooleanExtra(SplashActivity.KEY_SHOULD_DISPLAY_RATE_DIALOG, true));
        Robolectric.buildActivity(TunerActivity.class, sixth).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aTruncatedOrEmptySettingsFileIsRebuilt() throws Exception {
        File data = new File(app.getDir("persistenttuner", Context.MODE_PRIVATE), "data.json");
        // The JSON lacks its closing brace, so it cannot be parsed.
        Files.write(data.toPath(), "{\"isPro\":false,\"language\":1".getBytes());
        // As App.onCreate does at the start of a process.
        Persistent.initialize(app);
        // The truncated file is replaced by defaults, so language reads 0 rather than the written
        // 1.
        assertEquals(0, Persistent.getPersistent().language);

        Files.write(data.toPath(), new byte[0]);
        // An empty file is rebuilt as well; the splash then holds on a showing dialog, as it does
        // on a first start.
        assertNull(launch());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
