/*
 * Puts the bound AudioCacheService on the activity's audioCacheService field and sets it back to
 * null on disconnect, so the activity must check that field for null.
 */
package com.torvevio.ommkeltoumm;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Connects {@link Audio22179} to the {@link AudioCacheService}. */
public class CacheServiceConnection implements ServiceConnection
{
  private final Audio22179 activity;

  public CacheServiceConnection(Audio22179 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder)
  {
    // The cast only holds when the service hands out a LocalBinder wrapping an AudioCacheService.
    activity.audioCacheService = (AudioCacheService) ((LocalBinder) binder).getService();
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    activity.audioCacheService = null;
  }
}
