/*
 * An interstitial helper that never acts: its type is NONE, it is never enabled, loadAd, showAd
 * and isLoaded always return false, and reset is empty, while getName is left to the base class.
 */
package com.mivorio.dev794332.app960094;

import android.app.Activity;

public final class DisabledInterstitialHelper extends InterstitialHelperBase {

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
