package com.torvevio.ommkeltoumm;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/** Reads the tags of a track at a path or URL. */
public class FileInfoTask extends TrackInfoTask<String>
{
  public FileInfoTask(TrackInfoCallback callback)
  {
    super(callback);
  }

  @Override
  protected String[] doInBackground(String... params)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      String uri = params[0];
      if (uri.startsWith("http:") || uri.startsWith("https:"))
      {
        retriever.setDataSource(uri, new HashMap<String, String>());
      }
      else
      {
        retriever.setDataSource(uri);
      }
      return readTags(retriever);
    }
    catch (Exception e)
    {
      Log.w("FileInfoTask", "Unable to read the track's tags", e);
      return null;
    }
    finally
    {
      try
      {
        retriever.release();
      }
      catch (Exception e)
      {
        // Nothing more to free.
      }
    }
  }
}
