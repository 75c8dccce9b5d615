package com.torvevio.ommkeltoumm;

import android.content.DialogInterface;

/** Closes the track viewer when its OK button is pressed. */
public class TrackInfoOkListener implements DialogInterface.OnClickListener
{
  private final Audio22179 activity;

  public TrackInfoOkListener(Audio22179 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    activity.showingTrackInfo = false;
    dialog.dismiss();
  }
}
