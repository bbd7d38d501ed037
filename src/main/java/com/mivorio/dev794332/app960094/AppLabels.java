package com.mivorio.dev794332.app960094;

import android.content.Context;

/**
 * The station is this app: its id is the string resource of the app's label, and its name is
 * that label, as it is shared in "listening to" texts.
 */
public final class AppLabels {
    private AppLabels() {
    }

    public static int getDefaultStationId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of the station's string resource. Without one (0 or -1) the app's label is used,
     * as the package manager gives it.
     */
    public static String getStationName(Context context, int stationId) {
        if (stationId != 0 && stationId != -1) {
            return context.getString(stationId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
