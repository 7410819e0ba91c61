/*
 * PodcastPreferences stores a name that must match one of these constants.
 */
package com.VALREDEX.musicayletras.insurance;

/**
 * How the screens play their tracks; streaming through AudioService is the one kind.
 */
public enum PlayerType {
    STREAM
}
