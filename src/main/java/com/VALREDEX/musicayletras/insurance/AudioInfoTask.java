package com.VALREDEX.musicayletras.insurance;

import android.os.AsyncTask;

/**
 * The common type of the track info tasks (HtmlMetadataTask, AssetMetadataTask and
 * StreamMetadataTask): a screen keeps the one running and cancels it. A cancelled task calls
 * back nothing.
 */
public abstract class AudioInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
