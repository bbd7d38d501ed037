package com.mivorio.dev794332.app960094;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The only override, onCreatePreferences, has an empty body.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
