/*
 * Checks how opening TunerActivity settles the stored pro state against the store's purchases, and
 * what the loading view shows after a return to the foreground. Opening the tuner runs onResume's
 * purchase check inside exits, which reports whether that check ended the process; a restart then
 * shows as SplashActivity being the next activity started. Each test begins from the state
 * Host.endProcess leaves.
 */
package com.norvelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lanrenex.events.EventShowLoading;
import com.norvelia.logic.Persistent;
import com.norvelia.util.BillingManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

public class PurchasesAndAdsTest extends AppTest {

    /**
     * setup drives the activity through onResume, where BillingManager checks the purchases.
     */
    private static boolean openTunerExits() {
        return exits(() -> Robolectric.buildActivity(TunerActivity.class).setup());
    }

    private void assertRestarted() {
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnpaidUserStaysUnpaidAndAStoredProIsTakenBack() {
        // With no purchase and nothing stored, the check leaves the app running.
        assertFalse(openTunerExits());
        assertFalse(Persistent.getPersistent().isPro);

        Persistent.getPersistent().isPro = true;
        Persistent.getPersistent().save();
        // A stored pro flag the store doesn't back counts as a change, so the app restarts.
        assertTrue(openTunerExits());
        assertRestarted();
        // Reloading from storage shows the cleared flag was saved before the exit.
        Persistent.initialize(app);
        assertFalse(Persistent.getPersistent().isPro);
    }

    @Test
    public void aPurchaseMakesTheUserProAndRestartsTheApp() {
        // The store now holds an unacknowledged purchase of the pro product.
        Purchase unacknowledged = new Purchase("pro.version.tuner", "new", false);
        BillingClient.purchases.add(unacknowledged);
        assertTrue(openTunerExits());
        assertTrue(unacknowledged.isAcknowledged());
        assertTrue(Persistent.getPersistent().isPro);
        assertRestarted();

        // Only the in-memory flag is cleared; the purchase still in the store restores it on the
        // next open, which restarts again.
        Persistent.getPersistent().isPro = false;
        assertTrue(openTunerExits());
        assertTrue(Persistent.getPersistent().isPro);
    }

    @Test
    public void thePurchaseFlowOffersTheProductAndUnpaidChangesNothing() {
        TunerActivity tuner = Robolectric.buildActivity(TunerActivity.class).setup().get();
        // Launching the flow completes no purchase, so nothing restarts.
        assertFalse(exits(() -> BillingManager.launchBillingFlow(tuner)));
        assertEquals("pro.version.tuner", BillingClient.launchedFlow.getProductDetailsParamsList().get(0).getProductDetails().getProductId());
        assertFalse(Persistent.getPersistent().isPro);
    }

    @Test
    public void aFailedAcknowledgementLeavesTheUserUnpaidAndRestartsOnTheNextScreen() {
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // The store holds no such purchase, so acknowledging it fails.
        BillingManager.INSTANCE.onPurchasesUpdated(ok, Collections.singletonList(new Purchase("pro.version.tuner", "unknown", false)));
        assertFalse(Persistent.getPersistent().isPro);
        // The pending change still ends the process at the next TunerActivity start.
        assertTrue(openTunerExits());
    }

    private static int loadingAfterReturnToForeground(ActivityController<TunerActivity> controller) {
        // Posted while the activity is registered, so the loading view is showing before it leaves
        // the foreground.
        App.get().bus().post(new EventShowLoading());
        controller.pause().stop();
        idle(1000);
        // idle(1000) first runs what the stop posted; restart and resume then bring the screen
        // back, and idle(0) runs what that return posted.
        controller.restart().resume();
        idle(0);
        return controller.get().loadingView.getVisibility();
    }

    @Test
    public void aReturnToTheForegroundTriesTheAppOpenAdAndHidesTheLoadingView() {
        // The next process start is past the first one.
        Persistent.getPersistent().firstStart = false;
        Persistent.getPersistent().save();
        // Runs App's start-up again so it sees a start after the first.
        app.onCreate();

        ActivityController<TunerActivity> controller = Robolectric.buildActivity(TunerActivity.class).setup();
        assertEquals(View.GONE, loadingAfterReturnToForeground(controller));
        // No app-open ad is available here, and the loading view still ends up hidden.
        assertFalse(app.appOpenAdManager.isAdAvailable());

        TunerActivityTest.becomePro();
        // A pro user gets the same result.
        assertEquals(View.GONE, loadingAfterReturnToForeground(controller));
    }
}
