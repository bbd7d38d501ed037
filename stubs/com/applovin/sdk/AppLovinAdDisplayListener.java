/*
 * Plain stand-in for the AppLovin SDK, an ad service the package registry does not serve. It has
 * only the members this app calls: no network, no key.
 */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
