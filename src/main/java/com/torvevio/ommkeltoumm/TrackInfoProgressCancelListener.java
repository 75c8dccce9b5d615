package com.torvevio.ommkeltoumm;

import android.content.DialogInterface;

/** Cancels the pending track info task when the "getting track info" dialog is cancelled. */
public class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener
{
  private final Audio22179 activity;

  public TrackInfoProgressCancelListener(Audio22179 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    if (activity.pendingTask != null) activity.pendingTask.cancel(true);
    activity.pendingTask = null;
    activity.trackInfoItem = null;
  }
}
