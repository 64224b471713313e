/*
 * Counts app launches in a private SharedPreferences file and decides when a rating prompt is due.
 * check first runs checkRateTime, which updates the stored total and launchCount, then reads
 * isRateTime and calls onRateTime when it is true. dontShowAgain sets a flag, and from then on
 * checkRateTime resets launchCount to 0 and stops counting.
 */
package com.norvelia.view

import android.content.Context
import android.content.SharedPreferences

object Calificar {

    private const val DEFAULT_LAUNCH_THRESHOLD = 5
    private const val NEXT_LAUNCH_THRESHOLD = 15
    /**
     * Count from the latest checkRateTime call; it stays 0 until that call runs, and also after
     * the user opts out.
     */
    var launchCount = 0

    private const val calificar = "calificar"
    private const val KEY_DONT_SHOW_AGAIN = "KEY_DONT_SHOW_AGAIN"
    private const val KEY_TOTAL_LAUNCH_COUNT = "KEY_TOTAL_LAUNCH_COUNT"
    private const val KEY_LAUNCH_THRESHOLD = "KEY_LAUNCH_THRESHOLD"

    /**
     * Compares against the fixed default of 5, not the stored KEY_LAUNCH_THRESHOLD value.
     */
    @JvmStatic
    val isRateTime: Boolean
        get() = launchCount >= DEFAULT_LAUNCH_THRESHOLD

    @JvmStatic
    fun checkRateTime(context: Context) {
        val prefs = context.getSharedPreferences(calificar, Context.MODE_PRIVATE)
        val isDontShowAgain = prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)
        if (isDontShowAgain) {
            launchCount = 0
            return
        }

        val totalLaunchCount = prefs.getInt(KEY_TOTAL_LAUNCH_COUNT, 0)
        val launchThreshold = prefs.getInt(KEY_LAUNCH_THRESHOLD, DEFAULT_LAUNCH_THRESHOLD)
        val newTotalLaunchCount = totalLaunchCount + 1

        // Saves only totals below the threshold. With a threshold of 5, launches 1 to 4 store 1 to
        // 4. Every later launch reads 4 and computes 5 without saving it, so isRateTime stays true
        // on each launch.
        if (newTotalLaunchCount < launchThreshold) {
            val edit: SharedPreferences.Editor = prefs.edit()
            edit.putInt(KEY_TOTAL_LAUNCH_COUNT, newTotalLaunchCount)
            edit.apply()
        }
        launchCount = newTotalLaunchCount
    }

    /**
     * Counts this launch and tells [rateTime] when the rate dialog is due.
     */
    @JvmStatic
    fun <T> check(rateTime: T) where T : Context, T : RateTime {
        checkRateTime(rateTime)
        if (isRateTime) {
            rateTime.onRateTime()
        }
    }

    interface RateTime {
        fun onRateTime()
    }

    @JvmStatic
    fun dontShowAgain(context: Context) {
        // also returns the editor itself, so the apply call below commits the flag.
        context.getSharedPreferences(calificar, Context.MODE_PRIVATE).edit().also {
            it.putBoolean(KEY_DONT_SHOW_AGAIN, true)
        }.apply()
    }
}
