/*
 * onStartCommand reads the track, its playlist folder and the sound type from the start intent and
 * hands them to an AsyncTask, so the copying and MediaStore work run off the main thread. setSound
 * picks the folder and MediaStore flag, streams the track from open into a new file through copy,
 * registers that file and makes it the default; any exception on the way turns into the ERROR
 * broadcast. onPostExecute runs back on the main thread, broadcasts the outcome and stops the
 * service for that start id.
 */
package com.torvevio.ommkeltoumm;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: it copies the track to the external
 * Ringtones, Notifications or Alarms folder, adds it to MediaStore as that kind of sound and makes
 * it the default for its type, then broadcasts RINGTONE_SET, or ERROR on a failure.
 */
public class SetRingtoneService extends Service
{
  /**
   * Both the extra keys and the result actions are this prefix plus a suffix, for example PREFIX +
   * "AUDIO_ITEM".
   */
  private static final String PREFIX = "com.torvevio.ommkeltoumm.SetRingtoneService.";

  @Override
  public IBinder onBind(Intent intent)
  {
    // The service is only started, never bound: returning null offers no binder.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, final int startId)
  {
    final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // A missing type extra falls back to TYPE_RINGTONE.
    final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

    new AsyncTask<Void, Void, Boolean>()
    {
      @Override
      protected Boolean doInBackground(Void... params)
      {
        try
        {
          setSound(item, folder, type);
          return true;
        }
        catch (Exception e)
        {
          // Any exception becomes false, including a null item or an I/O failure, so a result
          // broadcast is always sent.
          Log.w("SetRingtoneService", "Unable to set the sound", e);
          return false;
        }
      }

      @Override
      protected void onPostExecute(Boolean done)
      {
        Intent result = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
        // stopSelf(startId) stops the service only if no later start has arrived, so overlapping
        // requests each still get their broadcast.
        stopSelf(startId);
      }
    }.execute();
    // If the process is killed, the service is not restarted to redo the request.
    return START_NOT_STICKY;
  }

  private void setSound(AudioItem item, String folder, int type) throws IOException
  {
    String directory;
    String flag;
    switch (type)
    {
      case RingtoneManager.TYPE_NOTIFICATION:
        directory = Environment.DIRECTORY_NOTIFICATIONS;
        flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        break;
      case RingtoneManager.TYPE_ALARM:
        directory = Environment.DIRECTORY_ALARMS;
        flag = MediaStore.Audio.Media.IS_ALARM;
        break;
      // Any other type value lands in Ringtones with IS_RINGTONE.
      default:
        directory = Environment.DIRECTORY_RINGTONES;
        flag = MediaStore.Audio.Media.IS_RINGTONE;
        break;
    }

    File dir = Environment.getExternalStoragePublicDirectory(directory);
    // The result of mkdirs is not checked; a missing folder shows up as FileOutputStream failing
    // inside copy.
    dir.mkdirs();
    // The file is named after the last path segment of the URI, so ".../music/song.mp3" gives
    // "song.mp3"; an existing file of that name is overwritten.
    File file = new File(dir, new File(item.getUri()).getName());
    copy(open(item, folder), file);

    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
    values.put(MediaStore.MediaColumns.SIZE, file.length());
    values.put(flag, true);
    Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    // A null row URI means MediaStore rejected the insert; throwing makes the task report ERROR
    // rather than set a default it has no row for.
    if (uri == null) throw new IOException("MediaStore refused " + file);
    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
  }

  /** Opens the track: an asset in the playlist folder, a URL, or a file. */
  private InputStream open(AudioItem item, String folder) throws IOException
  {
    String uri = item.getUri();
    if (item.isAsset())
    {
      // An asset under a non-empty folder is read from folder/uri, so "tones" and "bell.mp3" give
      // "tones/bell.mp3"; a null or empty folder uses uri alone.
      return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + uri : uri);
    }
    // Anything that is not http or https is taken as a file path.
    if (uri.startsWith("http:") || uri.startsWith("https:")) return new URL(uri).openStream();
    return new FileInputStream(uri);
  }

  /**
   * Both streams are closed on every path: the outer finally closes in even when opening the
   * output file throws.
   */
  private static void copy(InputStream in, File to) throws IOException
  {
    try
    {
      OutputStream out = new FileOutputStream(to);
      try
      {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
      }
      finally
      {
        out.close();
      }
    }
    finally
    {
      in.close();
    }
  }
}
