/*
 * Broadcast receiver that holds a field for the Audio22179 screen; its onReceive takes no action
 * on any intent.
 */
package com.torvevio.ommkeltoumm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver extends BroadcastReceiver
{
  Audio22179 activity = null;
         
  @Override
  public void onReceive(Context context, Intent intent)
  {    
    
  }
}
