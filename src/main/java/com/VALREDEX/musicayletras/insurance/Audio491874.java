package com.VALREDEX.musicayletras.insurance;

/**
 * The owner of the Audio491874$16 to $19 track info helpers: the Audio491873 screen under this
 * name, with its members.
 */
public class Audio491874 extends Audio491873
{
}
