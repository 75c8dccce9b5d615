package com.torvevio.ommkeltoumm;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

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

  /** Points a MediaMetadataRetriever at a track. */
  interface Opener
  {
    void open(MediaMetadataRetriever retriever) throws Exception;
  }

  /** @return the title, artist, album and year tags of the track that the opener opens, or null on a failure. */
  static String[] readTags(Opener opener)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      opener.open(retriever);
      String[] info = new String[DESCRIPTION + 1];
      info[TITLE] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      info[ARTIST] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      info[ALBUM] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      info[YEAR] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      return info;
    }
    catch (Exception e)
    {
      Log.w("TrackInfoTask", "Unable to read the track's tags", e);
      return null;
    }
    finally
    {
      try
      {
        retriever.release();
      }
      catch (IOException e)
      {
        // Nothing more to free.
      }
    }
  }

  @Override
  protected void onPostExecute(String[] info)
  {
    callback.onResult(info);
  }
}
