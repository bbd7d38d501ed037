package com.mivorio.dev794332.app960094;

import java.util.HashSet;
import java.util.Set;

/**
 * Which ad networks are switched on, by name (e.g. "applovin"). None is on at start-up.
 */
public final class AdNetworkSettings {
    private static final AdNetworkSettings INSTANCE = new AdNetworkSettings();

    private final Set<String> enabledNetworks = new HashSet<>();

    private AdNetworkSettings() {}

    public static AdNetworkSettings getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isNetworkEnabled(String name) {
        return enabledNetworks.contains(name);
    }

    synchronized void setNetworkEnabled(String name, boolean enabled) {
        if (enabled) {
            enabledNetworks.add(name);
        } else {
            enabledNetworks.remove(name);
        }
    }
}
