package com.mivorio.dev794332.app960094;

import android.app.Activity;
import android.content.Context;

/**
 * Base of the full-screen ad helpers, one per ad network. A subclass loads and shows its ad and
 * reports back through onAdLoadFailed, onAdHidden and onAdDismissed.
 */
public abstract class InterstitialHelperBase {
    /**
     * The network's name as AdNetworkSettings knows it; "" for a helper with no network.
     */
    public String getName() {
        return "";
    }

    protected abstract int getType();

    protected abstract boolean isEnabled();

    /**
     * Returns true when a request was sent; the ad arrives later.
     */
    protected abstract boolean loadAd(Activity activity);

    protected abstract boolean showAd(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void reset();

    /**
     * Drops what the helper holds. By default the same as reset.
     */
    protected void release() {
        reset();
    }

    /**
     * Called just before the ad goes on screen.
     */
    protected void prepareToShow(Context context) {
    }

    protected void onAdLoadFailed() {
    }

    protected void onAdHidden() {
    }

    protected void onAdDismissed() {
    }
}
