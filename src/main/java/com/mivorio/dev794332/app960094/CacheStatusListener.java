package com.mivorio.dev794332.app960094;

/**
 * Marks a component that follows the status of the download cache. It declares no methods:
 * status changes reach listeners as AudioCache STATUS_CHANGE broadcasts.
 */
public interface CacheStatusListener {
}
