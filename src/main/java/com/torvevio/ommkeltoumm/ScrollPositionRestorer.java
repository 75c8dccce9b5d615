/*
 * Posted as a Runnable so the scroll happens when it runs. It reads trackInfoScrollY at that
 * moment, not when it was constructed.
 */
package com.torvevio.ommkeltoumm;

import android.widget.ScrollView;

/** Scrolls the track viewer to the activity's saved trackInfoScrollY. */
public class ScrollPositionRestorer implements Runnable
{
  private final Audio22179 activity;
  private final ScrollView scrollView;

  public ScrollPositionRestorer(Audio22179 activity, ScrollView scrollView)
  {
    this.activity = activity;
    this.scrollView = scrollView;
  }

  @Override
  public void run()
  {
    scrollView.scrollTo(0, activity.trackInfoScrollY);
  }
}
