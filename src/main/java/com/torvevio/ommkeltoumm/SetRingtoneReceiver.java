package com.torvevio.ommkeltoumm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SetRingtoneReceiver extends BroadcastReceiver
{
  final Audio22179 activity;
         
  /** 
   * Constructs an instance that will listen for set ringtone service broadcasts for
   * the supplied {@link Audio22179} activity.   
   */
  public SetRingtoneReceiver(Audio22179 activity)
  {
    super();
    this.activity = activity;
  }
    
  @Override
  public void onReceive(Context context, Intent intent)
  {    
    String action = intent.getAction();

    // Neither broadcast currently needs any handling.
    if ("com.torvevio.ommkeltoumm.SetRingtoneService.RINGTONE_SET".equals(action))
    {
    }
    else if ("com.torvevio.ommkeltoumm.SetRingtoneService.ERROR".equals(action))
    {
    } 
  }
}
