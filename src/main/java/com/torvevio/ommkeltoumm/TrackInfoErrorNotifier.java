package com.torvevio.ommkeltoumm;

import android.widget.Toast;

/** Closes the "getting track info" dialog and says that the item's info could not be had. */
public class TrackInfoErrorNotifier implements Runnable
{
  private final Audio22179 activity;
  private final AudioItem item;

  public TrackInfoErrorNotifier(Audio22179 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void run()
  {
    activity.dismissDialog(Audio22179.DIALOG_GETTING_TRACK_INFO);
    activity.removeDialog(Audio22179.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(activity, activity.getString(R.string.error_getting_track_info, item.getTitle()),
        Toast.LENGTH_LONG).show();
  }
}
