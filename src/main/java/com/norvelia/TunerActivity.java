/*
 * Turns microphone input into a live pitch display: while the screen is resumed, the tick runnable
 * polls an AnalyticalRecorder every 50 ms on the main-thread handler, smooths each reading through
 * the Interpolator and hands it to the TunerView. The lifecycle steps depend on their order:
 * attachBaseContext builds the tunings before onCreate reads them, onCreate wires the views and
 * asks for the microphone, onResume opens the recorder and starts the tick, onPause stops it and
 * releases the recorder, and onDestroy drops everything still queued. Settings, tuning choice and
 * billing changes come back through the listener methods at the end.
 */
package com.norvelia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.lanrenex.events.EventHideLoading;
import com.lanrenex.events.EventLoadedAndShown;
import com.lanrenex.events.EventShowLoading;
import com.norvelia.adapters.TuningAdapter;
import com.norvelia.analyzer.AnalyticalRecorder;
import com.norvelia.logic.Constants;
import com.norvelia.logic.Interpolator;
import com.norvelia.logic.Persistent;
import com.norvelia.logic.Tuning;
import com.norvelia.notification.NotificationUtils;
import com.norvelia.settings.SettingsChangedCommunicator;
import com.norvelia.settings.SettingsFragment;
import com.norvelia.settings.UserSettings;
import com.norvelia.util.BillingCommunicator;
import com.norvelia.util.BillingManager;
import com.norvelia.util.Fomento;
import com.norvelia.util.Helper;
import com.norvelia.util.TuningPrefs;
import com.norvelia.view.Calificar;
import com.norvelia.view.Dialogs;
import com.norvelia.view.TunerView;

import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.util.Locale;

/**
 * Main screen: listens to the microphone and shows the pitch on the TunerView, and hosts the
 * tunings dialog and the settings.
 */
public class TunerActivity extends AppCompatActivity implements SettingsChangedCommunicator, BillingCommunicator,
        TuningAdapter.TuningCommunicator, TunerView.TunerViewButtonsListener, TunerView.AutoTuneListener {

    /**
     * Index into Constants.tunings of the tuning shown.
     */
    public static int currentTuningPosition = 1;
    /**
     * With no press and no pitch heard for this long, the screen is shut.
     */
    static final long IDLE_TIMEOUT = 3 * 60 * 1000;
    /**
     * How often the pitch is read from the recorder, in ms.
     */
    static final long TICK = 50;

    TunerView tunerView;
    private TextView tuningName;
    View loadingView;
    AnalyticalRecorder recorder;
    /**
     * Each reading moves the shown value 30% of the way toward the new one, e.g. 100 then 110
     * gives 103; RulesTest shows that with a limit of 2 the third no-tone reading in a row returns
     * NaN, so here the sixth does, about 300 ms at TICK.
     */
    private final Interpolator interpolator = new Interpolator(0.3, 5);
    /**
     * Bound to the main looper, so the tick, the idle shutdown and every tunerView call run on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last string chosen, by a button or by auto tuning; onClick applies it to the TunerView.
     */
    private int stringIndex = 0;

    private final Runnable idleShut = this::finish;

    /**
     * Re-posts itself after each run, so it repeats until onPause or onDestroy removes it from the
     * handler.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // recorder is set here, because onResume posts this runnable only after creating it.
            float frequency = recorder.getMainFrequency();
            // 0 is no tone: a negative reading tells the interpolator so.
            double smoothed = interpolator.smooth(frequency > 0 ? frequency : -1);
            // Only a heard tone counts as use, so silence lets the idle countdown run out.
            if (frequency > 0) {
                shutIdleApp();
            }
            // NaN, once the interpolator has given up, is shown as 0.
            tunerView.setCurrentFrequency(Double.isNaN(smoothed) ? 0 : (float) smoothed, false);
            handler.postDelayed(this, TICK);
        }
    };

    /**
     * Wraps the base context so every resource this activity loads uses the stored language;
     * loadTunings then fills Constants.tunings, which onCreate and showTuning index.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // As SplashActivity does, so the tunings exist when a notification opens this screen.
        super.attachBaseContext(LocaleManager.setLocale(base));
        loadTunings();
    }

    /**
     * Rebuilds Constants.tunings for the stored language; on an IOException only the trace is
     * printed.
     */
    private void loadTunings() {
        try {
            Constants.initializeLocalization(this, Persistent.getCurrentLanguageCode(this));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuner);
        tunerView = findViewById(R.id.tunerView);
        tuningName = findViewById(R.id.tuningName);
        loadingView = findViewById(R.id.loading);

        // The dialog marks the current tuning; a choice comes back through onTuningSelected.
        tuningName.setOnClickListener(v -> Dialogs.showTuningsDialog(this, new TuningAdapter(Helper.getTunings(), this), currentTuningPosition));
        // Added to the back stack, so Back closes the settings before it leaves this screen.
        findViewById(R.id.settings).setOnClickListener(v -> getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, new SettingsFragment(), SettingsFragment.TAG)
                .addToBackStack(SettingsFragment.TAG)
                .commit());
        tunerView.setButtonsListener(this);
        tunerView.setAutotuningListener(this);
        tunerView.setSpeakerClickListener(v -> playSelectedString());
        tunerView.setHelpClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.help_text)
                .setPositiveButton(R.string.close, null)
                .show());
        tunerView.setAdditions(UserSettings.get().getDisplayAdditionalInfo());

        // Reaching the tuner ends the first start: the next one skips the microphone notice.
        if (Persistent.getPersistent().firstStart) {
            Persistent.getPersistent().firstStart = false;
            Persistent.getPersistent().save();
        }
        // Read before the posted showTuning runs, so it shows the saved tuning.
        currentTuningPosition = UserSettings.get().getTuning();
        // The string buttons exist only once the TunerView is laid out.
        tunerView.post(this::showTuning);

        if (getIntent().getBooleanExtra(SplashActivity.KEY_SHOULD_DISPLAY_RATE_DIALOG, false)) {
            showRateDialog();
        }
        // The reminder notification's intent carries this flag, as ReminderTest checks; the visit
        // is stored and an interstitial is offered.
        if (getIntent().getBooleanExtra(NotificationUtils.KEY_OPEN_FROM_NOTIFICATION, false)) {
            Persistent.getPersistent().openFromNotification = true;
            Persistent.getPersistent().save();
            Fomento.get().showInterstitial(this);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The permission dialog pauses this screen; onResume starts listening once it is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
        // Starts the idle countdown, so a screen nobody uses closes after IDLE_TIMEOUT, 180000 ms.
        shutIdleApp();
    }

    private void showTuning() {
        // currentTuningPosition must be a valid index into the tunings the last loadTunings built.
        Tuning tuning = Constants.tunings[currentTuningPosition];
        tuningName.setText(tuning.name);
        tunerView.setTuning(tuning);
        // Auto tuning goes back to the user default each time a tuning is shown.
        tunerView.setAutoTuning(UserSettings.get().getAutoTuningDefault());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The @Subscribe handlers below receive events only between this registration and onStop.
        App.get().bus().register(this);
        // Posted after registering, so this activity's own handler shows the loading view until an
        // EventHideLoading or EventLoadedAndShown arrives.
        if (App.get().checkIfAdAvailable()) {
            App.get().bus().post(new EventShowLoading());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unInitializeBillingCommunicator in onPause, so purchase results reach this
        // screen only while it is in front.
        BillingManager.initializeBillingCommunicator(this);
        // PurchasesAndAdsTest shows this check can end the process and start SplashActivity, for a
        // new purchase or a stored pro state the store doesn't back.
        BillingManager.checkPurchases();
        App.get().sendAnalyticsScreen(this, "TunerActivity");

        // Without the permission nothing listens; once it is granted the next onResume carries on
        // from here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The recorder survives pause and resume; it is built on the first resume, or on a later
        // one after the microphone was busy.
        if (recorder == null) {
            // Probed before this screen opens the microphone itself.
            if (!Helper.getMicrophoneAvailable(this)) {
                Dialogs.showMicrophoneInUseDialog(this).show();
                return;
            }
            recorder = new AnalyticalRecorder();
            // No format the device offers could be opened: the microphone is taken.
            if (recorder.getAudioRecorder() == null) {
                recorder = null;
                Dialogs.showMicrophoneInUseDialog(this).show();
                return;
            }
            // The analyzer's search range comes from Constants and is set once per recorder.
            recorder.getAnalyzer().setMinMax(Constants.getMinFreq(), Constants.getMaxFreq());
        }
        // Runs on every resume, including after onPause released the recorder.
        recorder.refresh();
        // onPause removes this callback, so only one tick chain runs at a time.
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BillingManager.unInitializeBillingCommunicator();
        // Polling stops before the release, so no tick reads a released recorder.
        handler.removeCallbacks(tick);
        if (recorder != null) {
            recorder.release();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.get().bus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback, the tick and idleShut included.
        handler.removeCallbacksAndMessages(null);
        if (recorder != null) {
            recorder.destroy();
            // Cleared so a later onResume builds a fresh recorder.
            recorder = null;
        }
    }

    /**
     * Restarts the idle countdown.
     */
    public void shutIdleApp() {
        // Removing first keeps at most one shutdown pending; e.g. a tone heard at 2:59 moves the
        // close to 5:59.
        handler.removeCallbacks(idleShut);
        handler.postDelayed(idleShut, IDLE_TIMEOUT);
    }

    private void playSelectedString() {
        // Locale.ROOT keeps the lowercase resource name the same under any device language.
        String sound = Helper.replaceSoundName(tunerView.getSelectedString()).toLowerCase(Locale.ROOT);
        // The raw sound is found by name at run time, so each string name needs a raw file of that
        // name.
        MediaPlayer player = MediaPlayer.create(this, getResources().getIdentifier(sound, "raw", getPackageName()));
        // Stays true while the sound plays; the completion listener clears it and frees the
        // player.
        tunerView.isSpeakerClicked = true;
        player.setOnCompletionListener(mediaPlayer -> {
            tunerView.isSpeakerClicked = false;
            mediaPlayer.release();
        });
        player.start();
    }

    private void showRateDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate, (dialog, which) -> {
                    // Rate and No thanks both stop the dialog for good; Later only closes it.
                    Calificar.dontShowAgain(this);
                    Helper.openPlayStore(this, getPackageName());
                })
                .setNegativeButton(R.string.no_thanks, (dialog, which) -> Calificar.dontShowAgain(this))
                .setNeutralButton(R.string.later, null)
                .show();
    }

    /**
     * Shown by onStart when an ad is available.
     */
    @Subscribe
    public void onEvent(EventShowLoading event) {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onEvent(EventHideLoading event) {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * An ad that loaded and was shown also ends the wait.
     */
    @Subscribe
    public void onEvent(EventLoadedAndShown event) {
        loadingView.setVisibility(View.GONE);
    }

    // TunerView.TunerViewButtonsListener: a string button was pressed
    @Override
    public void setIndex(int position) {
        // Only stores the index; onClick applies it.
        stringIndex = position;
    }

    @Override
    public void onClick(View v) {
        tunerView.setStringIndex(stringIndex);
    }

    // TunerView.AutoTuneListener: auto tuning picked a string
    @Override
    public void onTuningChange(Tuning tuning, int index) {
        // Keeps stringIndex in step with the string auto tuning picked.
        stringIndex = index;
    }

    // TuningAdapter.TuningCommunicator: the list skips Constants.tunings[0]
    @Override
    public void onTuningSelected(int position) {
        // Row 0 is tuning 1; e.g. the third row, position 2, shows Constants.tunings[3].
        currentTuningPosition = position + 1;
        // Saved before showTuning, so the choice outlasts a restart.
        TuningPrefs.get().savePosition(currentTuningPosition);
        showTuning();
        Dialogs.hideTuningDialog();
    }

    @Override
    public void settingsChanged() {
        App.get().getMemory().setSettingsChanged(true);
    }

    @Override
    public void onDefaultAutoTuneChanged() {
        // Only pro users get the new default; others are sent to the purchase flow and the view
        // keeps its state.
        if (Persistent.getPersistent().isPro) {
            tunerView.setAutoTuning(UserSettings.get().getAutoTuningDefault());
        } else {
            BillingManager.launchBillingFlow(this);
        }
    }

    @Override
    public void onNotationSystemChanged() {
        // Rebuilds the current tuning's buttons so their labels use the new notation.
        tunerView.setTuningButtons(tunerView.getTuning(), false);
        tunerView.invalidate();
    }

    @Override
    public void onLeftHandModeChanged() {
        // Tuning reads the mode when it is built.
        loadTunings();
        // loadTunings must replace Constants.tunings first; showTuning then shows the rebuilt
        // string order, which RulesTest shows reversed in left-hand mode.
        showTuning();
    }

    @Override
    public void onDisplayAdditionalInfoChanged() {
        tunerView.setAdditions(UserSettings.get().getDisplayAdditionalInfo());
    }

    @Override
    public void paymentStatusChanged() {
        // PurchasesAndAdsTest sees this as SplashActivity started and the process ended.
        App.get().restartApplication(this);
    }
}
