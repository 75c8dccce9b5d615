/*
 * Checks what the launched Audio Player screen shows, namely its title, the three track rows, the
 * playback controls and the options menu, and what its share actions send. The layout test runs
 * with native graphics so measured widths and positions are real. Shares are read back from the
 * activity Intent that Robolectric records.
 */
package com.torvevio.ommkeltoumm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
  private final Host host = new Host();

  private static String text(View parent, int id)
  {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  /** Native graphics, as only it gives the buttons' nine-patch backgrounds their padding. */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void startShowsTitleTracksControlsAndMenu()
  {
    Audio22179 activity = host.launch().get();

    assertEquals("Audio Player", activity.getSupportActionBar().getTitle());
    ListView list = activity.getListView();
    assertEquals(3, list.getAdapter().getCount());
    View row = list.getAdapter().getView(1, null, list);
    assertEquals("Middle Tone", text(row, R.id.row_title));
    assertEquals("Three seconds at 440 Hz", text(row, R.id.row_description));

    // Every control starts visible, play among them since nothing is playing yet.
    for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar })
    {
      assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }
    // Each tappable box must lie within the screen's width and be at least as wide as its icon;
    // for shuffle and repeat the box and the icon are separate views.
    int screenWidth = activity.getWindow().getDecorView().getWidth();
    for (int[] control : new int[][] { { R.id.indicator_shuffle_box, R.id.indicator_shuffle }, { R.id.prev, R.id.prev },
        { R.id.play, R.id.play }, { R.id.next, R.id.next }, { R.id.indicator_repeat_box, R.id.indicator_repeat } })
    {
      View view = activity.findViewById(control[0]);
      int[] at = new int[2];
      view.getLocationInWindow(at);
      assertTrue(at[0] >= 0 && at[0] + view.getWidth() <= screenWidth);
      assertTrue(view.getWidth() >= ((ImageView) activity.findViewById(control[1])).getDrawable().getIntrinsicWidth());
    }
    assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
    assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));

    // The options menu is built into a plain MenuBuilder so each expected item can be looked up.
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

    // Sharing row 2 from the context menu sends plain text naming High Tone.
    host.contextItem(activity, 2, R.string.audio_context_menu_share);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("text/plain", sent.getType());
    assertEquals("Listening to High Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

    // The options menu's share, with no track playing, names the app title instead.
    shadowOf(activity).clickMenuItem(R.id.share);
    sent = shadowOf(activity).getNextStartedActivity();
    assertEquals("Listening to Audio Player", sent.getStringExtra(Intent.EXTRA_TEXT));
  }
}
