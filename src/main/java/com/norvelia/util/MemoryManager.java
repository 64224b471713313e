/*
 * Reads and writes three boolean flags in a private SharedPreferences file: GDPR consent,
 * left-hand mode and a settings-changed marker. One editor, created in the constructor, serves
 * every setter, and each write is committed synchronously before the setter returns.
 */
package com.norvelia.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MemoryManager {
    Context context;
    public SharedPreferences pref;
    public SharedPreferences.Editor editor;

    private static final String PREF_NAME = "ukulele_tuner_prefs";
    private static final String KEY_GDPR = "key_gdrp";
    private static final String KEY_LEFT_HAND_MODE = "key_left_hand_mode";
    private static final String KEY_SETTINGS_CHANGED = "key_settings_changed";


    public MemoryManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public boolean isGDPRChecked() {
        // Defaults to false until setGDPRChecked() has been called.
        return pref.getBoolean(KEY_GDPR, false);
    }

    public void setGDPRChecked() {
        editor.putBoolean(KEY_GDPR, true).commit();
    }

    /**
     * Stores false rather than removing the key, which isGDPRChecked reads the same way as a key
     * that was never set.
     */
    public void setGDPRCanceled() {
        editor.putBoolean(KEY_GDPR, false).commit();
    }

    /**
     * Each getter defaults to false when its key was never written.
     */
    public boolean isLeftHandMode() {
        return pref.getBoolean(KEY_LEFT_HAND_MODE, false);
    }

    public void setLeftHandMode(boolean isLeftHandMode) {
        editor.putBoolean(KEY_LEFT_HAND_MODE, isLeftHandMode).commit();
    }

    public boolean isSettingsChanged() {
        return pref.getBoolean(KEY_SETTINGS_CHANGED, false);
    }

    public void setSettingsChanged(boolean isSettingsChanged) {
        editor.putBoolean(KEY_SETTINGS_CHANGED, isSettingsChanged).commit();
    }
}
