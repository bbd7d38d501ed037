package com.mivorio.dev794332.app960094;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the providers that can fill a screen's ad slot (banner, native, popup, video).
 */
public abstract class AdViewHelperBase {

    protected abstract boolean isEnabled();

    /**
     * Puts the provider's ad, already shown once, back into the given slot. Returns false when it
     * has none to put back.
     */
    protected abstract boolean attach(Activity activity, View view);

    /**
     * Adds the provider's ad to the slot at the given child position. Returns true when an ad is
     * shown.
     */
    public abstract boolean show(Activity activity, ViewGroup viewGroup, int position);

    protected abstract int getType();
}
