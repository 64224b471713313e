/*
 * Keeps the favorite-tuning flag, the favorite tuning position and the last saved tuning position
 * in a private SharedPreferences file behind a process-wide instance. initialize must run once
 * with a context before get, which otherwise throws IllegalStateException. Each setter writes
 * through the single editor made in the constructor and commits synchronously.
 */
package com.norvelia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the user's tuning preferences.
 */
public class TuningPrefs {
    private static final String PREF_NAME = "user_tuning_prefs";
    /**
     * The keys are public, so other code can refer to the same preference names.
     */
    public static final String KEY_FAVORITE_TUNING = "favorite_tuning";
    public static final String KEY_FAVORITE_TUNING_POSITION = "favorite_tuning_position";
    public static final String KEY_SAVED_TUNING_POSITION = "saved_tuning_position";

    private final SharedPreferences.Editor editor;

    private final SharedPreferences prefs;

    // -------------------------------------------------------------------------------
    // Static Singleton members
    // -------------------------------------------------------------------------------

    private static TuningPrefs sUniqueInstance = null;

    /**
     * Gets the singleton manager for this class.
     *
     * @return Manager singleton
     */
    public static TuningPrefs get() {
        TuningPrefs uniqueInstance = sUniqueInstance;
        if (uniqueInstance == null) {
            throw new IllegalStateException("TuningPrefs is not initialized, call initialize (applicationContext) method first");
        }
        return uniqueInstance;
    }

    /**
     * Initializes the Singleton for this class. This MUST be called before get() is called.
     *
     * @param applicationContext Application context
     */
    public static void initialize(final Context applicationContext) {
        // A null context fails here at once rather than later inside getSharedPreferences.
        if (applicationContext == null) {
            throw new NullPointerException("Provided application context is null");
        }

        // Checks again inside the class lock so that two threads calling at once create only one
        // instance. Later calls, even with another context, leave the first instance in place.
        if (sUniqueInstance == null) {
            synchronized (TuningPrefs.class) {
                if (sUniqueInstance == null) {
                    sUniqueInstance = new TuningPrefs(applicationContext);
                }
            }
        }
    }

    // -------------------------------------------------------------------------------
    // Instance members
    // -------------------------------------------------------------------------------

    private TuningPrefs(final Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();

    }

    /**
     * Returns false until setFavoriteTuning(true) has been stored.
     */
    public boolean haveFavoriteTuning() {
        return prefs.getBoolean(KEY_FAVORITE_TUNING, false);
    }

    public void setFavoriteTuning(boolean isFavorite) {
        editor.putBoolean(KEY_FAVORITE_TUNING, isFavorite);
        editor.commit();
    }

    /**
     * Both position getters default to 1 when nothing has been saved.
     */
    public int getFavoritePosition() {
        return prefs.getInt(KEY_FAVORITE_TUNING_POSITION, 1);
    }

    public void setFavoritePosition(int pos) {
        editor.putInt(KEY_FAVORITE_TUNING_POSITION, pos);
        editor.commit();
    }

    public int getSavedPosition() {
        return prefs.getInt(KEY_SAVED_TUNING_POSITION, 1);
    }

    public void savePosition(int pos) {
        editor.putInt(KEY_SAVED_TUNING_POSITION, pos);
        editor.commit();
    }
}
