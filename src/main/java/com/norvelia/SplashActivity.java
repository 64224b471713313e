/*
 * Shows a splash screen that decides how the user reaches TunerActivity. It goes there straight
 * away after a settings change, for pro users, when a rating prompt is pending, without network,
 * or on a first start below API 23. On a first start from API 23 up it first shows a microphone
 * notice dialog, and otherwise it requests an interstitial while a timed progress bar runs. Every
 * path ends in showNextScreen, which launches the prepared intent and finishes this activity. The
 * Fomento singleton's adDoneLoading flag is shared with the ad code: the timer cancels itself once
 * it is true, and onFinish sets it before navigating.
 */
package com.norvelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norvelia.logic.Constants;
import com.norvelia.logic.Persistent;
import com.norvelia.util.Fomento;
import com.norvelia.util.NetworkUtils;
import com.norvelia.view.Calificar;

import java.io.IOException;
import java.util.Random;

public class SplashActivity extends Activity implements Calificar.RateTime, Fomento.AdNotShowingCommunicator {

    /**
     * Timer length in ms and progress bar maximum, from 7500 to 8099; it is declared before timer
     * so it is already set when the timer field is built.
     */
    private final int maxProgress = new Random().nextInt(600) + 7500;
    /**
     * Divisor base from 1.00 to 1.49; a higher value subtracts less in the later phases of onTick,
     * putting the bar further along.
     */
    private final float speedFactor = (float) (new Random().nextInt(50) + 100) / 100;
    /**
     * Becomes true only through onRateTime, which also copies it into mIntent as the
     * KEY_SHOULD_DISPLAY_RATE_DIALOG extra.
     */
    private boolean displayRateDialog = false;
    public static String KEY_SHOULD_DISPLAY_RATE_DIALOG = "KEY_SHOULD_DISPLAY_RATE_DIALOG";
    private ProgressBar progressBar;
    private Intent mIntent;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped with the saved locale before attaching; the localization
        // tables load afterwards, and a failed load is only printed, so startup continues.
        super.attachBaseContext(LocaleManager.setLocale(base));
        try {
            Constants.initializeLocalization(this, Persistent.getCurrentLanguageCode(this));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Reset on each creation because the flag lives on a shared singleton; a leftover true
        // from an earlier run would cancel the timer on its first tick.
        Fomento.get().adDoneLoading = false;
        progressBar = findViewById(R.id.progressbar);
        progressBar.setMax(maxProgress);
        FirebaseCrashlytics.getInstance().log("Splash Screen onCreate");
        // Built before Calificar.check because onRateTime writes its extra into mIntent, which
        // must already exist.
        initIntent();
        Calificar.check(this);
        Persistent.getPersistent().openFromNotification = false;
        Persistent.getPersistent().save();
        // A settings change skips the ad once, and the flag is cleared so the next launch takes
        // the normal path.
        if (App.get().getMemory().isSettingsChanged()) {
            App.get().getMemory().setSettingsChanged(false);
            showNextScreen();
        } else {
            if (Persistent.getPersistent().isPro) { //pro users skip the interstitial
                showNextScreen();
            } else if (Persistent.getPersistent().firstStart) { //user opens the app for the first time
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showTunerNeedsMicrophone(this).show();
                } else {
                    showNextScreen();
                }
            } else if (displayRateDialog || !NetworkUtils.isNetworkAvailable()) { //rate dialog pending or no network
                showNextScreen();
            } else {
                // The timer is the fallback: if adDoneLoading is still false when it ends,
                // onFinish navigates.
                timer.start();
                progressBar.setVisibility(View.VISIBLE);
                Fomento.get().initAndShowInterstitial(this);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Ticks every 100 ms over maxProgress ms.
     */
    CountDownTimer timer = new CountDownTimer(maxProgress, 100) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Cancelling still lets this tick update the bar, but onFinish will not run
            // afterwards, so the timer no longer navigates.
            if (Fomento.get().adDoneLoading) {
                timer.cancel();
            }
            int progress = maxProgress;
            // Above 7100 ms left, the bar follows elapsed time; below, it jumps ahead. Example:
            // maxProgress 8000, speedFactor 1.2, 4000 ms left gives 8000 - 4000 / 3.0 = 6667.
            if (millisUntilFinished > 7100) {
                // With maxProgress 8000 and 7500 ms left, this gives 500.
                progress = (int) (progress - millisUntilFinished);
            } else if (millisUntilFinished > 6400) {
                progress = progress - (int) (millisUntilFinished / (speedFactor));
            } else if (millisUntilFinished > 5600) {
                progress = progress - (int) (millisUntilFinished / (speedFactor + 0.6));
            } else if (millisUntilFinished > 4400) {
                progress = progress - (int) (millisUntilFinished / (speedFactor + 1.2));
            } else {
                progress = progress - (int) (millisUntilFinished / (speedFactor + 1.8));
            }
            // Animated update where the two-argument setProgress exists, from API 24 up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.setProgress(progress, true);
            } else {
                progressBar.setProgress(progress);
            }
        }

        @Override
        public void onFinish() {
            progressBar.setProgress(maxProgress);
            progressBar.setVisibility(View.INVISIBLE);
            // Setting the flag before navigating marks loading as done for any later check of it.
            if (!Fomento.get().adDoneLoading) {
                Fomento.get().adDoneLoading = true;
                showNextScreen();
            }
        }
    };

    private AlertDialog showTunerNeedsMicrophone(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout microphoneDialog = (LinearLayout) inflater.inflate(R.layout.dialog_microphone_permission, null, false);
        Button close = microphoneDialog.findViewById(R.id.close);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialog);
        builder.setView(microphoneDialog);
        // Not cancelable, so the close button is the only way out, and it always continues to the
        // next screen.
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();
        close.setOnClickListener(view -> {
            showNextScreen();
            alertDialog.dismiss();
        });
        return alertDialog;
    }

    /**
     * Back is ignored so the splash cannot be left before it navigates.
     */
    @Override
    public void onBackPressed() {
        //do not close the app
    }

    private void initIntent() {
        mIntent = new Intent(this, TunerActivity.class);
        mIntent.putExtra(KEY_SHOULD_DISPLAY_RATE_DIALOG, displayRateDialog);
        // CLEAR_TOP makes an existing TunerActivity in the task be reused, with the activities
        // above it removed.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        FirebaseCrashlytics.getInstance().log("Splash Screen initialize intents!");
    }

    @Override
    public void onRateTime() {
        FirebaseCrashlytics.getInstance().log("Splash Screen : Rate time! true!");
        displayRateDialog = true;
        mIntent.putExtra(KEY_SHOULD_DISPLAY_RATE_DIALOG, true);
    }

    @Override
    public void showNextScreen() {
        // finish removes the splash, so Back from the tuner does not return here.
        startActivity(mIntent);
        finish();
    }
}
