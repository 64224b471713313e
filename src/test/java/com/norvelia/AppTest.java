package com.norvelia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;
import java.time.Duration;

/**
 * Base of the tests that run the app: Robolectric has created App; the host then installs the
 * providers, and the process ends after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected App app;

    @Before
    public void startProcess() {
        app = (App) RuntimeEnvironment.getApplication();
        Host.installProviders();
    }

    @After
    public void endProcess() throws Exception {
        Host.endProcess();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static class Exit extends SecurityException {
    }

    /** Runs the action and tells whether it ended the process with System.exit, as on a device. */
    protected static boolean exits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit();
            }
        });
        try {
            action.run();
            return false;
        } catch (Exit exit) {
            return true;
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
