package com.torvevio.ommkeltoumm;

import android.widget.SeekBar;

/** Seeks the playing track when the user moves the seek bar of {@link Audio22179}. */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
  private final Audio22179 activity;

  public SeekBarListener(Audio22179 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    if (fromUser && (activity.audioService != null)) activity.audioService.setPosition(progress);
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}
