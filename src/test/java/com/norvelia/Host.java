package com.norvelia;

import android.view.View;

import android.graphics.Bitmap;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * What Android does for the app and Robolectric leaves out: installing the manifest's content
 * providers, which start WorkManager and ProcessLifecycleOwner.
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
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
