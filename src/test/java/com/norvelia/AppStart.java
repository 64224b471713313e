package com.norvelia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android would, with Robolectric as the host: App, the launcher activity from
 * the manifest, the microphone notice, TunerActivity. Each screen is written to target/*.png.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Host.installProviders();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Host.snap(splash.getWindow().getDecorView(), "screen-1-splash");

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        Host.snap(notice.getWindow().getDecorView(), "screen-2-microphone-notice");
        notice.findViewById(R.id.close).performClick();

        // The user allows the microphone when TunerActivity asks.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity tuner = Robolectric.buildActivity(TunerActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Host.snap(tuner.getWindow().getDecorView(), "screen-3-tuner");
        System.out.println("Started " + tuner.getClass().getSimpleName() + "; screens in target/screen-*.png");
    }
}
