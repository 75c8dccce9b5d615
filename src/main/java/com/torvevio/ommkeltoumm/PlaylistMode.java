package com.torvevio.ommkeltoumm;

/** The order in which a playlist is played. */
public enum PlaylistMode
{
  SEQUENTIAL, SHUFFLE
}
