/*
 * Runs one playlist job per start command on a background Work task. LOAD reads a JSON playlist
 * from the app's private files, EXPAND rebuilds the shared playlist's items from four string-array
 * resources and may save it, and SAVE writes it as JSON. The playlist and status are static, so
 * other code reads them through the static getters. onStartCommand sets the running status, and
 * the task's onPostExecute stores the outcome, broadcasts it and stops that start.
 */
package com.torvevio.ommkeltoumm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads, expands (builds from the app's track arrays) and saves the playlist of {@link Audio22179}
 * off the main thread, and broadcasts the outcome.
 */
public class Audio22179_PlaylistManager extends Service
{
  private static final String TAG = "PlaylistManager";
  private static final String ACTION = "com.torvevio.ommkeltoumm.Audio22179.PlaylistManager.action.";
  private static final String BROADCAST = "com.torvevio.ommkeltoumm.Audio22179.PlaylistManager.broadcast.";
  private static final String EXTRA = "com.torvevio.ommkeltoumm.PlaylistManager.extra.";

  /**
   * Shared by every Work task and every caller; the getter and setter are synchronized because a
   * load sets the playlist from the background thread.
   */
  private static Playlist playlist = null;
  /**
   * Written only in onStartCommand and onPostExecute, which both run on the main thread; it moves
   * from LOADING, EXPANDING or SAVING to the outcome a Work task reports.
   */
  private static PlaylistManagerStatus status = PlaylistManagerStatus.IDLE;

  public static synchronized void setPlaylist(Playlist newPlaylist) { playlist = newPlaylist; }
  public static synchronized Playlist getPlaylist() { return playlist; }

  public static PlaylistManagerStatus getStatus(Context context) { return status; }

  /** @return whether the manager is loading or expanding a playlist. */
  public static boolean isRunning(Context context)
  {
    return (status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING);
  }

  public static boolean isExpanding(Context context)
  {
    return status == PlaylistManagerStatus.EXPANDING;
  }

  /** @return whether the manager is loading, expanding or saving a playlist. */
  public static boolean isBusy(Context context)
  {
    return isRunning(context) || (status == PlaylistManagerStatus.SAVING);
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // With a null intent or any other action than the three below, no task starts and the status
    // stays as it was.
    String action = (intent != null) ? intent.getAction() : null;
    String filename = (intent != null) ? intent.getStringExtra(EXTRA + "FILENAME") : null;

    if ((ACTION + "LOAD").equals(action))
    {
      status = PlaylistManagerStatus.LOADING;
      new Work(startId, filename, intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0), null, null)
          .execute();
    }
    else if ((ACTION + "EXPAND").equals(action))
    {
      status = PlaylistManagerStatus.EXPANDING;
      // The order matters, since expand reads files, titles, descriptions and track types at
      // indexes 0 to 3. A missing extra gives id 0, whose lookup throws NotFoundException and ends
      // as ERROR_EXPANDING.
      int[] arrayIds = {
          intent.getIntExtra(EXTRA + "FILES_RES_ID", 0),
          intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0),
          intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0),
          intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0) };
      boolean save = intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
      // The filename goes to the task only when saving is asked for, because expand decides
      // whether to save by the filename being null.
      new Work(startId, save ? filename : null, 0, getPlaylist(), arrayIds).execute();
    }
    else if ((ACTION + "SAVE").equals(action))
    {
      status = PlaylistManagerStatus.SAVING;
      new Work(startId, filename, 0, getPlaylist(), null).execute();
    }
    return START_NOT_STICKY;
  }

  /**
   * One load, expansion (arrayIds set) or save (playlist set) in the background; it ends with the
   * broadcast that its result intent holds.
   */
  private class Work extends AsyncTask<Void, Void, Intent>
  {
    private final int startId;
    private final String filename;
    private final long maxAge;
    private final Playlist target;
    private final int[] arrayIds;

    Work(int startId, String filename, long maxAge, Playlist target, int[] arrayIds)
    {
      this.startId = startId;
      this.filename = filename;
      this.maxAge = maxAge;
      this.target = target;
      this.arrayIds = arrayIds;
    }

    @Override
    protected Intent doInBackground(Void... params)
    {
      // The job is chosen by which fields are set: arrayIds first, then a target playlist, else a
      // load.
      if (arrayIds != null) return expand();
      if (target != null) return save(target, filename) ? result(PlaylistManagerStatus.SAVED, "PLAYLIST_SAVED")
          : error(PlaylistManagerStatus.ERROR_SAVING);
      return load();
    }

    private Intent load()
    {
      File file = getFileStreamPath(filename);
      // A missing file is never fresh, and a max age of 0 or less accepts any age. For example,
      // with maxAge 60000 a file last changed 90000 ms ago fails the check, so the result is
      // NOT_LOADED without reading it.
      boolean fresh = file.exists()
          && ((maxAge <= 0) || (System.currentTimeMillis() - file.lastModified() <= maxAge));
      if (fresh)
      {
        try
        {
          byte[] data = new byte[(int) file.length()];
          FileInputStream in = new FileInputStream(file);
          try
          {
            // One read may return fewer bytes than asked, so this loops until the array, sized
            // from the file length, is full.
            int read = 0;
            while (read < data.length) read += in.read(data, read, data.length - read);
          }
          finally
          {
            in.close();
          }
          setPlaylist(Playlist.fromJson(new JSONObject(new String(data, StandardCharsets.UTF_8))));
          return result(PlaylistManagerStatus.LOADED, "PLAYLIST_LOADED");
        }
        catch (IOException | JSONException | RuntimeException e)
        {
          // Read and parse failures, including runtime ones from Playlist.fromJson, are logged and
          // end as NOT_LOADED rather than as an ERROR broadcast.
          Log.w(TAG, "Unable to load the playlist from " + filename, e);
        }
      }
      return result(PlaylistManagerStatus.NOT_LOADED, "PLAYLIST_NOT_LOADED");
    }

    private Intent expand()
    {
      Resources res = getResources();
      try
      {
        String[] files = res.getStringArray(arrayIds[0]);
        String[] titles = res.getStringArray(arrayIds[1]);
        String[] descriptions = res.getStringArray(arrayIds[2]);
        String[] types = res.getStringArray(arrayIds[3]);
        // A missing playlist or unequal lengths fail before any item changes; for example, 5 files
        // with 4 titles returns ERROR_EXPANDING and keeps the old items.
        if ((target == null) || (titles.length != files.length)
            || (descriptions.length != files.length) || (types.length != files.length))
        {
          return error(PlaylistManagerStatus.ERROR_EXPANDING);
        }

        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++)
        {
          items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
        }
        target.setItems(items);
      }
      catch (Resources.NotFoundException e)
      {
        return error(PlaylistManagerStatus.ERROR_EXPANDING);
      }

      if (filename == null) return result(PlaylistManagerStatus.EXPANDED, "PLAYLIST_EXPANDED");
      if (!save(target, filename)) return error(PlaylistManagerStatus.ERROR_SAVING);
      // After a save the status is SAVED, but the broadcast action stays PLAYLIST_EXPANDED; a
      // failed save reports ERROR_SAVING instead.
      return result(PlaylistManagerStatus.SAVED, "PLAYLIST_EXPANDED");
    }

    private boolean save(Playlist toSave, String name)
    {
      try
      {
        String json = toSave.toJson().toString();
        // MODE_PRIVATE replaces any earlier file of that name in the app's files folder, the same
        // folder that load reads through getFileStreamPath.
        FileOutputStream out = openFileOutput(name, MODE_PRIVATE);
        try
        {
          out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        finally
        {
          out.close();
        }
        return true;
      }
      catch (IOException | JSONException e)
      {
        Log.w(TAG, "Unable to save the playlist to " + name, e);
        return false;
      }
    }

    private Intent result(PlaylistManagerStatus newStatus, String broadcast)
    {
      Intent intent = new Intent(BROADCAST + broadcast);
      intent.putExtra(EXTRA + "STATUS", newStatus.name());
      return intent;
    }

    private Intent error(PlaylistManagerStatus newStatus)
    {
      // Every failure shares the ERROR action, and receivers tell them apart by the STATUS extra.
      return result(newStatus, "ERROR");
    }

    @Override
    protected void onPostExecute(Intent intent)
    {
      // The static status is set before the broadcast goes out, so a receiver that calls getStatus
      // sees this outcome. stopSelf(startId) does not stop the service if a newer start has
      // arrived since.
      status = PlaylistManagerStatus.valueOf(intent.getStringExtra(EXTRA + "STATUS"));
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      sendBroadcast(intent);
      stopSelf(startId);
    }
  }
}
