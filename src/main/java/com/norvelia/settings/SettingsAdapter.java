/*
 * Feeds a RecyclerView of settings rows from a list of SettingsItem and picks one of four row
 * layouts by each item's type. Every holder extends ParentViewHolder, which sets the title and
 * dims it to 0.3 alpha for disabled items. Subclasses then fill in the value text, the switch
 * state or the button label from UserSettings, NotificationPrefs or the item's description. Row
 * clicks, switch changes and button taps all end in SettingsCommunicator.onSettingClick with the
 * item's constant. After a value changes, the owner calls notifySettingChanged to redraw that row.
 */
package com.norvelia.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norvelia.R;
import com.norvelia.notification.NotificationPrefs;

import java.util.List;

/**
 * Adapter class for Settings RecyclerView
 */

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // list of data sets
    List<SettingsItem> mItems;

    // communication interface between this adapter and its parent
    SettingsCommunicator mSettingsCommunicator;

    // parent's context
    Context mContext;

    // recycler view
    RecyclerView mRecyclerView;

    // constructor
    public SettingsAdapter(List<SettingsItem> items, SettingsCommunicator settingsCommunicator, Context context, RecyclerView recyclerView) {
        // The list is held by reference and read on every count and bind, so any change to it must
        // be followed by a notify call.
        mItems = items;
        mSettingsCommunicator = settingsCommunicator;
        mContext = context;
        // Kept so that clickSwitch can tell whether the RecyclerView is in the middle of a layout
        // pass.
        mRecyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is the item's getType value returned by getItemViewType.
        switch (viewType) {
            case SettingsItem.TYPE_TITLE: {
                View rootView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_settings_title, parent, false);
                return new TitleViewHolder(rootView);
            }
            case SettingsItem.TYPE_STANDARD: {
                View rootView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_settings_standard, parent, false);
                return new StandardViewHolder(rootView);
            }
            case SettingsItem.TYPE_SWITCH: {
                View rootView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_settings_switch, parent, false);
                return new SwitchViewHolder(rootView);
            }
            case SettingsItem.TYPE_CHORD_CHARTS_DOWNLOAD: {
                View rootView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_settings_image_and_button, parent, false);
                return new ChordChartsViewHolder(rootView);
            }
            // Any other type yields null, which RecyclerView does not accept, so every item type
            // must be one of the TYPE_ constants.
            default: {
                return null;
            }
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Title and chord chart rows bind through the ParentViewHolder reference. For a chord chart
        // row the call still reaches ChordChartsViewHolder's override, which sets the button text.
        if (getItemViewType(position) != SettingsItem.TYPE_STANDARD && getItemViewType(position) != SettingsItem.TYPE_SWITCH) {

            ((ParentViewHolder) holder).bindData(mItems.get(position));

        } else {
            // Only standard and switch rows reach this branch, and each cast matches the holder
            // that onCreateViewHolder built for that type.
            if (getItemViewType(position) == SettingsItem.TYPE_STANDARD) {
                ((StandardViewHolder) holder).bindData(mItems.get(position));
            } else if (getItemViewType(position) == SettingsItem.TYPE_SWITCH) {
                ((SwitchViewHolder) holder).bindData(mItems.get(position));
            } else if (getItemViewType(position) == SettingsItem.TYPE_CHORD_CHARTS_DOWNLOAD) {
                ((ChordChartsViewHolder) holder).bindData(mItems.get(position));
            } else {
                return;
            }
        }

    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows.
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type chooses the layout, so every item must return one of the four TYPE_
        // constants.
        return mItems.get(position).getType();
    }

    /**
     * Parent class for all view holders, it provides a mehtod to bind data with data sets in the list
     */
    abstract static class ParentViewHolder extends RecyclerView.ViewHolder {

        // current setting item in bind data
        SettingsItem mSettingsItem;

        // title
        TextView mTitle;

        /**
         * Every row layout needs a view with id settings_title, because this constructor runs for
         * all four holder types and bindData sets its text.
         */
        ParentViewHolder(View rootView) {
            super(rootView);
            // initialize views
            mTitle = rootView.findViewById(R.id.settings_title);
        }

        public void bindData(SettingsItem settingsItem) {
            // Stored so that listeners set up once in the constructors read the item bound at
            // click time, even after the holder is recycled for another row.
            mSettingsItem = settingsItem;

            mTitle.setText(mSettingsItem.getTitle());

            if (mSettingsItem.isEnabled()) {
                mTitle.setAlpha(1.0f);
            } else {
                mTitle.setAlpha(0.3f);
            }
        }
    }

    /*
     * View holder for standard type, that consists of title and select item
     */
    class StandardViewHolder extends ParentViewHolder {

        // selected item
        TextView mSettingsSelected;

        // root view
        RelativeLayout mRoot;

        StandardViewHolder(View rootView) {
            super(rootView);
            // initialize views
            mSettingsSelected = rootView.findViewById(R.id.settings_selected);
            mRoot = rootView.findViewById(R.id.root);

            // For example, when this holder is rebound from the tuning row to the language row, a
            // click reports the language row's constant.
            mRoot.setOnClickListener(view -> mSettingsCommunicator.onSettingClick(mSettingsItem.getConstant()));
        }

        @Override
        public void bindData(SettingsItem settingsItem) {
            super.bindData(settingsItem);

            String currentSettings = settingsItem.getConstant();
            // The value text comes from UserSettings for tuning, notation system and language, and
            // from the item's description for the privacy policy row.
            switch (currentSettings) {
                case UserSettings.KEY_UKULELE_TUNING:
                    mSettingsSelected.setText(UserSettings.get().getTuningName());
                    break;
                case UserSettings.KEY_NOTATION_SYSTEM:
                    mSettingsSelected.setText(UserSettings.get().getNotationSystemName(mContext));
                    break;
                case UserSettings.KEY_LANGUAGE:
                    mSettingsSelected.setText(UserSettings.get().getLanguageName(mContext));
                    break;
                case UserSettings.KEY_PRIVACY_POLICY:
                    mSettingsSelected.setText(settingsItem.getDescription());
                    break;
            }

            // An empty value view is hidden so it takes no space in the row.
            if (mSettingsSelected.getText().equals("")) {
                mSettingsSelected.setVisibility(View.GONE);
            } else {
                mSettingsSelected.setVisibility(View.VISIBLE);
            }

            // A disabled row is dimmed and its root is made neither clickable nor focusable, so
            // the click listener above cannot fire.
            if (settingsItem.isEnabled()) {
                mSettingsSelected.setAlpha(1.0f);
                mRoot.setClickable(true);
                mRoot.setFocusable(true);
            } else {
                mSettingsSelected.setAlpha(0.3f);
                mRoot.setClickable(false);
                mRoot.setFocusable(false);
            }
        }
    }

    /*
     * View holder for switch type, that consists of title and description (optional)
     */
    class SwitchViewHolder extends ParentViewHolder {

        // switch
        SwitchCompat mSwitch;

        // pro option
        TextView mProLabel;

        // settings selected
        TextView mSettingsSelected;

        // settings item in bind data
        SettingsItem mSettingsItem;

        ConstraintLayout mRoot;

        SwitchViewHolder(View rootView) {
            super(rootView);
            // initialize views
            mRoot = rootView.findViewById(R.id.root);
            mSwitch = rootView.findViewById(R.id.settings_switch);
            mProLabel = rootView.findViewById(R.id.pro_label);
            mSettingsSelected = rootView.findViewById(R.id.settings_selected);

            // when root gets clicked, switch also gets clicked
            mRoot.setOnClickListener(view -> mSwitch.setChecked(!mSwitch.isChecked()));
        }

        @Override
        public void bindData(SettingsItem settingsItem) {
            super.bindData(settingsItem);
            // This class declares its own mSettingsItem, which hides the parent's field;
            // super.bindData set the parent's field, and clickSwitch reads this one.
            mSettingsItem = settingsItem;
            mSettingsSelected.setText(settingsItem.getDescription());

            String currentSettings = settingsItem.getConstant();
            // Each known constant sets the pro label's visibility and loads the switch state from
            // its store; only auto tuning shows the pro label.
            switch (currentSettings) {
                case UserSettings.KEY_AUTO_TUNING:
                    mProLabel.setVisibility(View.VISIBLE);
                    mSwitch.setChecked(UserSettings.get().getAutoTuningDefault());

                    // select title so it can scroll
                    mTitle.setSelected(true);
                    break;
                case UserSettings.KEY_LEFT_HAND_MODE:
                    mProLabel.setVisibility(View.GONE);
                    mSwitch.setChecked(UserSettings.get().getLeftHandMode());
                    break;
                case UserSettings.KEY_NOTIFICATIONS:
                    mProLabel.setVisibility(View.GONE);
                    mSwitch.setChecked(NotificationPrefs.get().isNotificationsEnabled());
                    break;
                case UserSettings.KEY_DISPLAY_ADDITIONAL_INFO:
                    mProLabel.setVisibility(View.GONE);
                    mSwitch.setChecked(UserSettings.get().getDisplayAdditionalInfo());
                    break;
            }

            // As in the standard row, an empty description hides the text below the title.
            if (mSettingsSelected.getText().equals("")) {
                mSettingsSelected.setVisibility(View.GONE);
            } else {
                mSettingsSelected.setVisibility(View.VISIBLE);
            }

            // after binding data, set on check listener for switch
            mSwitch.setOnCheckedChangeListener((compoundButton, b) -> clickSwitch());
        }


        /**
         * Perform click switch, called whenever the switch state changes
         */
        void clickSwitch() {
            // Binding can happen during layout, and setChecked in bindData can fire a listener
            // left by an earlier bind; this check keeps those programmatic changes away from
            // onSettingClick.
            if (!mRecyclerView.isComputingLayout()) {

                // Only the constant is passed, not the new checked state, so the receiver must
                // read or flip the stored value itself.
                mSettingsCommunicator.onSettingClick(mSettingsItem.getConstant());

                // if switch is auto tuning one, set value back to the stored setting
                if (mSettingsItem.getConstant().equals(UserSettings.KEY_AUTO_TUNING)) {
                    // The auto-tuning switch is set back to the stored value, so it shows on only
                    // if handling the click changed the store.
                    mSwitch.setChecked(UserSettings.get().getAutoTuningDefault());
                }
            }
        }
    }

    /*
     * View holder for chord chart, that consists of image and button
     */
    class ChordChartsViewHolder extends ParentViewHolder {

        // button
        Button btnDownloadOrOpen;

        // root
        ConstraintLayout mRoot;


        ChordChartsViewHolder(View rootView) {
            super(rootView);
            // initialize views
            mRoot = rootView.findViewById(R.id.root);
            btnDownloadOrOpen = rootView.findViewById(R.id.btn_download_or_open);

            // A tap on the row and a tap on the button report the same constant.
            mRoot.setOnClickListener(view -> mSettingsCommunicator.onSettingClick(mSettingsItem.getConstant()));

            btnDownloadOrOpen.setOnClickListener(view -> {
                mSettingsCommunicator.onSettingClick(mSettingsItem.getConstant());
            });

        }

        @Override
        public void bindData(SettingsItem settingsItem) {
            super.bindData(settingsItem);

            // The button label comes from the item's description, so the owner changes the label
            // by updating the item and notifying.
            btnDownloadOrOpen.setText(settingsItem.getDescription());

        }
    }

    /**
     * Title rows need nothing beyond the parent's binding of title and alpha.
     */
    static class TitleViewHolder extends ParentViewHolder {

        TitleViewHolder(View rootView) {
            super(rootView);
        }
    }

    // only return the position of first setting found
    @SuppressWarnings("SameParameterValue")
    private int getSettingPosition(String keySetting) {
        // A linear search that stops at the first item whose constant matches the key.
        int i = 0;
        while (i < mItems.size()) {
            if (mItems.get(i).getConstant().equals(keySetting)) {
                return i;
            }
            i++;
        }
        // When no item has the key the result is 0, so notifySettingChanged redraws the first row.
        return 0;

    }

    public void notifySettingChanged(String keySetting) {
        // Rebinding the row makes its holder read the current value from the stores again.
        notifyItemChanged(getSettingPosition(keySetting));
    }
}
