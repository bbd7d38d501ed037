package com.mivorio.dev794332.app960094;

/**
 * The state of a playlist manager's last request. The managers store its name in their shared
 * preferences and send it as the STATUS extra of their broadcasts, so a renamed constant no
 * longer reads back.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
