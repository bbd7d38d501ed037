package com.mivorio.dev794332.app960094;

/**
 * Start-up configuration, applied once from MivorioApplication.onCreate.
 */
public final class AppConfig {
    /**
     * Names of the ad networks switched on at start-up. None by default.
     */
    private static final String[] AD_NETWORKS = {};

    private AppConfig() {}

    static void init() {
        AdNetworkSettings settings = AdNetworkSettings.getInstance();
        for (String network : AD_NETWORKS) {
            settings.setNetworkEnabled(network, true);
        }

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
