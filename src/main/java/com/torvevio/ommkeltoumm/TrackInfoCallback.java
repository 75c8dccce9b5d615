package com.torvevio.ommkeltoumm;

/**
 * Takes a {@link TrackInfoTask}'s result into the track viewer of {@link Audio22179}: it fills the
 * activity's trackInfo fields (the item's title and description where the tags have none), closes
 * the "getting track info" dialog and shows the viewer.
 */
public class TrackInfoCallback
{
  final Audio22179 activity;
  final AudioItem item;

  public TrackInfoCallback(Audio22179 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  void onResult(String[] info)
  {
    activity.pendingTask = null;
    activity.trackInfoItem = null;
    if (info == null)
    {
      new TrackInfoErrorNotifier(activity, item).run();
      return;
    }

    activity.trackInfoTitle = orElse(info[TrackInfoTask.TITLE], item.getTitle());
    activity.trackInfoArtist = info[TrackInfoTask.ARTIST];
    activity.trackInfoAlbum = info[TrackInfoTask.ALBUM];
    activity.trackInfoYear = info[TrackInfoTask.YEAR];
    activity.trackInfoShoutcast = info[TrackInfoTask.SHOUTCAST];
    activity.trackInfoDescription = orElse(info[TrackInfoTask.DESCRIPTION], item.getDescription());
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;

    activity.dismissDialog(Audio22179.DIALOG_GETTING_TRACK_INFO);
    activity.removeDialog(Audio22179.DIALOG_GETTING_TRACK_INFO);
    activity.showDialog(Audio22179.DIALOG_TRACK_VIEWER);
  }

  private static String orElse(String value, String fallback)
  {
    return ((value != null) && (value.length() > 0)) ? value : fallback;
  }
}
