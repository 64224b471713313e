package com.norvelia.settings;

/**
 * Communication interface used to let the implementer know that there is/are some settings
 * changed, so it can take appropriate action.
 */

public interface SettingsChangedCommunicator {

    // when any setting changed, this method will be called
    void settingsChanged();

    // when default auto tuning changed, this method will be called
    void onDefaultAutoTuneChanged();

    // when notation system changed, this method will be called
    void onNotationSystemChanged();

    // when left hand mode changed, this method will be called
    void onLeftHandModeChanged();

    // when display additional info changed, this method will be called
    void onDisplayAdditionalInfoChanged();

}
