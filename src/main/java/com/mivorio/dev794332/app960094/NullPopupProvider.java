/*
 * A view ad helper with no behaviour: it is never enabled, attach and show return false for any
 * activity, view or position, and its type is 0.
 */
package com.mivorio.dev794332.app960094;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullPopupProvider extends AdViewHelperBase {

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    protected boolean attach(Activity activity, View view) {
        return false;
    }

    @Override
    public boolean show(Activity activity, ViewGroup viewGroup, int position) {
        return false;
    }

    @Override
    protected int getType() {
        return 0;
    }
}
