package com.VALREDEX.musicayletras.insurance;

/**
 * The Audio491877 screen under another name; its track-info helpers are Audio491875$16–$19.
 */
public class Audio491875 extends Audio491877 {
}
