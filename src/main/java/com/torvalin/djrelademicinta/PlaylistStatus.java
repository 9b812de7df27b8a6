/*
 * Lists the stages a playlist manager moves through while loading, expanding and saving, from
 * unknown to saved or failed.
 */
package com.torvalin.djrelademicinta;

/**
 * The step a playlist manager is at, stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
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
