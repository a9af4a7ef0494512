/*
 * Status values for playlist loading, expanding and saving, plus UNKNOWN, grouped by operation.
 */
package com.cydevia.laguviavallen;

/**
 * What Audio495800_PlaylistManager last did or is doing. The names are stored and broadcast.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
