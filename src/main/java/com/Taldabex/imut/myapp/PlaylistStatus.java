/*
 * Lists the playlist service's states: loading, expanding and saving each have running, finished
 * and error constants, plus unknown and not-found.
 */
package com.Taldabex.imut.myapp;

/**
 * Status of the playlist service. The names are stored in preferences, so they stay as they are.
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
