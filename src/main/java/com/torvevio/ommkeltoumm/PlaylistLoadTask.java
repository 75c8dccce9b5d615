package com.torvevio.ommkeltoumm;

import android.os.AsyncTask;

/** A background task that loads a playlist. */
public abstract class PlaylistLoadTask extends AsyncTask<Void, Void, Playlist>
{
}
