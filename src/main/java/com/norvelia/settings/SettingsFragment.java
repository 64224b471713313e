/*
 * Builds the settings screen as a list of rows and reacts to taps on them. onViewCreated fills
 * mSettingsItems with section titles, plain rows and switch rows keyed by UserSettings constants,
 * then hands the list to SettingsAdapter, which calls back onSettingClick with the tapped row's
 * key. Each key either flips a stored flag and tells the hosting TunerActivity through
 * SettingsChangedCommunicator, or opens a dialog whose choice is written through UserSettings.
 * fragmentContext is set in onAttach and cleared in onDetach, so every string lookup and dialog
 * builder here needs the fragment to be attached.
 */
package com.norvelia.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norvelia.App;
import com.norvelia.R;
import com.norvelia.TunerActivity;
import com.norvelia.logic.Constants;
import com.norvelia.notification.NotificationPrefs;
import com.norvelia.notification.NotificationUtils;
import com.norvelia.notification.NotificationWorker;
import com.norvelia.util.Helper;
import com.norvelia.util.SLog;
import com.norvelia.util.TuningPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SettingsFragment extends Fragment implements SettingsCommunicator {

    public static final String TAG = "SettingsFragment";
    Toolbar toolbar;
    RecyclerView mRecyclerView;
    SettingsAdapter mAdapter;

    Context fragmentContext;
    /**
     * Static, so the flag is shared by every instance of this fragment; while it is true the
     * toolbar's back arrow does nothing.
     */
    static boolean transition = false;

    /**
     * Rows in display order, filled by populateSettingItems and passed to SettingsAdapter.
     */
    private List<SettingsItem> mSettingsItems;
    /**
     * The host activity, cast in onAttach and set to null in onDetach, so onSettingClick must only
     * run while attached.
     */
    SettingsChangedCommunicator settingsChangedCommunicator;

    /**
     * Built lazily on the first showGDPRDialog call and then reused.
     */
    private AlertDialog mGDPRDialog;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbar(view);

        mRecyclerView = view.findViewById(R.id.rv_settings);
        mSettingsItems = new ArrayList<>();

        populateSettingItems();
        setupSettingsRecyclerView();
    }

    private void setToolbar(View view) {
        // The toolbar becomes the activity's action bar with an up arrow; the host must be a
        // TunerActivity or these casts throw ClassCastException.
        toolbar = view.findViewById(R.id.toolbar);
        ((TunerActivity) getActivity()).setSupportActionBar(toolbar);
        ((TunerActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(view1 -> {
            // Back navigation is skipped while the shared transition flag is set.
            if (!transition) getActivity().onBackPressed();
        });
    }

    @Override
    public void onSettingClick(String settingConstant) {
        // Runs for every key, including the privacy policy and chord chart rows that change no
        // stored setting.
        settingsChangedCommunicator.settingsChanged();
        switch (settingConstant) {
            case UserSettings.KEY_UKULELE_TUNING:
                showTuningDialog();
                break;
            case UserSettings.KEY_NOTATION_SYSTEM:
                showNotationSystemDialog();
                break;
            case UserSettings.KEY_LANGUAGE:
                showLanguageDialog();
                break;
            case UserSettings.KEY_DISPLAY_ADDITIONAL_INFO:
                // Switch rows flip the stored value first and notify the activity afterwards, so
                // the new value is already stored when the activity hears of it.
                UserSettings.get().invertDisplayAdditionalInfo();
                settingsChangedCommunicator.onDisplayAdditionalInfoChanged();
                break;
            case UserSettings.KEY_AUTO_TUNING:
                UserSettings.get().invertAutoTuningDefault();
                settingsChangedCommunicator.onDefaultAutoTuneChanged();
                break;
            case UserSettings.KEY_LEFT_HAND_MODE:
                UserSettings.get().invertLeftHandMode();
                settingsChangedCommunicator.onLeftHandModeChanged();
                break;
            case UserSettings.KEY_PRIVACY_POLICY:
                showGDPRDialog();
                break;
            case UserSettings.KEY_NOTIFICATIONS:
                // The flag is inverted before handleNotificationsEnabledChanged reads it, so that
                // method acts on the new state.
                NotificationPrefs.get().invertEnableNotifications();
                handleNotificationsEnabledChanged();
                break;
            case UserSettings.KEY_CHORD_CHARTS:
                Helper.showChordsAppOpenDialog(requireActivity());
                break;
        }
    }

    private void handleNotificationsEnabledChanged() {
        // Turning off cancels every WorkManager request tagged TAG_NOTIFICATION_WORK; turning on
        // enqueues a fresh first reminder.
        if (!NotificationPrefs.get().isNotificationsEnabled()) {
            WorkManager.getInstance(requireContext()).cancelAllWorkByTag(NotificationUtils.TAG_NOTIFICATION_WORK);
        } else {
            scheduleNotification();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checks whether the chord app is installed each time the screen resumes, for example
        // after the user leaves to install it, and redraws that row only when its open-app or
        // download-app text changes; mAdapter is already set because onViewCreated runs before
        // onResume.
        for (int i = 0; i < mAdapter.mItems.size(); i++) {
            if (mAdapter.mItems.get(i).getConstant().equals(UserSettings.KEY_CHORD_CHARTS)) {
                String status = checkIfChordsAlreadyInstalled();
                if (!mAdapter.mItems.get(i).getDescription().equals(status)) {
                    mAdapter.mItems.get(i).setDescription(status);
                    mAdapter.notifySettingChanged(UserSettings.KEY_CHORD_CHARTS);
                }
            }
        }
    }

    /**
     * Enqueues the first reminder, built by NotificationUtils.getNotificationData.
     */
    private void scheduleNotification() {
        Log.i(TAG, NotificationPrefs.get().getNotificationRepeatValue(requireContext()));
        Data data = NotificationUtils.getNotificationData(requireContext());

        // The initial delay comes from NotificationUtils.scheduleFirstNotification in
        // milliseconds, and the tag lets handleNotificationsEnabledChanged and later calls here
        // find and cancel this request.
        OneTimeWorkRequest notification = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .setInitialDelay(NotificationUtils.scheduleFirstNotification(), TimeUnit.MILLISECONDS)
                .setInputData(data)
                .addTag(NotificationUtils.TAG_NOTIFICATION_WORK)
                .build();

        // Earlier tagged requests are cancelled before the new one is enqueued, so re-enabling
        // replaces any pending reminder rather than adding a second one.
        WorkManager.getInstance(requireContext()).cancelAllWorkByTag(NotificationUtils.TAG_NOTIFICATION_WORK);
        WorkManager.getInstance(requireContext()).enqueue(notification);

        SLog.d(TAG, "scheduleNotification" + NotificationUtils.scheduleFirstNotification());
    }

    public void setupSettingsRecyclerView() {
        // Passes this fragment as the SettingsCommunicator, so row taps reach onSettingClick.
        mAdapter = new SettingsAdapter(mSettingsItems, this, fragmentContext, mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(fragmentContext));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
    }

    private void populateSettingItems() {
        // Cleared first so a recreated view does not append a second copy of the rows.
        mSettingsItems.clear();

        // Title rows carry no constant, so they keep the builder's empty-string key and match no
        // case in onSettingClick.
        mSettingsItems.add(SettingsItem.newBuilder().withType(SettingsItem.TYPE_TITLE).withTitle(findString(R.string.general)).build());
        mSettingsItems.add(SettingsItem.newBuilder().withType(SettingsItem.TYPE_STANDARD).withTitle(findString(R.string.selectLocalize))
                .withConstant(UserSettings.KEY_LANGUAGE).build());
        mSettingsItems.add(SettingsItem.newBuilder().withType(SettingsItem.TYPE_STANDARD).withTitle(findString(R.string.privacy_policy))
                .withConstant(UserSettings.KEY_PRIVACY_POLICY).build());

        mSettingsItems.add(SettingsItem.newBuilder().withType(SettingsItem.TYPE_TITLE).withTitle(findString(R.string.tuning_preferences)).build());

        mSettingsItems.add(SettingsItem.newBuilder().withType(SettingsItem.TYPE_STANDARD).withTitle(findString(R.string.defaulttuning)).withConstant(UserSettings.KEY_UKULELE_TUNING).build());
        mSettingsItems.add(SettingsItem.newBuilder().withType(SettingsItem.TYPE_SWITCH).withTitle(findString(R.string.enableautotuning))
                .withDescription(getString(R.string.auto_tuning_settings_description)).withConstant(UserSettings.KEY_AUTO_TUNING).build());
        mSettingsItems.add(SettingsItem.newBuilder().withType(SettingsItem.TYPE_SWITCH).withTitle(findString(R.string.displayadditional))
                .withConstant(UserSettings.KEY_DISPLAY_ADDITIONAL_INFO).build());
        mSettingsItems.add(SettingsItem.newBuilder().withType(SettingsItem.TYPE_SWITCH).withTitle(findString(R.string.left_hand_settings))
                .withConstant(UserSettings.KEY_LEFT_HAND_MODE).build());
        mSettingsItems.add(SettingsItem.newBuilder().withType(SettingsItem.TYPE_STANDARD).withTitle(findString(R.string.notation_system))
                .withConstant(UserSettings.KEY_NOTATION_SYSTEM).build());

        mSettingsItems.add(SettingsItem.newBuilder()
                .withType(SettingsItem.TYPE_SWITCH)
                .withTitle(findString(R.string.notification_settings))
                .withConstant(UserSettings.KEY_NOTIFICATIONS)
                .build());

        mSettingsItems.add(SettingsItem.newBuilder().withType(SettingsItem.TYPE_TITLE).withTitle(findString(R.string.chord_charts)).build());
        // The description is the install status at build time and is kept current by onResume; it
        // is never null, which onResume relies on when it calls equals on it.
        mSettingsItems.add(SettingsItem.newBuilder()
                .withType(SettingsItem.TYPE_CHORD_CHARTS_DOWNLOAD)
                .withConstant(UserSettings.KEY_CHORD_CHARTS)
                .withDescription(checkIfChordsAlreadyInstalled())
                .withTitle(findString(R.string.settings_chords_prompt_text)).build());

    }

    private String checkIfChordsAlreadyInstalled() {
        // The returned label is both what the row shows and what onResume compares against to
        // decide whether to redraw.
        if (Helper.isPackageInstalled(Constants.CHORDS_PACKAGE, requireActivity().getPackageManager())) {
            return getString(R.string.open_app);
        } else {
            return getString(R.string.download_app);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for findString, findStringArray and the dialog builders, which all need the
        // fragment attached.
        this.fragmentContext = context;

        // getActivity() is the activity behind context here; the cast means only a TunerActivity
        // can host this fragment.
        settingsChangedCommunicator = (TunerActivity) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        settingsChangedCommunicator = null;
        this.fragmentContext = null;
    }

    @Override
    public void onDestroyView() {
        // The support action bar is reset to null once the view is gone, so the activity no longer
        // points at this fragment's toolbar.
        super.onDestroyView();
        ((TunerActivity) getActivity()).setSupportActionBar(null);
    }

    private void showLanguageDialog() {
        // A mutable copy of the language names; their order must match R.array.languagesCodes,
        // because the chosen index is stored and later read back as an index into the codes.
        List<String> languages = new ArrayList<>(Arrays.asList(findStringArray(R.array.languages)));

        new MaterialDialog.Builder(fragmentContext)
                .title(R.string.selectLocalize)
                .items(languages)
                .itemsCallbackSingleChoice(getDialogPosition(UserSettings.KEY_LANGUAGE), (dialog, itemView, which, text) -> {
                    // which is the tapped index. Only a different choice is stored; it marks
                    // settings as changed and restarts the application so the new language takes
                    // effect. Returning true lets the dialog accept the selection.
                    if (UserSettings.get().getLanguageId() != which) {
                        UserSettings.get().putLanguage(which);
                        App.get().getMemory().setSettingsChanged(true);
                        App.get().restartApplication(requireActivity());
                    }
                    return true;
                }).negativeText(R.string.cancel).show();
    }

    public void showGDPRDialog() {
        // Built on first use only, so later taps show the same dialog instance.
        if (mGDPRDialog == null) {
            initializeGDPRDialog(requireActivity());
        }
        mGDPRDialog.show();
    }

    /**
     * Item 0 means no favourite tuning, in which case putTuning remembers the tuning currently in
     * use; any other index becomes the favourite. getDialogPosition preselects 0 whenever no
     * favourite is set.
     */
    private void showTuningDialog() {
        new MaterialDialog.Builder(fragmentContext)
                .title(R.string.defaulttuning)
                .items(Arrays.asList(Constants.tunings))
                .itemsCallbackSingleChoice(getDialogPosition(UserSettings.KEY_UKULELE_TUNING), (dialog, itemView, which, text) -> {
                    UserSettings.get().putTuning(which);
                    mAdapter.notifySettingChanged(UserSettings.KEY_UKULELE_TUNING);
                    return true;
                })
                .negativeText(R.string.cancel).show();

    }

    private void showNotationSystemDialog() {
        List<String> notations = new ArrayList<>(Arrays.asList(findStringArray(R.array.notations)));

        new MaterialDialog.Builder(fragmentContext)
                .title(R.string.notation_system)
                .items(notations)
                .itemsCallbackSingleChoice(getDialogPosition(UserSettings.KEY_NOTATION_SYSTEM), (dialog, itemView, which, text) -> {
                    // Only a changed index is stored; the row is then redrawn by key and the
                    // activity told about the new notation.
                    if (UserSettings.get().getNotationSystem() != which) {
                        UserSettings.get().putNotationSystem(which);
                        mAdapter.notifySettingChanged(UserSettings.KEY_NOTATION_SYSTEM);
                        settingsChangedCommunicator.onNotationSystemChanged();
                    }
                    return true;
                })
                .negativeText(R.string.cancel).show();
    }

    /**
     * Linear search by equals that returns the first matching index, or -1 when value is absent;
     * for example "en" in {"de", "en"} gives 1.
     */
    private int getPosition(String value, String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps a dialog's key to the index to preselect. Language looks up the current code in
     * languagesCodes, so the index lines up with R.array.languages; notation looks up the current
     * name in the same notations array the dialog lists. Any other key gives -1.
     */
    private int getDialogPosition(String constant) {
        switch (constant) {
            case UserSettings.KEY_UKULELE_TUNING:
                if (TuningPrefs.get().haveFavoriteTuning()) {
                    return UserSettings.get().getTuning();
                } else {
                    return 0;
                }

            case UserSettings.KEY_LANGUAGE:
                return getPosition(UserSettings.get().getLanguage(), findStringArray(R.array.languagesCodes));

            case UserSettings.KEY_NOTATION_SYSTEM:
                return getPosition(UserSettings.get().getNotationSystemName(fragmentContext), findStringArray(R.array.notations));
        }
        return -1;
    }

    private void initializeGDPRDialog(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because AlertDialog receives the view through setView.
        RelativeLayout dialogView = (RelativeLayout) inflater.inflate(R.layout.dialog_privacy_policy, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialog);
        // Not cancelable, so back or an outside tap cannot close it; only the accept or decline
        // controls do.
        builder.setCancelable(false);
        builder.setView(dialogView);
        TextView privacyPolicyContent = dialogView.findViewById(R.id.privacy_policy_content);
        LinearLayout declineButtons = dialogView.findViewById(R.id.privacy_policy_decline_buttons);
        TextView accept = dialogView.findViewById(R.id.privacy_policy_accept);

        // One listener for three views, told apart by identity; a tap on the policy text matches
        // neither branch and changes nothing.
        View.OnClickListener clickListener = v -> {
            if (v == declineButtons) {
                // Declining records the cancellation, then finishes every activity in this task
                // and ends the process with System.exit(0).
                App.get().getMemory().setGDPRCanceled();
                mGDPRDialog.dismiss();
                requireActivity().finishAffinity();
                System.exit(0);
            } else if (v == accept) {
                // Accepting records consent through App and only closes the dialog.
                App.get().confirmGdprConsent();
                mGDPRDialog.dismiss();
            }
        };

        privacyPolicyContent.setOnClickListener(clickListener);
        declineButtons.setOnClickListener(clickListener);
        accept.setOnClickListener(clickListener);

        mGDPRDialog = builder.create();
        mGDPRDialog.show();
    }

    public String findString(int id) {
        // Reads through fragmentContext, which is null before onAttach and after onDetach.
        return fragmentContext.getResources().getString(id);
    }

    public String[] findStringArray(int id) {
        return fragmentContext.getResources().getStringArray(id);
    }

}
