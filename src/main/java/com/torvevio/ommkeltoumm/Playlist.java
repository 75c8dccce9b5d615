package com.torvevio.ommkeltoumm;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of {@link AudioItem}s with a current track, the order and repeat modes in which
 * it is played, and the state of its player.
 */
public class Playlist
{
  private List<AudioItem> items = new ArrayList<AudioItem>();
  private String folder;
  private String ownerClass;
  private PlaylistSource source;
  private int currentIndex = -1;
  private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
  private RepeatMode repeatMode = RepeatMode.OFF;
  private PlayerState playerState = PlayerState.Stopped;

  /** The shuffled play order (item indexes); null until shuffled. */
  private List<Integer> playOrder = null;

  Playlist(String folder, String ownerClass, PlaylistSource source)
  {
    this.folder = folder;
    this.ownerClass = ownerClass;
    this.source = source;
  }

  /** @return a new playlist with no tracks, folder or owner. */
  public static Playlist empty()
  {
    return new Playlist(null, null, null);
  }

  /**
   * @return whether the app holds track arrays named after the context's class (such as
   * <code>Audio22179_track_files</code>), from which the playlist can be expanded.
   */
  public static boolean isExpandable(Context context)
  {
    return context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_files",
        "array", context.getPackageName()) != 0;
  }

  void setItems(List<AudioItem> items)
  {
    this.items = items;
    playOrder = null;
    if (!isValidIndex(currentIndex)) currentIndex = -1;
  }

  public int size() { return items.size(); }
  public String getFolder() { return folder; }
  public int getCurrentIndex() { return currentIndex; }
  public PlaylistMode getPlaylistMode() { return playlistMode; }
  public RepeatMode getRepeatMode() { return repeatMode; }
  public PlayerState getPlayerState() { return playerState; }
  public void setPlayerState(PlayerState state) { playerState = state; }
  public void setRepeatMode(RepeatMode mode) { repeatMode = mode; }

  public void setPlaylistMode(PlaylistMode mode)
  {
    playlistMode = mode;
  }

  public void setCurrentIndex(int index)
  {
    currentIndex = isValidIndex(index) ? index : -1;
  }

  public boolean isValidIndex(int index)
  {
    return (index >= 0) && (index < items.size());
  }

  public boolean isCurrentIndex(int index)
  {
    return (currentIndex != -1) && (index == currentIndex);
  }

  /** @return the item at the index, or null for an invalid index. */
  public AudioItem getItem(int index)
  {
    return isValidIndex(index) ? items.get(index) : null;
  }

  /** @return the uri of the item at the index, or null for an invalid index. */
  public String getUri(int index)
  {
    AudioItem item = getItem(index);
    return (item != null) ? item.getUri() : null;
  }

  public AudioItem getCurrentItem()
  {
    return getItem(currentIndex);
  }

  public int indexOf(AudioItem item)
  {
    return items.indexOf(item);
  }

  public int indexOfUri(String uri)
  {
    for (int i = 0; i < items.size(); i++)
    {
      if ((uri != null) && uri.equals(items.get(i).getUri())) return i;
    }
    return -1;
  }

  /** Makes a new shuffled play order which starts at the current track. */
  public void shuffle()
  {
    playOrder = new ArrayList<Integer>();
    for (int i = 0; i < items.size(); i++) playOrder.add(i);
    Collections.shuffle(playOrder);
    if (currentIndex != -1) Collections.swap(playOrder, 0, playOrder.indexOf(currentIndex));
  }

  /**
   * Moves to the next track, in index order or, in SHUFFLE mode, in the shuffled play order.
   * ONE_TRACK keeps the current track when it ended by itself; past the last track the playlist
   * wraps only under ALL_TRACKS.
   *
   * @return the new current item, or null (and the current track unchanged) when there is none.
   */
  public AudioItem next(AdvanceReason reason)
  {
    if ((repeatMode == RepeatMode.ONE_TRACK) && (reason == AdvanceReason.TRACK_ENDED))
    {
      return getCurrentItem();
    }
    return moveTo(orderPosition() + 1);
  }

  /**
   * Moves to the previous track, following the same order as {@link #next(AdvanceReason)}.
   *
   * @return the new current item, or null (and the current track unchanged) when there is none.
   */
  public AudioItem previous()
  {
    return moveTo(orderPosition() - 1);
  }

  /** @return the position of the current track in the play order, -1 when there is none. */
  private int orderPosition()
  {
    if (playlistMode != PlaylistMode.SHUFFLE) return currentIndex;
    if ((playOrder == null) || (playOrder.size() != items.size())) shuffle();
    return playOrder.indexOf(currentIndex);
  }

  private AudioItem moveTo(int position)
  {
    int count = items.size();
    if (count == 0) return null;
    if ((position < 0) || (position >= count))
    {
      if (repeatMode != RepeatMode.ALL_TRACKS) return null;
      position = (position < 0) ? count - 1 : 0;
    }
    currentIndex = (playlistMode == PlaylistMode.SHUFFLE) ? playOrder.get(position) : position;
    return getCurrentItem();
  }

  /** @return whether the other playlist has the same owner class and folder. */
  public boolean isSameAs(Playlist other)
  {
    return (other != null) && equal(ownerClass, other.ownerClass) && equal(folder, other.folder);
  }

  /** @return whether the other playlist holds the same uris in the same order. */
  public boolean hasSameTracks(Playlist other)
  {
    if ((other == null) || (other.items.size() != items.size())) return false;
    for (int i = 0; i < items.size(); i++)
    {
      if (!equal(getUri(i), other.getUri(i))) return false;
    }
    return true;
  }

  public boolean isEqualTo(Playlist other)
  {
    return isSameAs(other) && hasSameTracks(other);
  }

  private static boolean equal(String a, String b)
  {
    return (a == null) ? (b == null) : a.equals(b);
  }

  JSONObject toJson() throws JSONException
  {
    JSONArray array = new JSONArray();
    for (AudioItem item : items) array.put(item.toJson());
    return new JSONObject().put("folder", folder).put("ownerClass", ownerClass)
        .put("source", (source != null) ? source.name() : null).put("currentIndex", currentIndex)
        .put("playlistMode", playlistMode.name()).put("repeatMode", repeatMode.name())
        .put("items", array);
  }

  static Playlist fromJson(JSONObject json) throws JSONException
  {
    String source = json.optString("source", null);
    Playlist playlist = new Playlist(json.optString("folder", null), json.optString("ownerClass", null),
        (source != null) ? PlaylistSource.valueOf(source) : null);
    JSONArray array = json.getJSONArray("items");
    for (int i = 0; i < array.length(); i++) playlist.items.add(AudioItem.fromJson(array.getJSONObject(i)));
    playlist.setCurrentIndex(json.getInt("currentIndex"));
    playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
    playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
    return playlist;
  }
}
