package com.torvevio.ommkeltoumm;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

/** Reads the tags of an asset track. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
  public AssetInfoTask(TrackInfoCallback callback)
  {
    super(callback);
  }

  @Override
  protected String[] doInBackground(AssetFileDescriptor... params)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      AssetFileDescriptor afd = params[0];
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close();
      return readTags(retriever);
    }
    catch (Exception e)
    {
      Log.w("AssetInfoTask", "Unable to read the track's tags", e);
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
