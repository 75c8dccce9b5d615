package com.torvevio.ommkeltoumm;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches Audio22179 as Android would, through the Host, and prints what the screen
 * shows. The normal test run leaves it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
  @Test
  public void start()
  {
    Audio22179 activity = new Host().launch().get();
    StringBuilder screen = new StringBuilder();
    screen.append("Action bar: ").append(activity.getSupportActionBar().getTitle()).append('\n');
    ListView list = activity.getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++)
    {
      View row = list.getAdapter().getView(i, null, list);
      screen.append("  ").append(text(row, R.id.row_title)).append(" - ")
          .append(text(row, R.id.row_description)).append('\n');
    }
    screen.append("Track: ").append(text(activity.findViewById(android.R.id.content), R.id.track_title))
        .append("  ").append(text(activity.findViewById(android.R.id.content), R.id.time_current))
        .append(" / ").append(text(activity.findViewById(android.R.id.content), R.id.time_total));
    System.out.println(screen);
  }

  private static String text(View parent, int id)
  {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }
}
