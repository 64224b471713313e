/*
 * Rebuilds, inside the one Robolectric process every test shares, the pieces a real process start
 * gives the app and a real process end takes away. installProviders registers the two startup
 * providers under their authorities before a test starts activities; endProcess, run after each
 * test, nulls static singletons by reflection through set and get and resets billing, Crashlytics,
 * rating and ProcessLifecycleOwner state. snap renders a laid-out view to a PNG.
 */
package com.norvelia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.startup.InitializationProvider;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norvelia.util.BillingManager;
import com.norvelia.view.Calificar;

import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

/**
 * What Android does for the app and Robolectric leaves out: installing the manifest's content
 * providers, which start WorkManager and ProcessLifecycleOwner. Tests also use it to end the
 * process-wide state a test leaves behind, since Robolectric runs them all in one process.
 */
public final class Host {

    private Host() {
    }

    public static void installProviders() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.norvelia.androidx-startup");
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.norvelia.lifecycle-process");
    }

    /** Draws a window's view into target/NAME.png. */
    public static void snap(View view, String name) throws IOException {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Ends the process: the singletons of the app, its libraries and the stand-ins start anew. */
    static void endProcess() throws Exception {
        // Each entry is a fully qualified class name followed by a static field name.
        for (String singleton : new String[]{"com.norvelia.util.TuningPrefs.sUniqueInstance",
                "com.norvelia.notification.NotificationPrefs.sUniqueInstance", "com.norvelia.util.Fomento.sUniqueInstance",
                "com.norvelia.util.BillingManager.mBillingClient", "com.norvelia.util.BillingManager.billingCommunicator",
                "com.google.firebase.analytics.FirebaseAnalytics.instance", "androidx.work.impl.WorkManagerImpl.sDefaultInstance",
                "androidx.work.impl.WorkManagerImpl.sDelegatedInstance", "androidx.startup.AppInitializer.sInstance"}) {
            // Splits at the last dot: "com.norvelia.util.Fomento.sUniqueInstance" gives class
            // com.norvelia.util.Fomento and field sUniqueInstance; the null target sets the static
            // field.
            int dot = singleton.lastIndexOf('.');
            set(null, Class.forName(singleton.substring(0, dot)), singleton.substring(dot + 1), null);
        }
        set(null, BillingManager.class, "shouldRestart", false);
        ((List<?>) get(BillingManager.INSTANCE, "productDetailsParamsList")).clear();
        // Clears the purchases and launched flow BillingClient records, which the tests read back.
        BillingClient.purchases.clear();
        BillingClient.launchedFlow = null;
        FirebaseCrashlytics.getInstance().logs.clear();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        Calificar.INSTANCE.setLaunchCount(0);
        // Counters and sent flags go back to what a process with no started activity holds, and
        // the registry is replaced, so the next test's first activity again moves the process
        // lifecycle.
        Object owner = ProcessLifecycleOwner.get();
        set(owner, ProcessLifecycleOwner.class, "mStartedCounter", 0);
        set(owner, ProcessLifecycleOwner.class, "mResumedCounter", 0);
        set(owner, ProcessLifecycleOwner.class, "mPauseSent", true);
        set(owner, ProcessLifecycleOwner.class, "mStopSent", true);
        set(owner, ProcessLifecycleOwner.class, "mRegistry", new LifecycleRegistry(ProcessLifecycleOwner.get()));
    }

    /**
     * Walks from the runtime class up through its superclasses, since getDeclaredField sees one
     * class only; it rethrows the NoSuchFieldException once the superclass of Object, null, is
     * reached.
     */
    static Object get(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * Looks only in the given class, not its superclasses; target is null for static fields.
     */
    static void set(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
