package com.torvevio.ommkeltoumm;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for a usage tracking service, which is not part of this project: it only logs the
 * lifecycle calls that the screens report.
 */
public class ActivityTracker
{
  private static final String TAG = "ActivityTracker";

  private static void log(String event, Activity activity)
  {
    Log.d(TAG, event + " " + activity.getClass().getSimpleName());
  }

  public static void activityCreated(Activity activity) { log("created", activity); }
  public static void activityStarted(Activity activity) { log("started", activity); }
  public static void activityResumed(Activity activity) { log("resumed", activity); }
  public static void activityPaused(Activity activity) { log("paused", activity); }
  public static void activityStopped(Activity activity) { log("stopped", activity); }
  public static void activityDestroyed(Activity activity) { log("destroyed", activity); }
  public static void backPressed(Activity activity) { log("back pressed", activity); }

  public static void restarted()
  {
    Log.d(TAG, "restarted");
  }
}
