package com.torvevio.ommkeltoumm;

/** The states of the audio player. */
public enum PlayerState
{
  Preparing, Playing, Paused, Stopped
}
