/*
 * Sets up process-wide services at startup and hands them out through the static App.get()
 * instance. onCreate initializes the preference, billing, persistence and settings singletons, the
 * event bus, MemoryManager, the Volley queue and the notification channel, in that order. App-open
 * ads are wired up only for users who are neither pro nor on their first start: activity tracking
 * feeds the current activity to AppOpenAdManager when the process comes to the foreground.
 * Analytics and Crashlytics collection are switched on only by explicit calls such as
 * confirmGdprConsent, and screen reports are sent only after the GDPR flag in MemoryManager is
 * set.
 */
package com.norvelia;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lanrenex.events.EventHideLoading;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norvelia.logic.Persistent;
import com.norvelia.notification.NotificationPrefs;
import com.norvelia.notification.NotificationUtils;
import com.norvelia.settings.UserSettings;
import com.norvelia.util.AppOpenAdManager;
import com.norvelia.util.BillingManager;
import com.norvelia.util.MemoryManager;
import com.norvelia.util.OnShowAdCompleteListener;
import com.norvelia.util.TuningPrefs;

import org.greenrobot.eventbus.EventBus;

public class App extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    /**
     * Assigned in onCreate; get() falls back to constructing one only if it is still null.
     */
    private static App sInstance;
    /**
     * Stays null for pro or first-start users, which is why the public ad methods check it before
     * use.
     */
    public AppOpenAdManager appOpenAdManager;
    /**
     * Last started activity while no ad is showing; this is the activity the ad is shown over when
     * the app returns to the foreground.
     */
    private Activity currentActivity;
    private FirebaseAnalytics mAnalytics;
    private EventBus mEventBus;
    private MemoryManager mMemoryManager;
    private RequestQueue mVolleyRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that App.get() returns this instance during the initialization below
        // instead of constructing a new one.
        sInstance = this;

        FirebaseCrashlytics.getInstance().log("App initialized");
        initializeSingletons();
        this.mMemoryManager = new MemoryManager(this);
        this.mVolleyRequestQueue = Volley.newRequestQueue(this);

        createNotificationChannel();
    }

    private void initializeSingletons() {
        TuningPrefs.initialize(this);
        BillingManager.initialize(this);
        Persistent.initialize(this);
        initializeEventBus();
        UserSettings.initialize(this);
        NotificationPrefs.initialize();

        // Only initialize ad manager if user doesn't have pro and this is not the first start
        if (!Persistent.getPersistent().isPro &&
            !Persistent.getPersistent().firstStart) {
            // The callbacks, the observer and the ad manager are registered together, so
            // onActivityStarted and onMoveToForeground only run when appOpenAdManager is non-null.
            this.registerActivityLifecycleCallbacks(this);
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
            this.appOpenAdManager = new AppOpenAdManager();
        }
    }

    /**
     * If called before onCreate, this returns a bare instance whose fields stay unset because
     * onCreate is never run on it.
     */
    public static synchronized App get() {
        if (sInstance == null) {
            sInstance = new App();
        }
        return sInstance;
    }

    private void initializeEventBus() {
        // Subscriber exceptions are neither rethrown nor reposted as events, and posting an event
        // with no subscriber produces no extra event.
        this.mEventBus = EventBus.builder().sendNoSubscriberEvent(false).throwSubscriberException(false).sendSubscriberExceptionEvent(false).build();
    }

    public void initCrashlytics() {
        FirebaseCrashlytics.getInstance().log("Crashlytics initialized");
        // Collection is enabled only here, reached through confirmGdprConsent.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    public RequestQueue getVolleyRequestQueue() {
        return this.mVolleyRequestQueue;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleManager.setLocale(this);

        FirebaseCrashlytics.getInstance().log("Configuration changed");
    }

    public void restartApplication(Activity activity) {
        FirebaseCrashlytics.getInstance().log("Restarted application");

        Intent startIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        // CLEAR_TOP with NEW_TASK starts the launcher activity as a fresh task before the current
        // activity finishes.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(startIntent);
        activity.finish();
        // Ending the process means the next start runs onCreate and all singleton setup again.
        System.exit(0);
    }

    public EventBus bus() {
        // Lazily builds the bus when onCreate never ran, as with the fallback instance from get().
        if (this.mEventBus == null) {
            initializeEventBus();
        }
        return this.mEventBus;
    }

    public MemoryManager getMemory() {
        return this.mMemoryManager;
    }

    public void confirmGdprConsent() {
        // The consent flag is stored first, so later sendAnalyticsScreen calls pass their
        // isGDPRChecked check.
        this.mMemoryManager.setGDPRChecked();
        initCrashlytics();
        initAnalytics();
    }

    public void initAnalytics() {
        this.mAnalytics = FirebaseAnalytics.getInstance(this);
        this.mAnalytics.setAnalyticsCollectionEnabled(true);
        FirebaseCrashlytics.getInstance().log("Analytics initialized");
    }

    public FirebaseAnalytics getAnalytics() {
        if (this.mAnalytics == null) {
            initAnalytics();
        }
        return this.mAnalytics;
    }

    public void sendAnalyticsScreen(Activity activity, String event) {
        // Does nothing until consent has been recorded; the analytics instance is then created on
        // first use.
        if (get().getMemory().isGDPRChecked()) {
            if (this.mAnalytics == null) {
                initAnalytics();
            }
            this.mAnalytics.setCurrentScreen(activity, event, null);
        }
    }

    private void createNotificationChannel() {
        // Create notification channel
        NotificationUtils.createNotificationChannelIfNeeded(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        // isPro is read again on every foreground, so after a purchase no ad is shown and
        // EventHideLoading is posted to end the loading state.
        if (!Persistent.getPersistent().isPro) {
            appOpenAdManager.showAdIfAvailable(currentActivity);
        } else {
            App.get().bus().post(new EventHideLoading());
        }
    }

    public void showAdIfAvailable(final Activity activity, final OnShowAdCompleteListener onShowAdCompleteListener) {
        // With no ad manager, only EventHideLoading is posted; the completion listener is not
        // invoked in that branch.
        if (this.appOpenAdManager != null) {
            this.appOpenAdManager.showAdIfAvailable(activity, onShowAdCompleteListener);
        } else {
            bus().post(new EventHideLoading());
        }
    }

    public boolean checkIfAdAvailable() {
        // Pro and first-start users never get an ad manager, so no ad is ever reported as
        // available.
        if (this.appOpenAdManager == null) {
            return false;
        }

        return this.appOpenAdManager.isAdAvailable();
    }

    /**
     * The remaining lifecycle callbacks are required by ActivityLifecycleCallbacks and
     * deliberately do nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Remember the started activity unless an ad is currently showing
        if (!this.appOpenAdManager.isShowingAd) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
