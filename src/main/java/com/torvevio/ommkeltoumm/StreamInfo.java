package com.torvevio.ommkeltoumm;

/** What is known of an {@link AudioItem}'s stream. */
public class StreamInfo
{
  private final boolean liveStream;

  StreamInfo(boolean liveStream)
  {
    this.liveStream = liveStream;
  }

  /** @return whether the stream is a live stream (it has no end and can't be copied). */
  public boolean isLiveStream()
  {
    return liveStream;
  }
}
