package com.torvevio.ommkeltoumm;

/** The states of an item of the audio cache. */
public enum CacheStatus
{
  NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
