package com.torvevio.ommkeltoumm;

import android.content.Context;
import android.content.Intent;

/** Work to do when the app starts. */
public class StartupTasks
{
  /** Loads the audio cache's saved state. */
  public static void run(Context context)
  {
    context.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, context, AudioCacheService.class));
  }
}
