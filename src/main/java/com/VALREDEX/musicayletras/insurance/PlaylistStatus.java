/*
 * Lists the stages and outcomes of loading, expanding and saving a playlist; UNKNOWN belongs to
 * none of these groups.
 */
package com.VALREDEX.musicayletras.insurance;

/**
 * The state of a playlist manager's last job. The managers persist its name (name()/valueOf), so
 * the constants must keep their names.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, ERROR_LOADING, CANCELLED_LOADING, NOT_FOUND, STALE, FRESH,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
