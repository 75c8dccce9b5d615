package com.torvevio.ommkeltoumm;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's details in the background and hands them to its {@link TrackInfoCallback}: an
 * array indexed by TITLE, ARTIST, ALBUM, YEAR, SHOUTCAST and DESCRIPTION, or null on a failure.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, String[]>
{
  static final int TITLE = 0;
  static final int ARTIST = 1;
  static final int ALBUM = 2;
  static final int YEAR = 3;
  static final int SHOUTCAST = 4;
  static final int DESCRIPTION = 5;

  private final TrackInfoCallback callback;

  TrackInfoTask(TrackInfoCallback callback)
  {
    this.callback = callback;
  }

  /** @return the title, artist, album and year tags of the retriever's data source. */
  static String[] readTags(MediaMetadataRetriever retriever)
  {
    String[] info = new String[DESCRIPTION + 1];
    info[TITLE] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    info[ARTIST] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    info[ALBUM] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    info[YEAR] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    return info;
  }

  @Override
  protected void onPostExecute(String[] info)
  {
    callback.onResult(info);
  }
}
