package com.torvevio.ommkeltoumm;

/** Takes a {@link StreamInfoTask}'s result (name, current title, description) into the track viewer. */
public class StreamInfoCallback extends TrackInfoCallback
{
  public StreamInfoCallback(Audio22179 activity, AudioItem item)
  {
    super(activity, item);
  }
}
