/*
 * Reads and writes the app's user settings through one shared instance, mapping each setting onto
 * its store: Persistent for language, notation, auto-tuning and additional info, TuningPrefs for
 * the tuning choice, and App memory for left-hand mode. Every write to Persistent is followed by
 * save(). The KEY_ constants name the rows SettingsFragment dispatches on. Each invert method
 * reads through its getter and writes the opposite through its putter, so any rule in those two
 * methods also applies to toggles.
 */
package com.norvelia.settings;

import android.content.Context;

import com.norvelia.App;
import com.norvelia.LocaleManager;
import com.norvelia.R;
import com.norvelia.TunerActivity;
import com.norvelia.logic.Constants;
import com.norvelia.logic.Persistent;
import com.norvelia.util.TuningPrefs;

import java.util.Arrays;

/**
 * Singleton giving access to the user's settings.
 * initialize(Context) must be called before get().
 */
public class UserSettings {

    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_CHORD_CHARTS = "KEY_CHORD_CHARTS";
    public static final String KEY_UKULELE_TUNING = "KEY_UKULELE_TUNING";
    public static final String KEY_NOTATION_SYSTEM = "KEY_NOTATION_SYSTEM";
    public static final String KEY_NOTIFICATIONS = "KEY_NOTIFICATIONS";
    public static final String KEY_DISPLAY_ADDITIONAL_INFO = "KEY_DISPLAY_ADDITIONAL_INFO";
    public static final String KEY_AUTO_TUNING = "KEY_AUTO_TUNING";
    public static final String KEY_LEFT_HAND_MODE = "KEY_LEFT_HAND_MODE";
    public static final String KEY_PRIVACY_POLICY = "KEY_PRIVACY_POLICY";

    private static UserSettings sUniqueInstance; // Singleton

    private UserSettings() {

    }

    public static UserSettings get() {
        if (sUniqueInstance == null) {
            throw new IllegalStateException("UserSettings is not initialized, call"
                    + " initialize (applicationContext) method first");
        }
        return sUniqueInstance;
    }

    /**
     * Only checks the context for null and creates the instance once; the context is not kept, and
     * later calls do nothing.
     */
    public static void initialize(Context appContext) {
        if (appContext == null) {
            throw new NullPointerException("Provided context is null");
        }

        if (sUniqueInstance == null) {
            sUniqueInstance = new UserSettings();
        }
    }

    //////////////////////////////////////////
    //Language
    //////////////////////////////////////////
    public void putLanguage(int position) {
        Persistent.getPersistent().language = position;
        Persistent.getPersistent().save();
    }

    public int getLanguageId() {
        return Persistent.getPersistent().language;
    }

    /**
     * A getter with side effects. If the device language is missing from languagesCodes, the
     * stored index becomes that of "en"; if present, a first start adopts it. The result is the
     * code at the stored index, so it can differ from the device language. Example: device "de" at
     * index 3, first start, stored index 0: index 3 and notation system 1 are saved and "de" is
     * returned.
     */
    public String getLanguage() {
        String language = LocaleManager.getLocale(App.get().getApplicationContext().getResources()).getLanguage();


        if ("pt".equals(language))
            language = "pt";

        String[] languagesCodes = App.get().getApplicationContext().getResources().getStringArray(R.array.languagesCodes);
        if (!(Arrays.asList(languagesCodes)).contains(language)) {
            putLanguage(Arrays.asList(languagesCodes).indexOf("en"));
        } else {
            ifFirstLaunchSetToDeviceLanguage(language, languagesCodes);
        }

        return App.get().getApplicationContext().getResources().getStringArray(R.array.languagesCodes)[Persistent.getPersistent().language];
    }

    //////////////////////////////////////////
    //Notation system
    //////////////////////////////////////////
    public void putNotationSystem(int position) {
        Persistent.getPersistent().notationSystem = position;
        Persistent.getPersistent().save();
    }

    public int getNotationSystem() {
        return Persistent.getPersistent().notationSystem;
    }

    /**
     * Acts only on first start and only when the stored index differs from the device language's
     * index; it then stores that index and sets the notation system to 1.
     */
    private void ifFirstLaunchSetToDeviceLanguage(String language, String[] languages) {
        if (getLanguageId() != Arrays.asList(languages).indexOf(language) && Persistent.getPersistent().firstStart) {
            putLanguage(Arrays.asList(languages).indexOf(language));
            putNotationSystem(1);
        }
    }

    public String getLanguageName(Context context) {
        String[] languagesCodes = context.getResources().getStringArray(R.array.languagesCodes);

        for (int i = 0; i < languagesCodes.length; i++) {
            // getLanguage runs on every iteration, along with any writes it makes; "N/A" is
            // returned when no code matches.
            if (languagesCodes[i].equals(getLanguage())) {
                return context.getResources().getStringArray(R.array.languages)[i];
            }
        }

        return "N/A";
    }

    public String getNotationSystemName(Context context) {
        String[] notationsCodes = context.getResources().getStringArray(R.array.notations);
        // Falls back to index 0 when the stored value is larger than the array length.
        return context.getResources().getStringArray(R.array.notations)[notationsCodes.length < getNotationSystem() ? 0 : getNotationSystem()];
    }

    //////////////////////////////////////////
    //Tuning
    /////////////////////////////////////////
    public void putTuning(int position) {
        // Position 0 is the no-favourite choice: the flag is cleared and
        // TunerActivity.currentTuningPosition is saved, so getTuning then returns that saved
        // position. Any other position is stored as the favourite.
        if (position == 0) {
            TuningPrefs.get().setFavoriteTuning(false);
            TuningPrefs.get().savePosition(TunerActivity.currentTuningPosition);
        } else {
            TuningPrefs.get().setFavoriteTuning(true);
            TuningPrefs.get().setFavoritePosition(position);
        }

    }

    public int getTuning() {
        if (TuningPrefs.get().haveFavoriteTuning()) {
            return TuningPrefs.get().getFavoritePosition();
        } else {
            return TuningPrefs.get().getSavedPosition();
        }
    }

    /**
     * Without a favourite this names tunings[0], not the saved position that getTuning returns.
     */
    public String getTuningName() {
        if (TuningPrefs.get().haveFavoriteTuning()) {
            return Constants.tunings[getTuning()].name;
        } else {
            return Constants.tunings[0].name;
        }
    }

    //////////////////////////////////////////
    //Auto tuning switch
    //////////////////////////////////////////
    public void putAutoTuningDefault(boolean isAutoTuningDefault) {
        // Only pro users can store true; for everyone else the flag is written as false.
        if (!Persistent.getPersistent().isPro) {
            Persistent.getPersistent().defaultAutoTuning = false;
        } else {
            Persistent.getPersistent().defaultAutoTuning = isAutoTuningDefault;
        }
        Persistent.getPersistent().save();
    }

    public boolean getAutoTuningDefault() {
        // Also corrects a stored true for non-pro users and saves it, so after
        // invertAutoTuningDefault a non-pro user still reads false.
        if (!Persistent.getPersistent().isPro && Persistent.getPersistent().defaultAutoTuning) {
            Persistent.getPersistent().defaultAutoTuning = false;
            Persistent.getPersistent().save();
        }
        return Persistent.getPersistent().defaultAutoTuning;
    }

    public void invertAutoTuningDefault() {
        putAutoTuningDefault(!getAutoTuningDefault());
    }

    //////////////////////////////////////////
    //Additional info switch
    //////////////////////////////////////////
    public void putDisplayAdditionalInfo(boolean isAdditionsDisplayed) {
        Persistent.getPersistent().defaultAdditions = isAdditionsDisplayed;
        Persistent.getPersistent().save();
    }

    public boolean getDisplayAdditionalInfo() {
        return Persistent.getPersistent().defaultAdditions;
    }

    public void invertDisplayAdditionalInfo(){
        putDisplayAdditionalInfo(!getDisplayAdditionalInfo());
    }

    //////////////////////////////////////////
    //Left hand switch
    //////////////////////////////////////////
    public void putLeftHandMode(boolean b) {
        // Kept in App memory rather than Persistent, and no save() is called here.
        App.get().getMemory().setLeftHandMode(b);

    }

    public boolean getLeftHandMode() {
        return App.get().getMemory().isLeftHandMode();
    }

    public void invertLeftHandMode(){
        putLeftHandMode(!getLeftHandMode());
    }
}
