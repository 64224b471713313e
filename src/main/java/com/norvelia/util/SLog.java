/*
 * Wraps android.util.Log for debug and error output, gated by the compile-time DEV_MODE constant.
 * Every public method checks DEV_MODE first, so with it false all calls do nothing. The overloads
 * funnel into LogD and LogE: a Class becomes its simple name as the tag, other content goes
 * through String.valueOf, and calls without a tag use "Slog". Long messages are split into pieces
 * so each logcat entry stays under its size limit.
 */
package com.norvelia.util;

import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;

import java.util.List;
import java.util.Set;

/**
 * Simple logger
 */
public final class SLog {
    /**
     * As a constant false, it makes every logging call below a no-op; setting it to true turns
     * output on.
     */
    private static final boolean DEV_MODE = false;

    private SLog() {
    }

    public static void d(Class clazz, String content) {
        if (DEV_MODE) {
            d(clazz.getSimpleName(), content);
        }
    }

    public static void d(String tag, Object content) {
        if (DEV_MODE) {
            LogD(tag, String.valueOf(content));
        }
    }

    public static void d(Object content) {
        if (DEV_MODE) {
            d("Slog", content);
        }
    }

    public static void e(Class clazz, String content) {
        if (DEV_MODE) {
            e(clazz.getSimpleName(), content);
        }
    }

    public static void e(String tag, Object content) {
        if (DEV_MODE) {
            LogE(tag, String.valueOf(content));
        }
    }

    public static void e(String tag, Object content, Throwable exception) {
        if (DEV_MODE) {
            LogE(tag, String.valueOf(content), exception);
        }
    }

    public static void e(Object content) {
        if (DEV_MODE) {
            e("Slog", String.valueOf(content));
        }
    }

    private static void LogD(String tag, String message) {

        int strLength = message.length();
        int start = 0;
        int end = 4050;
        // Logs 4050-character slices. For a 9000-character message, strLength / end is 2, so
        // slices 0–4050 and 4050–8100 are logged, and the break at i equal to 2 logs 8100–9000.
        for (int i = 0; i <= strLength / end; i++) {
            start = i * end;
            if (i == strLength / end) {
                Log.d(tag, message.substring(start, strLength));
                break;
            }
            Log.d(tag, message.substring(start, end * (i + 1)));
        }
    }

    private static void LogE(String tag, String message) {

        int strLength = message.length();
        int start = 0;
        int end = 4050;
        for (int i = 0; i <= strLength / end; i++) {
            start = i * end;
            if (i == strLength / end) {
                Log.e(tag, message.substring(start, strLength));
                break;
            }
            Log.e(tag, message.substring(start, end * (i + 1)));
        }
    }

    /**
     * Uses the same slicing as the two-argument LogE, but each slice carries the throwable, so its
     * stack trace is printed once per slice.
     */
    private static void LogE(String tag, String message, Throwable exception) {

        int strLength = message.length();
        int start = 0;
        int end = 4050;
        for (int i = 0; i <= strLength / end; i++) {
            start = i * end;
            if (i == strLength / end) {
                Log.e(tag, message.substring(start, strLength), exception);
                break;
            }
            Log.e(tag, message.substring(start, end * (i + 1)), exception);
        }
    }

    /**
     * Logs each non-null extra as key, value and the value's class name. Null values are skipped,
     * a null bundle is reported, and a separator line always ends the output.
     */
    public static void logAllExtras(String tag, Bundle bundle) {
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                Object value = bundle.get(key);
                if (value != null) {
                    d(tag, String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
                }
            }
        } else {
            d(tag, "bundle is null");
        }

        d(tag, "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\n");
    }

    /**
     * Logs the list size and its Gson JSON form; a null list logs nothing.
     */
    public static void logList(String tag, List<?> list) {
        if (list != null) {
            d(tag, "(" + list.size() + ") --- " + new Gson().toJson(list));
        }
    }
}
