package com.torvevio.ommkeltoumm;

import android.content.DialogInterface;

/** Closes the track viewer when it is cancelled (Back). */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
  private final Audio22179 activity;

  public TrackInfoCancelListener(Audio22179 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    activity.showingTrackInfo = false;
  }
}
