/*
 * Groups stateless static helpers used across the app: pixel conversion, MD5 hex hashing, opening
 * or promoting a companion chords app, note-name conversion, the tuning list without its first
 * entry, and a microphone probe. showChordsAppOpenDialog builds on isPackageInstalled, boldenText
 * and openPlayStore, while the other methods stand alone.
 */
package com.norvelia.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.net.Uri;
import android.text.Html;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norvelia.R;
import com.norvelia.logic.Constants;
import com.norvelia.logic.Tuning;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Helper {

    /**
     * Scales by the system display density and truncates toward zero. For example, 10 dp at
     * density 2.625 gives 26.25, which is returned as 26.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Returns the 32-character lowercase hex MD5 of s, or an empty string when the MD5 algorithm
     * is unavailable.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into a value from 0 to 255, so
                // toHexString gives one or two digits instead of a sign-extended int.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                int order = h.length();
                // A single-digit value gets one leading zero so that each byte takes two digits.
                // For example, byte 0x0A gives "a" with order 1, so one '0' is added, making "0a".
                if (order < 2) {
                    for (int i = order; 0 < i; i--) {
                        hexString.append('0');
                    }
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static void showChordsAppOpenDialog(Activity activity) {
        // When the companion app is installed it is launched directly; otherwise a dialog offers
        // to open its store page.
        if (isPackageInstalled(Constants.CHORDS_PACKAGE, activity.getPackageManager())) {
            activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(Constants.CHORDS_PACKAGE));
        } else {
            RelativeLayout view = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.dialog_app, null);

            // The resource is a format template whose placeholder receives the app name wrapped in
            // b tags, and Html.fromHtml renders that name in bold.
            String content = activity.getResources().getString(R.string.install_ukulele_app);
            ((TextView) view.findViewById(R.id.content)).setText(Html.fromHtml(String.format(content, boldenText(activity.getResources().getString(R.string.ukulele_app_chords)))));

            // autoDismiss is off, so each button handler dismisses the dialog itself. The dialog
            // also cannot be cancelled by back press or by a touch outside it.
            MaterialDialog dialog = new MaterialDialog.Builder(activity)
                    .customView(view, false)
                    .positiveText(R.string.continue_)
                    .negativeText(R.string.cancel)
                    .negativeColor(activity.getResources().getColor(R.color.star_dust))
                    .positiveColor(activity.getResources().getColor(R.color.cerulean))
                    .onPositive((positiveDialog, which) -> {
                        positiveDialog.dismiss();
                        openPlayStore(activity, Constants.CHORDS_PACKAGE);

                    })
                    .onNegative((negativeDialog, which) -> negativeDialog.dismiss())
                    .autoDismiss(false)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .build();
            dialog.show();
        }
    }

    public static String boldenText(String text) {
        return "<b>" + text + "</b>";
    }

    public static void openPlayStore(Activity activity, String packageId) {
        try {
            // Tries the store app's market scheme first; if no activity handles it, the same page
            // is opened as a web URL.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageId)));
        }
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // Flags 0 asks for basic package info only, and the lookup serves just to see whether
            // NameNotFoundException is thrown.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Maps only the five sharp names in octave 4 to their flat equivalents, for example "C#4" to
     * "Db4". A null name, a name without '#', or a sharp in another octave is returned unchanged.
     */
    public static String replaceSoundName(String oldName) {
        String newName = oldName;
        if (newName != null && newName.contains("#")) {
            switch (newName) {
                case "C#4":
                    newName = "Db4";
                    break;
                case "D#4":
                    newName = "Eb4";
                    break;
                case "F#4":
                    newName = "Gb4";
                    break;
                case "G#4":
                    newName = "Ab4";
                    break;
                case "A#4":
                    newName = "Bb4";
                    break;
            }
        }
        return newName;
    }

    /**
     * Returns a new, modifiable list of every entry of Constants.tunings after index 0. The array
     * must have at least one entry, or subList throws.
     */
    public static List<Tuning> getTunings() {
        // skip the first tuning
        return new ArrayList<>(Arrays.asList(Constants.tunings).subList(1, Constants.tunings.length));
    }


    /**
     * Probes the microphone by preparing and starting a recorder that writes to a file in the
     * cache directory. Any exception from these steps yields false, and the recorder is released
     * in every case.
     */
    public static boolean getMicrophoneAvailable(Context context) {
        boolean available = true;
        MediaRecorder recorder = null;
        try {
            final String fileName = new File(context.getCacheDir(), "MediaUtil#micAvailTestFile").getAbsolutePath();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            recorder.setOutputFile(fileName);
            recorder.prepare();
            recorder.start();
        } catch (Exception exception) {
            available = false;
        } finally {
            if (recorder != null) recorder.release();
        }
        return available;
    }

}
