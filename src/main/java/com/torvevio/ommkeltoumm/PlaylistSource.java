package com.torvevio.ommkeltoumm;

/** Where a playlist's tracks come from; AUTOMATIC: the files of its asset folder. */
public enum PlaylistSource
{
  AUTOMATIC
}
