package com.torvevio.ommkeltoumm;

import android.widget.SeekBar;

/** Moves the seek bar and current time of {@link Audio22179} each second while a track plays. */
public class ProgressUpdater implements Runnable
{
  private final Audio22179 activity;

  public ProgressUpdater(Audio22179 activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    SeekBar bar = activity.audioProgress;
    AudioService service = activity.audioService;
    if ((bar == null) || (service == null)) return;

    bar.removeCallbacks(this);
    if (service.isPlaying() && activity.isPlayingPlaylist())
    {
      int position = service.getPosition();
      bar.setProgress(position);
      activity.setTimeCurrent(TimeFormatter.format(position));
      bar.postDelayed(this, 1000);
    }
  }
}
