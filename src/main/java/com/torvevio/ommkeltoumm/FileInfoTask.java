/*
 * Reads a track's tags in the background through readTags. The retriever is pointed at the uri:
 * http and https uris use the network overload with empty headers, and anything else is treated as
 * a local path.
 */
package com.torvevio.ommkeltoumm;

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
    final String uri = params[0];
    return readTags(retriever -> {
      if (uri.startsWith("http:") || uri.startsWith("https:"))
      {
        retriever.setDataSource(uri, new HashMap<String, String>());
      }
      else
      {
        retriever.setDataSource(uri);
      }
    });
  }
}
