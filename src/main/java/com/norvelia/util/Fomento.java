/*
 * Shows full-screen interstitial ads through one shared instance, either right after a load while
 * a splash activity waits, or preloaded now and shown on a later call. initAndShowInterstitial
 * stores the activity as the waiting AdNotShowingCommunicator and shows the ad as soon as it
 * loads. Load failure, show failure and dismissal each hand control back through showNextScreen.
 * initInterstitial only preloads into mInterstitialAd, and showInterstitial shows that ad or, when
 * none is ready, starts a fresh load. The adDoneLoading flag and mInterstitialAd are shared by all
 * three paths, and pro users skip every path.
 */
package com.norvelia.util;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norvelia.R;
import com.norvelia.logic.Persistent;

public class Fomento {

    /**
     * get() creates it on first use and keeps it for the life of the process, so the flag, the
     * stored ad and the communicator persist from screen to screen.
     */
    private static Fomento sUniqueInstance = null;

    private AdNotShowingCommunicator communicator;

    public static Fomento get() {
        if (sUniqueInstance == null) {
            sUniqueInstance = new Fomento();
        }
        return sUniqueInstance;
    }

    public interface AdNotShowingCommunicator {
        void showNextScreen();
    }

    /**
     * Set by the first load result of either method, success or failure, so every later load
     * callback returns early until showInterstitial clears it for a new load.
     */
    public boolean adDoneLoading = false;

    private InterstitialAd mInterstitialAd;

    public void initAndShowInterstitial(Activity activity) {
        SLog.d("initAndShowInterstitial");
        FirebaseCrashlytics.getInstance().log("initAndShowInterstitial");

        // Returning here leaves communicator unset, so for pro users nothing in this class calls
        // showNextScreen.
        if (Persistent.getPersistent().isPro) {
            FirebaseCrashlytics.getInstance().log("Persistent.getPersistent().isPro");
            return;
        }
        // The splash waits for this ad; it is told to go on once the ad is done with.
        communicator = (AdNotShowingCommunicator) activity;

        AdRequest adRequest = new AdRequest.Builder().build();

        // The cast just above requires the activity to implement AdNotShowingCommunicator, or a
        // ClassCastException is thrown before any load starts.
        InterstitialAd.load(activity, activity.getResources().getString(R.string.adMobInterstitialId), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);

                // Only showInterstitial clears adDoneLoading, so this callback acts only when no
                // earlier load result has been taken since that reset.
                if (adDoneLoading) {
                    return;
                }
                adDoneLoading = true;

                SLog.d("initAndShowInterstitial" + " : Load success!");
                mInterstitialAd = interstitialAd;
                FirebaseCrashlytics.getInstance().log("initAndShowInterstitial" + " : Load success!");
                // mInterstitialAd must be set first, because setFullScreenCallback attaches the
                // callback through that field rather than through the parameter.
                setFullScreenCallback(activity);
                interstitialAd.show(activity);
                // The ad object keeps its attached callback while showing. Clearing the field
                // means a later showInterstitial will not show this used ad again and starts a new
                // load instead.
                mInterstitialAd = null;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);

                mInterstitialAd = null;

                if (adDoneLoading) {
                    return;
                }
                adDoneLoading = true;

                FirebaseCrashlytics.getInstance().log("Splash Screen interstitial" + ": Load failed!");
                showNextScreen();
            }
        });
    }

    /**
     * Both ending paths of a shown ad, failure to show and dismissal, call showNextScreen, which
     * does nothing when no splash is waiting.
     */
    private void setFullScreenCallback(Activity activity) {
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                FirebaseCrashlytics.getInstance().log("onAdFailedToShowFullScreenContent");
                showNextScreen();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                FirebaseCrashlytics.getInstance().log("onAdDismissedFullScreenContent");
                showNextScreen();
            }
        });
    }

    /**
     * Hands on to the waiting splash, at most once.
     */
    private void showNextScreen() {
        if (communicator != null) {
            communicator.showNextScreen();
            communicator = null;
        }
    }

    /**
     * Preloads an ad without showing it. Clearing communicator first means the callbacks attached
     * later never move a splash on, and a load result is taken only while adDoneLoading is false.
     */
    public void initInterstitial(Activity activity) {
        SLog.d("initInterstitial");
        FirebaseCrashlytics.getInstance().log("initInterstitial");
        // No splash waits for this ad.
        communicator = null;

        if (Persistent.getPersistent().isPro) {
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(activity, activity.getResources().getString(R.string.adMobInterstitialId), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);

                if (adDoneLoading) {
                    return;
                }
                adDoneLoading = true;

                SLog.d("initAndShowInterstitial" + " : Load success!");
                mInterstitialAd = interstitialAd;
                FirebaseCrashlytics.getInstance().log("initAndShowInterstitial" + " : Load success!");
                setFullScreenCallback(activity);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                if (adDoneLoading) {
                    return;
                }
                adDoneLoading = true;
                mInterstitialAd = null;
                FirebaseCrashlytics.getInstance().log("Splash Screen interstitial" + ": Load failed!");

            }
        });
    }

    public void showInterstitial(Activity activity) {
        SLog.d("showInterstitial");
        FirebaseCrashlytics.getInstance().log("showInterstitial");
        if (Persistent.getPersistent().isPro) {
            return;
        }

        // Without a loaded ad nothing is shown on this call; a load is started instead. A shown ad
        // is used up.
        if (mInterstitialAd != null) {
            mInterstitialAd.show(activity);
            mInterstitialAd = null;
            // Showing an ad also clears the persisted openFromNotification flag and saves it.
            Persistent.getPersistent().openFromNotification = false;
            Persistent.getPersistent().save();
        } else {
            // Clears the earlier load's flag, so the result of this load is taken.
            adDoneLoading = false;
            // This only starts a load, and the new ad is shown on a later showInterstitial call.
            // Any splash still waiting on initAndShowInterstitial is detached, because
            // initInterstitial clears communicator.
            initInterstitial(activity);
        }
    }
}
