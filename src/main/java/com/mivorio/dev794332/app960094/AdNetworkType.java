package com.mivorio.dev794332.app960094;

/**
 * The ad networks a helper can stand for, as returned by getType().
 */
public final class AdNetworkType {
    public static final int NONE = 0;
    public static final int APPLOVIN = 1;

    private AdNetworkType() {}
}
