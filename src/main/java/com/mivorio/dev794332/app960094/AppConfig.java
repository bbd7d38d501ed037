package com.mivorio.dev794332.app960094;

/**
 * Start-up configuration, applied once from MivorioApplication.onCreate.
 */
public final class AppConfig {
    private AppConfig() {}

    /**
     * No ad network is switched on at start-up: AdNetworkSettings starts with none.
     */
    static void init() {
        // The application's activity counter reports foreground and background through this
        // listener, and dispatchVisibility passes it on to ForegroundTracker.
        MivorioApplication.visibilityListener = new MivorioApplication.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                MivorioApplication.dispatchVisibility(isVisible);
            }
        };
    }
}
