/*
 * An interstitial helper named "appbrain" whose every operation is a no-op: its type is NONE, it
 * is never enabled, loadAd, showAd and isLoaded always return false, and reset does nothing.
 */
package com.mivorio.dev794332.app960094;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

    @Override
    public String getName() {
        return "appbrain";
    }

    @Override
    protected int getType() {
        return AdNetworkType.NONE;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }
    @Override
    protected boolean loadAd(Activity activity) {
        return false;
    }
    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }
    @Override
    protected boolean isLoaded() {
        return false;
    }
    @Override
    protected void reset() {}
}
