/*
 * Checks how the playlist manager service builds, saves, reloads and refreshes the screen's
 * playlist, and how the activity shows that work with a spinner on its Refresh item. A saved JSON
 * file in the app's files folder is the shared state: tests delete, rewrite or age it, then launch
 * a new activity to see which playlist appears. Requests to the service are Intents whose actions
 * start with PREFIX. Tests either let host.settle() run them or take the next started Intent and
 * pass it to onStartCommand by hand, which keeps the manager busy while they look.
 */
package com.torvevio.ommkeltoumm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
  /**
   * Manager actions and broadcasts are this prefix, then "action." or "broadcast.", then a name.
   */
  private static final String PREFIX = "com.torvevio.ommkeltoumm.Audio22179.PlaylistManager.";

  private final Host host = new Host();
  /**
   * The file the manager writes the playlist to, in the app's private files folder.
   */
  private final File saved = new File(host.app.getFilesDir(), "Audio22179_playlist.json");

  private static String firstTitle(Audio22179 activity)
  {
    return ((AudioItem) activity.getListAdapter().getItem(0)).getTitle();
  }

  /** @return the action view of the screen's Refresh item: its spinner. */
  private static View spinner(Audio22179 activity)
  {
    // Reads the activity's private refreshItem field by reflection; a non-null action view means
    // the spinner is showing.
    MenuItem refresh = ReflectionHelpers.getField(activity, "refreshItem");
    return refresh.getActionView();
  }

  private boolean started(String action)
  {
    // Looks through every service start Robolectric recorded for the app, in any order.
    for (Intent intent : shadowOf(host.app).getAllStartedServices())
    {
      if ((PREFIX + "action." + action).equals(intent.getAction())) return true;
    }
    return false;
  }

  private void write(String json) throws IOException
  {
    Files.write(saved.toPath(), json.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void aFirstStartExpandsAndSavesTheNextLoadsWhileFresh() throws IOException
  {
    // A first launch has no saved file, so the playlist is expanded from resources and saved, and
    // the spinner is gone once that is done.
    Audio22179 activity = host.launch().get();
    assertEquals(3, activity.getListAdapter().getCount());
    assertEquals("Low Tone", firstTitle(activity));
    assertEquals("Three seconds at 660 Hz", ((AudioItem) activity.getListAdapter().getItem(2)).getDescription());
    assertTrue(saved.exists());
    assertNull(spinner(activity));

    // Renaming the first title inside the saved file shows that a fresh save is loaded, not
    // expanded again.
    write(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).replace("Low Tone", "Saved Tone"));
    assertEquals("Saved Tone", firstTitle(host.launch().get()));

    // Aging the file by two days, 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, makes it stale, so the
    // next launch expands again and the renamed title is lost.
    assertTrue(saved.setLastModified(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000));
    assertEquals("Low Tone", firstTitle(host.launch().get()));

    // A file that is not valid JSON also falls back to expansion.
    write("{ damaged");
    assertEquals("Low Tone", firstTitle(host.launch().get()));
  }

  @Test
  public void refreshKeepsTheModesAndThePlayingTrack()
  {
    Audio22179 activity = host.launch().get();
    // One click each sets repeat to one track and turns shuffle on, and row 1 starts playing, so
    // refresh has both modes and a playing track to keep.
    activity.findViewById(R.id.indicator_repeat_box).performClick();
    activity.findViewById(R.id.indicator_shuffle_box).performClick();
    shadowOf(activity.getListView()).performItemClick(1);
    host.settle();
    AudioService service = host.service(AudioService.class);
    Playlist before = activity.playlist;

    shadowOf(activity).clickMenuItem(R.id.refresh);
    host.settle();
    // Refresh must build a new Playlist object, carry over both modes and the current index, and
    // hand that same object to the service without stopping playback.
    assertFalse(before == activity.playlist);
    assertEquals(3, activity.getListAdapter().getCount());
    assertEquals(RepeatMode.ONE_TRACK, activity.playlist.getRepeatMode());
    assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
    assertTrue(activity.playlist == service.getPlaylist());
    assertEquals(PlayerState.Playing, service.getState());
    assertEquals(1, activity.playlist.getCurrentIndex());
    ListView list = activity.getListView();
    assertTrue(list.getAdapter().getView(1, null, list).isActivated());
  }

  @Test
  public void leavingSavesUnlessBusyAndABusyManagerIsNotAskedAgain()
  {
    ActivityController<Audio22179> controller = host.launch();
    // With the saved file removed, pausing and stopping the activity must write it again.
    assertTrue(saved.delete());
    controller.pause().stop();
    host.settle();
    assertTrue(saved.exists());

    controller.start().resume();
    host.settle();
    Audio22179 activity = controller.get();
    shadowOf(activity).clickMenuItem(R.id.refresh);
    // Runs the pending expand request directly and without settle, so the manager is still
    // expanding when the next activity starts.
    Intent expand = shadowOf(host.app).getNextStartedService();
    host.service(Audio22179_PlaylistManager.class).onStartCommand(expand, 0, 100);
    assertTrue(Audio22179_PlaylistManager.isExpanding(activity));

    // Earlier starts are cleared so started() below sees only the requests made by the second
    // activity.
    shadowOf(host.app).clearStartedServices();
    controller.pause().stop();
    // A second instance created while the manager is busy must neither save nor load and must show
    // the spinner until the expansion ends, after which it holds all three tracks.
    Audio22179 second = Robolectric.buildActivity(Audio22179.class).create().start().resume().get();
    second.onCreateOptionsMenu(new MenuBuilder(second));
    assertFalse(started("SAVE"));
    assertFalse(started("LOAD"));
    assertNotNull(spinner(second));

    host.settle();
    assertNull(spinner(second));
    assertEquals(3, second.getListAdapter().getCount());
  }

  @Test
  public void aFailedExpansionBroadcastsItsErrorAndStopsTheSpinner()
  {
    Audio22179 activity = host.launch().get();
    shadowOf(activity).clickMenuItem(R.id.refresh);
    assertNotNull(spinner(activity));
    // A null playlist makes the pending expansion fail; the spinner must still stop.
    Audio22179_PlaylistManager.setPlaylist(null);
    shadowOf(host.app).clearBroadcastIntents();
    Audio22179_PlaylistManager manager = host.service(Audio22179_PlaylistManager.class);
    manager.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 100);
    host.settle();
    assertNull(spinner(activity));

    Audio22179_PlaylistManager.setPlaylist(Playlist.empty());
    // A playlist exists this time, but the titles come from a platform array unrelated to the
    // track files, so this request fails as well.
    Intent mismatched = new Intent(PREFIX + "action.EXPAND")
        .putExtra("com.torvevio.ommkeltoumm.PlaylistManager.extra.FILES_RES_ID", R.array.Audio22179_track_files)
        .putExtra("com.torvevio.ommkeltoumm.PlaylistManager.extra.TITLES_RES_ID", android.R.array.phoneTypes)
        .putExtra("com.torvevio.ommkeltoumm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio22179_track_descriptions)
        .putExtra("com.torvevio.ommkeltoumm.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio22179_track_types);
    manager.onStartCommand(mismatched, 0, 101);
    host.settle();

    // Both failures must be broadcast as errors carrying the ERROR_EXPANDING status, two in all.
    int errors = 0;
    for (Intent intent : shadowOf(host.app).getBroadcastIntents())
    {
      if ((PREFIX + "broadcast.ERROR").equals(intent.getAction()))
      {
        errors++;
        assertEquals("ERROR_EXPANDING", intent.getStringExtra("com.torvevio.ommkeltoumm.PlaylistManager.extra.STATUS"));
      }
    }
    assertEquals(2, errors);
  }
}
