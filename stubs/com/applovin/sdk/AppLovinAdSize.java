/*
 * Plain stand-in for the AppLovin SDK, an ad service the package registry does not serve. It has
 * only the members this app calls: no network, no key.
 */
package com.applovin.sdk;

public final class AppLovinAdSize {
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();

    private AppLovinAdSize() {}
}
