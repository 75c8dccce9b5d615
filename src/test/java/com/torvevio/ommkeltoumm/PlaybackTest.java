/*
 * Drives the Audio22179 screen through Robolectric and checks that its list, buttons and menus
 * steer the AudioService's playback state, position, track and modes. The fields are built in
 * declaration order: the Host launches the activity first, and only then is the service taken from
 * the Host. Each helper acts on a view or a menu and then calls host.settle() before returning, so
 * a test can assert right after it. host.play(ms) lets that many milliseconds of playback pass,
 * which is how tests reach mid-track times and track ends. Rows 0, 1 and 2 show Low, Middle and
 * High Tone.
 */
package com.torvevio.ommkeltoumm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
  private final Host host = new Host();
  /**
   * Launching during field initialization means every test starts with the activity already on
   * screen, and the service field below relies on that order.
   */
  private final ActivityController<Audio22179> controller = host.launch();
  /**
   * Not final because the shuffle test replaces it after recreate(); the helpers read this field
   * each time, so they act on the newest instance.
   */
  private Audio22179 activity = controller.get();
  private final AudioService service = host.service(AudioService.class);

  private void tapTrack(int position)
  {
    // Robolectric's list shadow clicks the row at this position, running the activity's item-click
    // handling as a user's tap would.
    shadowOf(activity.getListView()).performItemClick(position);
    host.settle();
  }

  private void click(int id)
  {
    activity.findViewById(id).performClick();
    host.settle();
  }

  private String text(int id)
  {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private int icon(int id)
  {
    // Gives the resource id the icon's drawable was loaded from, so tests can compare it with
    // R.drawable ids without drawing anything.
    return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  private void contextItem(int group, int position)
  {
    // Builds a free-standing menu item from the two numbers, group id first and item id second,
    // and hands it straight to onContextItemSelected without showing a menu.
    activity.onContextItemSelected(new MenuBuilder(activity).add(group, position, 0, "item"));
    host.settle();
  }

  @Test
  public void tapPlaysThenPauseResumesAndStopResets()
  {
    // Tapping row 1 must start Middle Tone and swap the play button for pause. The seek bar's
    // maximum is the track length in milliseconds, and its total shows as 0:03 because times are
    // cut down to whole seconds.
    tapTrack(1);
    assertEquals(PlayerState.Playing, service.getState());
    assertEquals("Middle Tone", text(R.id.track_title));
    assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    assertEquals(Host.DURATION, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    assertEquals("0:03", text(R.id.time_total));
    ListView list = activity.getListView();
    // A fresh row view from the adapter reports whether it is marked activated; only the playing
    // row may be.
    assertTrue(list.getAdapter().getView(1, null, list).isActivated());
    assertFalse(list.getAdapter().getView(0, null, list).isActivated());

    // One second of playback: 1000 ms formats as 0:01.
    host.play(1000);
    assertEquals("0:01", text(R.id.time_current));
    click(R.id.pause);
    assertEquals(PlayerState.Paused, service.getState());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    // The position updater keeps running while paused, and half a second later the current time is
    // expected to be invisible, not gone, so its space in the layout stays.
    assertTrue(activity.positionUpdater.running);
    host.play(500);
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

    click(R.id.play);
    assertEquals(PlayerState.Playing, service.getState());
    // Play resumes from the paused point, about 1000 ms within a 100 ms tolerance, and on the same
    // index 1.
    assertEquals(1000, service.getPosition(), 100);
    assertEquals(1, service.getPlaylist().getCurrentIndex());

    contextItem(16, 1); // Pause
    assertEquals(PlayerState.Paused, service.getState());
    click(R.id.play);
    contextItem(17, 1); // Stop
    assertEquals(PlayerState.Stopped, service.getState());

    // After a stop, row 0 is started fresh; the options menu's stop, 1.5 s into the track, must
    // reset the seek bar to 0 and the time to 0:00.
    tapTrack(0);
    host.play(1500);
    shadowOf(activity).clickMenuItem(R.id.stop);
    host.settle();
    assertEquals(PlayerState.Stopped, service.getState());
    assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void nextAndPreviousMoveThePlayingOrTheListsTrack()
  {
    // With nothing playing, next and previous only move the list's current index: two nexts land
    // on index 1, previous goes back to 0, and the player stays stopped.
    click(R.id.next);
    click(R.id.next);
    assertEquals(1, activity.playlist.getCurrentIndex());
    click(R.id.prev);
    assertEquals(0, activity.playlist.getCurrentIndex());
    assertEquals(PlayerState.Stopped, service.getState());

    // Once row 1 plays, next and previous switch the playing track itself, Middle to High and
    // back, and playback continues.
    tapTrack(1);
    click(R.id.next);
    assertEquals("High Tone", service.getNowPlayingText());
    assertEquals(PlayerState.Playing, service.getState());
    click(R.id.prev);
    assertEquals("Middle Tone", service.getNowPlayingText());

    // With the playlist field cleared, next must show the no-playlist toast.
    activity.playlist = null;
    click(R.id.next);
    assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aTrackThatEndsFollowsTheRepeatMode()
  {
    // Row 2 is the last track, so with repeat off, running 100 ms past its length stops playback
    // instead of wrapping.
    tapTrack(2);
    host.play(Host.DURATION + 100);
    assertEquals(PlayerState.Stopped, service.getState());

    // Each click on the repeat box moves one mode on; the first turns on repeat one, with its
    // toast and icon.
    click(R.id.indicator_repeat_box);
    assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_indicator_repeat_one, icon(R.id.indicator_repeat));
    // Under repeat one, the ended Middle Tone starts again.
    tapTrack(1);
    host.play(Host.DURATION + 100);
    assertEquals("Middle Tone", service.getNowPlayingText());
    assertEquals(PlayerState.Playing, service.getState());

    // The second click gives repeat all, so the last track ending wraps to Low Tone at the top.
    click(R.id.indicator_repeat_box);
    assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
    assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
    tapTrack(2);
    host.play(Host.DURATION + 100);
    assertEquals("Low Tone", service.getNowPlayingText());
    assertEquals(PlayerState.Playing, service.getState());

    // A third click turns repeat off; the options menu can also set a mode directly.
    click(R.id.indicator_repeat_box);
    assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
    assertEquals(RepeatMode.ONE_TRACK, activity.getRepeatMode());
  }

  @Test
  public void shufflePlaysEveryTrackOnceAndOutlivesRecreation()
  {
    // Shuffle's toast and icon must appear, and both must survive recreate(), which builds a new
    // activity; the field is reassigned so the helpers use that new one.
    click(R.id.indicator_shuffle_box);
    assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));

    controller.recreate();
    host.settle();
    activity = controller.get();
    assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
    assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());

    // Starting from row 1, the loop ends one track after another and records each until playback
    // stops. Shuffle must play all three exactly once, the tapped Middle Tone first, and then
    // stop.
    tapTrack(1);
    List<String> played = new ArrayList<>();
    while (service.getState() == PlayerState.Playing)
    {
      played.add(service.getNowPlayingText());
      host.play(Host.DURATION + 100);
    }
    assertEquals(3, played.size());
    assertEquals("Middle Tone", played.get(0));
    assertTrue(played.containsAll(List.of("Low Tone", "Middle Tone", "High Tone")));

    // The options menu's off entry must switch the icon back.
    shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
    assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));
  }

  @Test
  public void seekBarSeeksAndShowsTheTime()
  {
    tapTrack(0);
    SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
    // Calls the bar's listener as a user's drag to 2100 ms would. The service must seek there,
    // within 100 ms, and the time shows 0:02 since seconds are cut down.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2100, true);
    host.settle();
    assertEquals(2100, service.getPosition(), 100);
    assertEquals("0:02", text(R.id.time_current));
  }

  @Test
  public void aTrackThatCannotPlayStopsWithItsError() throws IOException
  {
    // Only the asset's start offset is needed, so the descriptor is closed at once.
    AssetFileDescriptor afd = activity.getAssets().openFd("Audio22179/playlist_281159_62321_22179/track1.wav");
    afd.close();
    // Robolectric's media player shadow throws the given IOException when this data source is set,
    // and the key is built from track1's start offset. Tapping row 0 must then stop playback and
    // put the exception's message in the title.
    ShadowMediaPlayer.addException(DataSource.toDataSource("fd@" + afd.getStartOffset()), new IOException("broken track"));
    tapTrack(0);
    assertEquals(PlayerState.Stopped, service.getState());
    assertTrue(text(R.id.track_title).contains("broken track"));
  }

  @Test
  public void goToCurrentTrackScrollsToThePlayingTrack()
  {
    // With no track playing, going to the current track only shows a toast.
    shadowOf(activity).clickMenuItem(R.id.goto_current_track);
    assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

    tapTrack(2);
    // Toasts are cleared so that the zero count below proves this request showed none and selected
    // row 2 instead.
    ShadowToast.reset();
    shadowOf(activity).clickMenuItem(R.id.goto_current_track);
    host.settle();
    assertEquals(2, activity.getListView().getSelectedItemPosition());
    assertEquals(0, ShadowToast.shownToastCount());
  }
}
