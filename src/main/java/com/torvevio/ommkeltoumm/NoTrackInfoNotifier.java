package com.torvevio.ommkeltoumm;

import android.widget.Toast;

/** Closes the "getting track info" dialog and says that there is no track to inspect. */
public class NoTrackInfoNotifier implements Runnable
{
  private final Audio22179 activity;

  public NoTrackInfoNotifier(Audio22179 activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    activity.dismissDialog(Audio22179.DIALOG_GETTING_TRACK_INFO);
    activity.removeDialog(Audio22179.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(activity, R.string.no_track_info, Toast.LENGTH_LONG).show();
  }
}
