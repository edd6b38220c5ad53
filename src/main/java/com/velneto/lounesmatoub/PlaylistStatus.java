package com.velneto.lounesmatoub;

/** Latest outcome of the playlist manager, stored by name. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
