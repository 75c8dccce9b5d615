package com.torvevio.ommkeltoumm;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects {@link Audio22179} to the {@link AudioService}: on connect it hands the service the
 * activity's playlist and brings the seek bar, buttons and track title up to date.
 */
public class AudioServiceConnection implements ServiceConnection
{
  private final Audio22179 activity;

  public AudioServiceConnection(Audio22179 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder)
  {
    AudioService service = (AudioService) ((LocalBinder) binder).getService();
    activity.audioService = service;
    activity.serviceBound = true;

    activity.applyPlaylist(activity.playlist);
    activity.updateSeekBar();
    activity.updatePlayPauseButtons(service.isPlaying());
    activity.setTrackTitle(activity.isPlayingPlaylist()
        ? service.getNowPlayingText() : activity.getString(R.string.no_track));
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    activity.audioService = null;
    activity.serviceBound = false;
  }
}
