package com.torvevio.ommkeltoumm;

/** The kinds of player used for playback. */
public enum PlayerType
{
  STREAM
}
