/*
 * Wraps the AppLovin SDK as an interstitial helper for the base class's load and show cycle.
 * loadAd builds an interstitial dialog, registers this object as its load and display listener,
 * and asks the ad service for the next interstitial, after which the SDK calls adReceived or
 * failedToReceiveAd. An ad counts as ready only while both the dialog and the received ad are
 * held, and showAd renders that ad through the dialog. Hiding the ad, a load failure, reset and
 * release all drop both references, so each show needs a fresh loadAd. The static initSdk and
 * setConsent take a Context and need no instance.
 */
package com.mivorio.dev794332.app960094;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialHelper extends InterstitialHelperBase implements AppLovinAdDisplayListener, AppLovinAdLoadListener {
    private String appKey = null;

    /**
     * Held together with loadedAd; every clearing path nulls both, and isLoaded needs both to be
     * non-null.
     */
    private AppLovinInterstitialAdDialog interstitial;
    private AppLovinAd loadedAd;

    public AppLovinInterstitialHelper(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public final String getName() {
        return "applovin";
    }

    @Override
    protected final boolean isEnabled() {
        return AdNetworkSettings.getInstance().isNetworkEnabled("applovin");
    }

    @Override
    protected final int getType() {
        return AdNetworkType.APPLOVIN;
    }

    static void initSdk(Context context) {
        if (context != null) {
            AppLovinSdk.initializeSdk(context);
        }
    }

    // Only passes the consent to AppLovin when it differs from the stored value
    static void setConsent(Context context, boolean consent) {
        if (context != null) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing stored value counts as a change, so the first call reaches AppLovin; after
            // that, a stored true with consent true is skipped, while a stored true with consent
            // false is forwarded.
            boolean changed = true;
            if (defaultSharedPreferences.contains("applovin_consent")) {
                changed = defaultSharedPreferences.getBoolean("applovin_consent", true) != consent;
            }
            if (changed) {
                AppLovinPrivacySettings.setHasUserConsent(consent, context);
                // Saving after forwarding makes the next call with the same value a no-op.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("applovin_consent", consent).apply();
            }
        }
    }

    @Override
    protected final boolean isLoaded() {
        return this.interstitial != null && this.loadedAd != null;
    }

    @Override
    protected final boolean loadAd(Activity activity) {
        if (activity == null || !isEnabled()) {
            return false;
        }
        AppLovinSdk instance = AppLovinSdk.getInstance(activity);
        this.interstitial = AppLovinInterstitialAd.create(instance, activity);
        if (this.interstitial != null) {
            this.interstitial.setAdLoadListener(this);
            this.interstitial.setAdDisplayListener(this);
            // The request is asynchronous: true here only means a dialog exists, and the ad itself
            // arrives later through adReceived or failedToReceiveAd.
            instance.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
        }
        return this.interstitial != null;
    }

    @Override
    protected final boolean showAd(Activity activity) {
        // When the network is disabled this returns false without logging; only a missing dialog
        // or a missing ad is logged.
        if (isEnabled()) {
            if (this.interstitial != null) {
                if (this.loadedAd != null) {
                    prepareToShow(activity);
                    this.interstitial.showAndRender(this.loadedAd);
                    return true;
                }
                Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - loadedAd is null.");
            } else {
                Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - mInterstitial is null.");
            }
        }
        return false;
    }

    @Override
    protected final void reset() {
        this.interstitial = null;
        this.loadedAd = null;
    }

    @Override
    protected final void release() {
        this.interstitial = null;
        this.loadedAd = null;
    }

    @Override
    public final void adReceived(AppLovinAd appLovinAd) {
        this.loadedAd = appLovinAd;
        checkAppKey();
    }

    @Override
    public final void adDisplayed(AppLovinAd appLovinAd) {
    }

    @Override
    public final void failedToReceiveAd(int errorCode) {
        checkAppKey();
        // Clearing both before onAdLoadFailed means isLoaded already reports false to whatever the
        // base class does next.
        this.interstitial = null;
        this.loadedAd = null;
        onAdLoadFailed();
    }

    @Override
    public final void adHidden(AppLovinAd appLovinAd) {
        this.interstitial = null;
        this.loadedAd = null;
        // Both references are gone before the base class is told, first through onAdHidden and
        // then through onAdDismissed, so the next show requires a new loadAd.
        onAdHidden();
        onAdDismissed();
    }

    private void checkAppKey() {
        "".equals(this.appKey);
    }
}
