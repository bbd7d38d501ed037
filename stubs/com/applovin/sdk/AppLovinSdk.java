/*
 * Plain stand-in for the AppLovin SDK, an ad service the package registry does not serve. It has
 * only the members this app calls: no network, no key.
 */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
    private static AppLovinSdk instance;

    private final AppLovinAdService adService = new AppLovinAdService();

    private AppLovinSdk() {}

    /**
     * Nothing to set up: the stand-in reads no key and opens no connection.
     */
    public static void initializeSdk(Context context) {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}
