package com.mivorio.dev794332.app960094;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the playback settings from the default shared preferences.
 */
public class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    /**
     * The stored player type name, or STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return PlayerType.valueOf(prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
