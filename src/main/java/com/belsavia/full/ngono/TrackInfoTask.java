package com.belsavia.full.ngono;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks a screen keeps while its "getting track info" dialog is
 * up: work is done off the main thread, the result reaches the screen in onPostExecute on the main
 * thread, and a task cancelled with the dialog calls its listener no more.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
}
