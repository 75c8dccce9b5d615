/*
 * Checks that the track context menu's ringtone, notification and alarm entries go through
 * SetRingtoneService, and that the screen turns down the cases it cannot handle. A successful set
 * copies the track into the matching public folder, inserts it in MediaStore with the matching
 * flag and makes it the default of that type. The service's result is read from the newest
 * broadcast whose action starts with PREFIX. List position 1 is Middle Tone, stored as track2.wav.
 */
package com.torvevio.ommkeltoumm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.Menu;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
  private static final String PREFIX = "com.torvevio.ommkeltoumm.SetRingtoneService.";

  private final Host host = new Host();
  private final Audio22179 activity = host.launch().get();

  /**
   * Walks the recorded broadcasts from newest to oldest and returns the first service action
   * found, or null when none was sent.
   */
  private String lastBroadcast()
  {
    List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
    for (int i = sent.size() - 1; i >= 0; i--)
    {
      if (sent.get(i).getAction().startsWith(PREFIX)) return sent.get(i).getAction();
    }
    return null;
  }

  @Test
  public void eachSoundIsCopiedAddedToMediaStoreAndMadeTheDefault() throws IOException
  {
    // The four arrays line up by index: each sound type with its menu entry, public folder and
    // MediaStore flag.
    int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
    int[] items = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
    String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
    String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
    byte[] track;
    // The asset is read once so every copy can be compared with it byte for byte.
    try (InputStream in = activity.getAssets().open("Audio22179/playlist_281159_62321_22179/track2.wav"))
    {
      track = in.readAllBytes();
    }

    for (int i = 0; i < types.length; i++)
    {
      host.contextItem(activity, 1, items[i]);
      assertEquals(PREFIX + "RINGTONE_SET", lastBroadcast());
      File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track2.wav");
      assertArrayEquals(track, Files.readAllBytes(copy.toPath()));

      List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
      // The newest insert belongs to the sound just set and must carry that sound's flag and the
      // track's title.
      ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
      assertTrue(insert.getContentValues().getAsBoolean(flags[i]));
      assertEquals("Middle Tone", insert.getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
      // The expected row URI appends the number of inserts so far, /1 for the first sound, and it
      // must now be that type's default.
      Uri added = Uri.parse(insert.getUri() + "/" + inserts.size());
      assertEquals(added, RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
    }
  }

  @Test
  public void aTrackThatCannotBeReadSetsNothing()
  {
    // The only item names an asset that does not exist, so setting it must broadcast the error and
    // leave no default alarm.
    activity.playlist.setItems(List.of(new AudioItem("missing.wav", "Missing", null, "asset")));
    host.contextItem(activity, 0, R.string.audio_context_menu_alarm_sound);
    assertEquals(PREFIX + "ERROR", lastBroadcast());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void theScreenRefusesLiveStreamsNoStorageAndRingtonesWithoutTelephony()
  {
    // Row 0 is a shoutcast live stream, which the screen refuses with a toast naming the alarm
    // sound.
    activity.playlist.setItems(List.of(new AudioItem("http://radio.invalid/live", "Radio", null, "shoutcast"),
        new AudioItem("track1.wav", "Low Tone", null, "asset")));
    host.contextItem(activity, 0, R.string.audio_context_menu_alarm_sound);
    assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());

    // With external storage removed, a notification sound must be refused with its own toast.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    host.contextItem(activity, 1, R.string.audio_context_menu_notification_sound);
    assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
        ShadowToast.getTextOfLatestToast());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // With no telephony, the ringtone entry must be missing from the context menu.
    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    Menu menu = host.contextMenu(activity, 1);
    for (int i = 0; i < menu.size(); i++)
    {
      assertFalse(menu.getItem(i).getTitle().toString().equals(activity.getString(R.string.audio_context_menu_ringtone)));
    }
    // Selecting it anyway, bypassing the menu, must still be refused by the activity with the wifi
    // toast, and no service broadcast may follow.
    activity.onContextItemSelected(new MenuBuilder(activity).add(1, 1, 0, "ringtone"));
    host.settle();
    assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    assertNull(lastBroadcast());
  }
}
