/*
 * Reads the tags of one asset track from its descriptor: readTags is given a step that points the
 * retriever at the asset's offset and length and then closes the descriptor.
 */
package com.torvevio.ommkeltoumm;

import android.content.res.AssetFileDescriptor;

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
    final AssetFileDescriptor afd = params[0];
    return readTags(retriever -> {
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close();
    });
  }
}
