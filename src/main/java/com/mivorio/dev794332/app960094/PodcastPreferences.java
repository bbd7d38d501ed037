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
     * The stored player type name, or STREAM when none is stored or the name is not a PlayerType
     * constant.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name = prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType playerType : PlayerType.values()) {
            if (playerType.name().equals(name)) {
                return playerType;
            }
        }
        return PlayerType.STREAM;
    }
}
