package com.torvevio.ommkeltoumm;

/** The states of the playlist manager. */
public enum PlaylistManagerStatus
{
  IDLE, LOADING, LOADED, NOT_LOADED, EXPANDING, EXPANDED, SAVING, SAVED, ERROR_EXPANDING, ERROR_SAVING
}
