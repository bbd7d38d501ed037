/*
 * Checks the Audio614177 screen's ad slot and the full-screen ad helpers under Robolectric. The
 * slot test fills the slot and makes it visible by hand before each AdBanner.refresh(), so the
 * next round shows whether refresh empties and hides it again. The helper tests switch the
 * "applovin" network in the AdNetworkSettings singleton, which outlives a test, so tearDown
 * switches it off again. A load reports as loaded, and a dismissed ad reports as dropped, only
 * after the main looper runs its pending work, so the test idles it between steps.
 */
package com.mivorio.dev794332.app960094;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9, jobs 2 and 3: the screens' ad slot and the full-screen ad helpers. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @After
    public void tearDown() {
        // Runs whatever the test's outcome, so a network enabled by one test is off again for the
        // next.
        AdNetworkSettings.getInstance().setNetworkEnabled("applovin", false);
    }

    /** Job 2: with only the Null providers the slot is emptied and hidden, also after refresh. */
    @Test
    public void adSlotStaysEmptyAndHidden() {
        // The real services are bound before the screen is built, so its setup finds them in
        // place.
        Host.bindReal(AudioCacheService.class, AudioService.class);
        Audio614177 screen = Robolectric.buildActivity(Audio614177.class).setup().get();
        LinearLayout slot = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        // Two rounds: the first checks the slot as setup left it, the second checks it after
        // refresh() ran on a slot the test had filled and shown.
        for (int i = 0; i < 2; i++) {
            assertEquals(View.GONE, slot.getVisibility());
            assertEquals(0, slot.getChildCount());
            slot.addView(new View(screen));
            slot.setVisibility(View.VISIBLE);
            AdBanner.refresh();
        }
    }

    /** Job 3: the AppLovin helper loads, shows and drops its ad; the other helpers never do. */
    @Test
    public void appLovinLoadsShowsOnceAndOthersNever() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppLovinInterstitialHelper helper = new AppLovinInterstitialHelper("");
        // With the network still disabled, loadAd refuses and returns false.
        assertFalse(helper.loadAd(activity));
        AdNetworkSettings.getInstance().setNetworkEnabled("applovin", true);
        // Once enabled, loadAd returns true for a started load, but isLoaded stays false until the
        // main looper has run.
        assertTrue(helper.loadAd(activity));
        assertFalse(helper.isLoaded());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.isLoaded());
        assertTrue(helper.showAd(activity));
        // showAd opens a Dialog, read back as the latest one the shadow recorded.
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // Dismissing and then idling drops the ad, so a second showAd fails until a new load has
        // finished.
        ad.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(helper.isLoaded());
        assertFalse(helper.showAd(activity));
        assertTrue(helper.loadAd(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.showAd(activity));

        // Each other helper refuses to load, stays unloaded after the looper runs and refuses to
        // show, even with the applovin network still enabled.
        for (InterstitialHelperBase other : new InterstitialHelperBase[] {new AppBrainInterstitialHelper(),
                new DisabledInterstitialHelper(), new DisabledInterstitialHelperTwo(), new DisabledInterstitialHelperThree()}) {
            assertFalse(other.loadAd(activity));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(other.isLoaded());
            assertFalse(other.showAd(activity));
        }
    }

    /** Job 3: a consent reaches the SDK the first time and when it changes, not when repeated. */
    @Test
    public void consentIsPassedOnlyWhenChanged() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each consent is paired with the log count expected after it; the count rises on the
        // first call and wherever the value flips (true, false, true), giving 1, 1, 2, 2, 3.
        boolean[] consents = {true, true, false, false, true};
        int[] passed = {1, 1, 2, 2, 3};
        for (int i = 0; i < consents.length; i++) {
            AppLovinInterstitialHelper.setConsent(activity, consents[i]);
            assertEquals(passed[i], ShadowLog.getLogsForTag("AppLovinSdk").size());
        }
        // Index 2 is the third logged call: the flip back to true on the fifth setConsent.
        assertEquals("setHasUserConsent true", ShadowLog.getLogsForTag("AppLovinSdk").get(2).msg);
    }
}
