/*
 * Collects a playlist's folder path, source, order and repeat modes, and owner class through
 * chained setters. build then creates the Playlist from them, so setters called after build do not
 * change it.
 */
package com.torvevio.ommkeltoumm;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link Playlist}. With the source {@link PlaylistSource#AUTOMATIC} the playlist holds
 * one asset item for each file in the asset folder at the path, titled by its file name.
 */
public class PlaylistBuilder
{
  private Context context;
  private String path;
  private PlaylistSource source;
  private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
  private RepeatMode repeatMode = RepeatMode.OFF;
  private String ownerClass;

  public PlaylistBuilder(Context context)
  {
    this.context = context;
  }

  public PlaylistBuilder setContext(Context context) { this.context = context; return this; }
  public PlaylistBuilder setPath(String path) { this.path = path; return this; }
  public PlaylistBuilder setSource(PlaylistSource source) { this.source = source; return this; }
  public PlaylistBuilder setPlaylistMode(PlaylistMode mode) { this.playlistMode = mode; return this; }
  public PlaylistBuilder setRepeatMode(RepeatMode mode) { this.repeatMode = mode; return this; }
  public PlaylistBuilder setOwnerClass(String ownerClass) { this.ownerClass = ownerClass; return this; }

  public Playlist build()
  {
    Playlist playlist = new Playlist(path, ownerClass, source);
    playlist.setPlaylistMode(playlistMode);
    playlist.setRepeatMode(repeatMode);

    // Any other source, null included, leaves the playlist with no items.
    if (source == PlaylistSource.AUTOMATIC)
    {
      List<AudioItem> items = new ArrayList<AudioItem>();
      try
      {
        // If listing the folder throws, the warning is logged and the playlist gets an empty item
        // list instead of build failing.
        for (String name : context.getAssets().list(path))
        {
          items.add(new AudioItem(name, name, null, AudioItem.TYPE_ASSET));
        }
      }
      catch (IOException e)
      {
        Log.w("PlaylistBuilder", "Unable to list the assets at " + path, e);
      }
      // setItems also drops any shuffle order and resets a current index that no longer fits the
      // list.
      playlist.setItems(items);
    }
    return playlist;
  }
}
