/*
 * Plain stand-in for the AppLovin SDK, an ad service the package registry does not serve. It has
 * only the members this app calls: no network, no key.
 */
package com.applovin.adview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialAd {

    private AppLovinInterstitialAd() {}

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new PlainAdDialog(context);
    }

    /**
     * Shows the ad as a plain full-screen dialog that a tap or the back key closes.
     */
    private static final class PlainAdDialog implements AppLovinInterstitialAdDialog {
        private final Context context;
        private AppLovinAdDisplayListener displayListener;

        PlainAdDialog(Context context) {
            this.context = context;
        }

        @Override
        public void setAdLoadListener(AppLovinAdLoadListener listener) {
            // Ads come only through AppLovinAdService.loadNextAd, which answers its own listener.
        }

        @Override
        public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
            this.displayListener = listener;
        }

        @Override
        public void showAndRender(final AppLovinAd ad) {
            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            View view = new View(context);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(view);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    displayListener.adHidden(ad);
                }
            });
            dialog.show();
            displayListener.adDisplayed(ad);
        }
    }
}
