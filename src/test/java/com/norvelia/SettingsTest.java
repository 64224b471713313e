/*
 * Drives the settings screen the way a user does and checks each saved choice together with its
 * visible effect on the tuner. openSettings grants the microphone permission, builds TunerActivity
 * and clicks its settings button. It stores the controller and activity in fields, so every helper
 * needs it to run first. Rows are reached by adapter position in the settings RecyclerView. tap
 * returns the dialog a row opens, and choose clicks an item in that dialog's list. Each click is
 * followed by idle(0) before anything is checked.
 */
package com.norvelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norvelia.logic.Persistent;
import com.norvelia.notification.NotificationPrefs;
import com.norvelia.notification.NotificationUtils;
import com.norvelia.settings.SettingsFragment;
import com.norvelia.settings.UserSettings;
import com.norvelia.util.TuningPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** Each row of the settings, opened from the tuner screen as a user opens them. */
@Config(qualifiers = "w360dp-h1400dp")
public class SettingsTest extends AppTest {

    /**
     * Adapter positions of the rows these tests use; positions 0, 3 and 10 are rows that no test
     * here touches.
     */
    private static final int LANGUAGE = 1, PRIVACY = 2, TUNING = 4, AUTO_TUNING = 5, ADDITIONAL_INFO = 6,
            LEFT_HAND = 7, NOTATION = 8, NOTIFICATIONS = 9, CHORD_CHARTS = 11;

    /**
     * Kept so a test can pause and resume the tuner, as the chord-chart test does to make its row
     * show the new state.
     */
    private ActivityController<TunerActivity> controller;
    private TunerActivity tuner;

    /**
     * Must run before row, selected, tap or choose, because they all read the tuner field that
     * this method sets.
     */
    private void openSettings() {
        // The permission is granted before the activity is built; without it the tuner asks for
        // the permission and creates no recorder (see TunerActivityTest).
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(TunerActivity.class).setup();
        tuner = controller.get();
        idle(0);
        // The settings button opens the settings fragment, which the back-press test later finds
        // by SettingsFragment.TAG.
        tuner.findViewById(R.id.settings).performClick();
        idle(0);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that has not been laid out, and the
     * itemView access then throws; this is why the class asks for a tall screen.
     */
    private View row(int position) {
        RecyclerView rows = tuner.findViewById(R.id.rv_settings);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The row's settings_selected text is the summary of its current choice, for example "Low G"
     * or "None" on the tuning row.
     */
    private String selected(int position) {
        return ((TextView) row(position).findViewById(R.id.settings_selected)).getText().toString();
    }

    /**
     * getLatestDialog is whatever dialog was shown last, not necessarily one opened by this tap.
     * The result is null when that dialog is not a MaterialDialog, such as the privacy
     * AlertDialog.
     */
    private MaterialDialog tap(int position) {
        row(position).performClick();
        idle(0);
        return ShadowDialog.getLatestDialog() instanceof MaterialDialog ? (MaterialDialog) ShadowDialog.getLatestDialog() : null;
    }

    /**
     * Item is an adapter position in the dialog's list and must already be laid out, the same as
     * in row.
     */
    private static void choose(MaterialDialog dialog, int item) {
        dialog.getRecyclerView().findViewHolderForAdapterPosition(item).itemView.performClick();
        idle(0);
    }

    @Test
    public void theSettingsToolbarIsTheActionBarUntilBackClosesThem() {
        openSettings();
        // While the settings fragment is showing, its toolbar is installed as the support action
        // bar; after the back press both the fragment and the action bar must be gone.
        assertNotNull(tuner.getSupportActionBar());
        tuner.getOnBackPressedDispatcher().onBackPressed();
        idle(0);
        assertNull(tuner.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG));
        assertNull(tuner.getSupportActionBar());
    }

    @Test
    public void theLanguageIsSavedAndTheAppRestartsInIt() {
        openSettings();
        MaterialDialog dialog = tap(LANGUAGE);
        // Index 0 is the language a fresh install starts with, so the list opens with it selected.
        assertEquals(0, dialog.getSelectedIndex());
        // Choosing item 1 must end in exits returning true, and the saved language then becomes
        // index 1.
        assertTrue(exits(() -> choose(dialog, 1)));
        assertEquals(1, Persistent.getPersistent().language);

        // The restarted app goes straight on, in Portuguese.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash started without extras goes straight on to the tuner, and that intent is
        // reused to build the restarted tuner.
        Intent next = shadowOf(splash).getNextStartedActivity();
        TunerActivity restarted = Robolectric.buildActivity(TunerActivity.class, next).setup().get();
        assertEquals("Definições", ((Button) restarted.findViewById(R.id.settings)).getText().toString());
    }

    @Test
    public void thePrivacyPolicyIsAcceptedOrDeclined() {
        openSettings();
        tap(PRIVACY);
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting closes the dialog, records GDPR consent in memory and turns on collection in
        // both Crashlytics and Analytics.
        policy.findViewById(R.id.privacy_policy_accept).performClick();
        assertFalse(policy.isShowing());
        assertTrue(app.getMemory().isGDPRChecked());
        assertTrue(FirebaseCrashlytics.getInstance().collectionEnabled);
        assertTrue(FirebaseAnalytics.getInstance(app).collectionEnabled);

        tap(PRIVACY);
        // Declining must end in exits returning true and clear the GDPR flag.
        assertTrue(exits(() -> policy.findViewById(R.id.privacy_policy_decline_buttons).performClick()));
        assertFalse(app.getMemory().isGDPRChecked());
    }

    @Test
    public void theDefaultTuningIsKeptAsFavouriteOrCleared() {
        openSettings();
        // The tuning dialog's item 0 is "None", so item 2 is saved as tuning 2. That is the same
        // number the tuner's own tuning dialog saves for its second row, "Low G".
        choose(tap(TUNING), 2);
        assertTrue(TuningPrefs.get().haveFavoriteTuning());
        assertEquals(2, UserSettings.get().getTuning());
        assertEquals("Low G", selected(TUNING));

        MaterialDialog dialog = tap(TUNING);
        assertEquals(2, dialog.getSelectedIndex());
        // Going back to item 0 removes the favourite, and the row's summary falls back to "None".
        choose(dialog, 0);
        assertFalse(TuningPrefs.get().haveFavoriteTuning());
        assertEquals("None", selected(TUNING));
    }

    /**
     * Reads the switch inside the auto-tuning row, which the row's click is expected to toggle.
     */
    private boolean autoTuningSwitch() {
        return ((SwitchCompat) row(AUTO_TUNING).findViewById(R.id.settings_switch)).isChecked();
    }

    @Test
    public void autoTuningStaysOffUnpaidAndOffersThePurchase() {
        openSettings();
        // The shown BillingClient records the flow in launchedFlow and at once reports
        // USER_CANCELED. The switch and the tuner's auto tune therefore both stay off, even though
        // a purchase was offered.
        tap(AUTO_TUNING);
        assertFalse(autoTuningSwitch());
        assertFalse(tuner.tunerView.isAutoTune());
        assertNotNull(BillingClient.launchedFlow);
    }

    @Test
    public void autoTuningTogglesForAProUser() {
        // becomePro puts a purchase in BillingClient.purchases and saves isPro, so the row toggles
        // without launching any flow.
        TunerActivityTest.becomePro();
        openSettings();
        tap(AUTO_TUNING);
        assertTrue(autoTuningSwitch());
        assertTrue(tuner.tunerView.isAutoTune());
        assertNull(BillingClient.launchedFlow);
    }

    @Test
    public void additionalInfoShowsTheBounds() throws Exception {
        openSettings();
        tap(ADDITIONAL_INFO);
        assertTrue(UserSettings.get().getDisplayAdditionalInfo());
        // showAdditions is the tuner view's own field, read by name through Host.get; each tap
        // flips it and the saved setting together.
        assertTrue((boolean) Host.get(tuner.tunerView, "showAdditions"));
        tap(ADDITIONAL_INFO);
        assertFalse((boolean) Host.get(tuner.tunerView, "showAdditions"));
    }

    @Test
    public void leftHandModeReversesTheStrings() {
        openSettings();
        tap(LEFT_HAND);
        // The default strings G4 C4 E4 A4 reversed give A4 E4 C4 G4, so button 0 now carries A4.
        assertEquals(Arrays.asList("A4", "E4", "C4", "G4"), tuner.tunerView.getTuning().frequencies);
        assertEquals("A4", tuner.tunerView.getButton(0).getText().toString());
    }

    @Test
    public void solfeggioNamesTheNotes() {
        openSettings();
        // Notation item 1 is solfège, so the G4 string on button 0 is labelled "Sol".
        choose(tap(NOTATION), 1);
        assertEquals(1, UserSettings.get().getNotationSystem());
        assertEquals("Sol", tuner.tunerView.getButton(0).getText().toString());
        assertEquals("Do Re Mi Fa Sol La Si", selected(NOTATION));
    }

    @Test
    public void remindersAreEnqueuedAndCancelled() throws Exception {
        openSettings();
        // Turning reminders on saves the flag and enqueues work under
        // NotificationUtils.TAG_NOTIFICATION_WORK; get() blocks until WorkManager answers.
        tap(NOTIFICATIONS);
        assertTrue(NotificationPrefs.get().isNotificationsEnabled());
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(NotificationUtils.TAG_NOTIFICATION_WORK).get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        // The second tap cancels that same request, so its first WorkInfo now reads CANCELLED
        // rather than disappearing.
        tap(NOTIFICATIONS);
        work = WorkManager.getInstance(app).getWorkInfosByTag(NotificationUtils.TAG_NOTIFICATION_WORK).get();
        assertEquals(WorkInfo.State.CANCELLED, work.get(0).getState());
    }

    @Test
    public void chordChartsOpenTheChordsAppOrItsStorePage() {
        openSettings();
        // With no chords app installed, the row offers "Download"; the positive button of its
        // dialog then opens the app's store page.
        Button button = row(CHORD_CHARTS).findViewById(R.id.btn_download_or_open);
        assertEquals("Download", button.getText().toString());
        button.performClick();
        idle(0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=com.ukulelechords", shadowOf(tuner).getNextStartedActivity().getDataString());

        // Installs the chords package into Robolectric's package manager so the row can find it.
        PackageInfo chords = new PackageInfo();
        chords.packageName = "com.ukulelechords";
        shadowOf(app.getPackageManager()).installPackage(chords);
        // A MAIN/LAUNCHER activity gives the package something to launch; the last check reads the
        // package name of the started component.
        ComponentName main = new ComponentName("com.ukulelechords", "com.ukulelechords.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // The row is expected to re-check installed apps on resume; without the pause and resume,
        // it would still read "Download".
        controller.pause().resume();
        idle(0);
        button = row(CHORD_CHARTS).findViewById(R.id.btn_download_or_open);
        assertEquals("Open", button.getText().toString());
        button.performClick();
        assertEquals("com.ukulelechords", shadowOf(tuner).getNextStartedActivity().getComponent().getPackageName());
    }
}
