package com.norvelia.settings;

/**
 * Communication interface used by {@link SettingsAdapter}: when a setting is clicked it calls
 * "onSettingClick", and the implementation does the corresponding job depending on the
 * constant of the setting.
 */

public interface SettingsCommunicator {

    // when one of settings gets clicked, this method gets called
    void onSettingClick(String keySetting);
}
