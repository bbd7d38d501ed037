package com.mivorio.dev794332.app960094;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The only override, a(), has an empty body.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
    }
}
