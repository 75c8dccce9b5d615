/*
 * Backs a list with the rows of a playlist that setPlaylist can swap at any time; getView fills
 * each row and marks the current track through the row's activated state.
 */
package com.torvevio.ommkeltoumm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A list row for each track of a playlist (title, description); the current track is marked while
 * it plays or is paused.
 */
public class TrackListAdapter extends BaseAdapter
{
  private final Audio22179 activity;
  /**
   * May be null, in which case the list is empty.
   */
  private Playlist playlist;

  public TrackListAdapter(Audio22179 activity, Playlist playlist)
  {
    this.activity = activity;
    this.playlist = playlist;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    // Without this call the list would keep showing the old rows.
    notifyDataSetChanged();
  }

  @Override
  public int getCount()
  {
    return (playlist != null) ? playlist.size() : 0;
  }

  @Override
  public Object getItem(int position)
  {
    return (playlist != null) ? playlist.getItem(position) : null;
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View row = (convertView != null) ? convertView
        : LayoutInflater.from(activity).inflate(R.layout.track_list_item, parent, false);
    // This line is only reached with a non-null playlist, since getCount returns 0 otherwise.
    AudioItem item = playlist.getItem(position);
    ((TextView) row.findViewById(R.id.row_title)).setText(item.getTitle());
    ((TextView) row.findViewById(R.id.row_description)).setText(item.getDescription());

    PlayerState state = playlist.getPlayerState();
    // A row is activated only when it is the current index, isPlayingPlaylist is true, and the
    // player is Playing or Paused; any other state clears the mark on a recycled row.
    row.setActivated(playlist.isCurrentIndex(position) && activity.isPlayingPlaylist()
        && ((state == PlayerState.Playing) || (state == PlayerState.Paused)));
    return row;
  }
}
