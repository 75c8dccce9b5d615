package com.torvevio.ommkeltoumm;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's playback settings. */
public class PodcastPreferences
{
  static final String KEY_PLAYER_TYPE = "playerType";

  /** @return the saved player type, else {@link PlayerType#STREAM}. */
  public static PlayerType getPlayerType(Context context)
  {
    String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
    return (name != null) ? PlayerType.valueOf(name) : PlayerType.STREAM;
  }
}
