package com.mivorio.dev794332.app960094;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Fills a screen's ad slot. The slot is offered to each provider in turn; when none shows an ad the
 * slot is left empty and hidden.
 */
public final class AdBanner {
    private static AdViewHelperBase[] providers = new AdViewHelperBase[0];
    // The provider that filled the last slot, or null
    private static AdViewHelperBase shownProvider;
    // The last slot offered, held weakly so a finished screen is not kept alive
    private static WeakReference<Activity> activityRef;
    private static WeakReference<LinearLayout> layoutRef;

    private AdBanner() {}

    static void init(Application application) {
        providers = new AdViewHelperBase[] {
                new NullBannerProvider(),
                new NullNativeProvider(),
                new NullPopupProvider(),
                new NullVideoProvider()
        };
    }

    static void loadAd(Activity activity, LinearLayout layout) {
        activityRef = new WeakReference<>(activity);
        layoutRef = new WeakReference<>(layout);
        shownProvider = null;
        for (AdViewHelperBase provider : providers) {
            if (provider.isEnabled() && provider.show(activity, layout, 0)) {
                shownProvider = provider;
                break;
            }
        }
        if (shownProvider != null) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the shown ad back into the last slot, or offers that slot again when there is none.
     * The screens call it only after they have offered their slot.
     */
    static void refresh() {
        Activity activity = activityRef.get();
        LinearLayout layout = layoutRef.get();
        if (activity == null || layout == null) {
            return;
        }
        if (shownProvider == null || !shownProvider.attach(activity, layout)) {
            loadAd(activity, layout);
        }
    }
}
