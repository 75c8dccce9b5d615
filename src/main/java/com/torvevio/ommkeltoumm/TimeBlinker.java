package com.torvevio.ommkeltoumm;

import android.view.View;

/** Blinks the current time of {@link Audio22179} while playback is paused. */
public class TimeBlinker implements Runnable
{
  private final Audio22179 activity;

  public TimeBlinker(Audio22179 activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    View time = activity.timeCurrent;
    if (time != null)
    {
      time.setVisibility((time.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
    }
  }
}
