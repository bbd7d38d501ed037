/*
 * Plain stand-in for the AppLovin SDK, an ad service the package registry does not serve. It has
 * only the members this app calls: no network, no key.
 */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public final class AppLovinPrivacySettings {

    private AppLovinPrivacySettings() {}

    /**
     * The stand-in sends the consent nowhere; it only logs it under the tag "AppLovinSdk".
     */
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        Log.i("AppLovinSdk", "setHasUserConsent " + hasUserConsent);
    }
}
