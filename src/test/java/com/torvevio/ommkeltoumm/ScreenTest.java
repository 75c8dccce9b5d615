package com.torvevio.ommkeltoumm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
  private final Host host = new Host();

  private static String text(View parent, int id)
  {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  @Test
  public void startShowsTitleTracksControlsAndMenu()
  {
    Audio22179 activity = host.launch().get();

    assertEquals("Audio Player", activity.getSupportActionBar().getTitle());
    ListView list = activity.getListView();
    assertEquals(3, list.getAdapter().getCount());
    View row = list.getAdapter().getView(1, null, list);
    assertEquals("Middle Tone", text(row, R.id.row_title));
    assertEquals("Three seconds at 440 Hz", text(row, R.id.row_description));

    for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar })
    {
      assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }
    assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
    assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));

    Menu menu = new MenuBuilder(activity);
    activity.onCreateOptionsMenu(menu);
    for (int id : new int[] { R.id.share, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode, R.id.goto_current_track })
    {
      assertNotNull(menu.findItem(id));
    }
  }

  @Test
  public void shareSendsTheTrackOrTheAppTitle()
  {
    Audio22179 activity = host.launch().get();

    host.contextItem(activity, 2, R.string.audio_context_menu_share);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("text/plain", sent.getType());
    assertEquals("Listening to High Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

    shadowOf(activity).clickMenuItem(R.id.share);
    sent = shadowOf(activity).getNextStartedActivity();
    assertEquals("Listening to Audio Player", sent.getStringExtra(Intent.EXTRA_TEXT));
  }
}
