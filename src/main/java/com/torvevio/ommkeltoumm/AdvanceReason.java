package com.torvevio.ommkeltoumm;

/** Why the playlist moves on: the user asked for it, or the track ended by itself. */
public enum AdvanceReason
{
  MANUAL, TRACK_ENDED
}
