package com.torvevio.ommkeltoumm;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads what a live SHOUTcast stream says of itself: requested with <code>Icy-MetaData: 1</code>,
 * it names itself in <code>icy-name</code> and <code>icy-description</code>, and every
 * <code>icy-metaint</code> bytes of audio carries a metadata block with the StreamTitle.
 */
public class StreamInfoTask extends TrackInfoTask<String>
{
  private static final int TIMEOUT_MILLIS = 15000;

  public StreamInfoTask(StreamInfoCallback callback)
  {
    super(callback);
  }

  @Override
  protected String[] doInBackground(String... params)
  {
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection) new URL(params[0]).openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      connection.setRequestProperty("Icy-MetaData", "1");
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

      String[] info = new String[DESCRIPTION + 1];
      info[TITLE] = connection.getHeaderField("icy-name");
      info[DESCRIPTION] = connection.getHeaderField("icy-description");
      String metaint = connection.getHeaderField("icy-metaint");
      if (metaint != null)
      {
        DataInputStream in = new DataInputStream(connection.getInputStream());
        in.skipBytes(Integer.parseInt(metaint.trim()));
        byte[] metadata = new byte[in.readUnsignedByte() * 16];
        in.readFully(metadata);
        info[SHOUTCAST] = streamTitle(new String(metadata, StandardCharsets.UTF_8));
      }
      return info;
    }
    catch (IOException | RuntimeException e)
    {
      Log.w("StreamInfoTask", "Unable to read the stream's info", e);
      return null;
    }
    finally
    {
      if (connection != null) connection.disconnect();
    }
  }

  /** @return the StreamTitle of a metadata block such as <code>StreamTitle='...';</code>, or null. */
  static String streamTitle(String metadata)
  {
    String key = "StreamTitle='";
    int start = metadata.indexOf(key);
    if (start == -1) return null;
    start += key.length();
    int end = metadata.indexOf("';", start);
    return metadata.substring(start, (end == -1) ? metadata.indexOf('\'', start) : end);
  }
}
