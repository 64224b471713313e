package com.norvelia.util;

import android.app.Activity;
import android.content.Context;

import com.lanrenex.events.EventHideLoading;
import com.lanrenex.events.EventLoadedAndShown;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.norvelia.App;

import java.util.Date;

/**
 * Loads and shows app open ads.
 */
public class AppOpenAdManager {

    /**
     * Tag for every SLog call in this class; SLog prints nothing unless its DEV_MODE flag is true.
     */
    private static final String LOG_TAG = "AppOpenAdManager";

    /**
     * Keep track of the time an app open ad is loaded to ensure you don't show an expired ad.
     */
    private long loadTime = 0;

    // Hold a reference to the loaded app open ad in your app.
    private AppOpenAd appOpenAd = null;
    private boolean isLoadingAd = false;
    public boolean isShowingAd = false;

    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Request an ad.
     */
    private void loadAd(Context context) {
        // Do not load ad if there is an unused ad or one is already loading.
        if (isLoadingAd || isAdAvailable()) {
            return;
        }

        // Set before the request so a second call while it is in flight returns at the guard
        // above; both load callbacks clear it.
        isLoadingAd = true;
        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(
                context,
                AD_UNIT_ID,
                request,
                new AppOpenAd.AppOpenAdLoadCallback() {

                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        // Called when an app open ad has loaded.
                        appOpenAd = ad;
                        isLoadingAd = false;
                        // Start of the 4-hour window checked by isAdAvailable().
                        loadTime = (new Date()).getTime();

                        SLog.d(LOG_TAG, "onAdLoaded.");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Called when an app open ad has failed to load.
                        isLoadingAd = false;
                        SLog.d(LOG_TAG, "onAdFailedToLoad: " + loadAdError.getMessage());
                        // A failed load posts the same EventHideLoading as a dismissed or failed
                        // show, so listeners get it on every end path.
                        App.get().bus().post(new EventHideLoading());
                    }
                });
    }

    /**
     * Check if ad exists and can be shown.
     */
    public boolean isAdAvailable() {
        // An ad loaded at time t counts as available until t + 4 * 3,600,000 = t + 14,400,000 ms;
        // after that it is never shown.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    /**
     * Same as the two-argument overload, with a listener that ignores both callbacks.
     */
    public void showAdIfAvailable(final Activity activity) {
        // Show the ad if one isn't already showing.
        showAdIfAvailable(
                activity,
                new OnShowAdCompleteListener() {
                    @Override
                    public void onShowAdComplete() {
                    }

                    @Override
                    public void onStartShowAd() {

                    }
                });
    }

    public void showAdIfAvailable(
            final Activity activity,
            final OnShowAdCompleteListener onShowAdCompleteListener) {
        // If the app open ad is already showing, do not show the ad again.
        if (isShowingAd) {
            SLog.d(LOG_TAG, "The app open ad is already showing.");
            return;
        }

        // If the app open ad is not available yet, invoke the callback then load the ad.
        if (!isAdAvailable()) {
            SLog.d(LOG_TAG, "The app open ad is not ready yet.");
            // Tells the caller to carry on straight away when nothing can be shown; the load
            // started next only benefits a later call.
            onShowAdCompleteListener.onShowAdComplete();
            loadAd(activity);
            return;
        }

        SLog.d(LOG_TAG, "Will show ad.");

        // The callback must be attached before show() so that dismiss, failure and shown events
        // reach it.
        appOpenAd.setFullScreenContentCallback(
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        appOpenAd = null;
                        isShowingAd = false;

                        SLog.d(LOG_TAG, "onAdDismissedFullScreenContent.");

                        onShowAdCompleteListener.onShowAdComplete();
                        loadAd(activity);

                        App.get().bus().post(new EventHideLoading());
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Cleared for the same reason as on dismiss, so the reload below is not
                        // skipped.
                        appOpenAd = null;
                        isShowingAd = false;
                        SLog.d(LOG_TAG, "onAdFailedToShowFullScreenContent: " + adError.getMessage());

                        onShowAdCompleteListener.onShowAdComplete();
                        loadAd(activity);

                        App.get().bus().post(new EventHideLoading());
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        SLog.d(LOG_TAG, "onAdShowedFullScreenContent.");
                        onShowAdCompleteListener.onStartShowAd();
                        App.get().bus().post(new EventLoadedAndShown());
                    }
                });
        // Set before show() so a re-entrant call returns at the isShowingAd guard; only the
        // dismiss and failed-show callbacks reset it.
        isShowingAd = true;
        appOpenAd.show(activity);
    }

    /**
     * Utility method to check if ad was loaded more than n hours ago.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // With loadTime still 0 the difference is the whole epoch time, so this is false;
        // appOpenAd is also null then.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

}
