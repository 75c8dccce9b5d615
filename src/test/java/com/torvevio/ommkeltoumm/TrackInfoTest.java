/*
 * Robolectric tests for the track info feature of Audio22179. Each test fills the playlist, picks
 * the track info context item, and checks the progress dialog, the viewer's fields, toasts and the
 * showingTrackInfo flag. A local HTTP server plays a stream that sends ICY headers and one inline
 * metadata block. A request with a query string holds its response until the release latch opens,
 * which keeps a task pending for the cancel test.
 */
package com.torvevio.ommkeltoumm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
  /**
   * Field initializers run before the constructor body, so each test launches a fresh activity
   * before the server starts.
   */
  private final Host host = new Host();
  private final ActivityController<Audio22179> controller = host.launch();
  private final Audio22179 activity = controller.get();
  private final CountDownLatch release = new CountDownLatch(1);
  private final HttpServer server;

  public TrackInfoTest() throws IOException
  {
    // Port 0 lets the system pick a free port, which url reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/live", exchange -> {
      // The metadata is 21 characters padded with 11 NULs to 32 bytes, so the length byte after
      // the first 16 audio bytes is 32 / 16 = 2.
      byte[] metadata = "StreamTitle='Song A';\0\0\0\0\0\0\0\0\0\0\0".getBytes(StandardCharsets.UTF_8);
      byte[] body = new byte[16 + 1 + metadata.length];
      body[16] = (byte) (metadata.length / 16);
      System.arraycopy(metadata, 0, body, 17, metadata.length);
      exchange.getResponseHeaders().add("icy-name", "Test Radio");
      exchange.getResponseHeaders().add("icy-description", "Music all day");
      exchange.getResponseHeaders().add("icy-metaint", "16");
      // Only queried paths such as /live?slow block, so plain /live answers at once.
      if (exchange.getRequestURI().getQuery() != null) await();
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    server.start();
  }

  private void await()
  {
    try
    {
      release.await();
    }
    catch (InterruptedException e)
    {
      // Restores the interrupt flag so the handler thread can still see the interrupt after
      // returning.
      Thread.currentThread().interrupt();
    }
  }

  @After
  public void stopServer()
  {
    // Opens the latch first so a handler still held by a slow request can finish instead of
    // blocking forever once the server stops.
    release.countDown();
    server.stop(0);
  }

  private String url(String path)
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private void showInfo(AudioItem item)
  {
    activity.playlist.setItems(List.of(item));
    host.contextItem(activity, 0, R.string.audio_context_menu_track_info);
  }

  private static String text(Dialog dialog, int id)
  {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  private static boolean shown(Dialog dialog, int id)
  {
    return dialog.findViewById(id).getVisibility() == View.VISIBLE;
  }

  @Test
  public void assetTagsShowInTheViewerWhichOutlivesRotation() throws IOException
  {
    AssetFileDescriptor afd = activity.getAssets().openFd("Audio22179/playlist_281159_62321_22179/track1.wav");
    afd.close();
    // Registers the tags under a data source built from the asset's start offset, so the retriever
    // finds them when it reads the asset through its file descriptor.
    DataSource source = DataSource.toDataSource("fd@" + afd.getStartOffset());
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");

    host.contextItem(activity, 0, R.string.audio_context_menu_track_info);
    // The first dialog shown is the progress dialog, which must be dismissed once the tags have
    // loaded.
    ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
    assertFalse(progress.isShowing());
    Dialog viewer = ShadowDialog.getLatestDialog();
    assertTrue(viewer.isShowing());
    assertEquals("Tag Title", text(viewer, R.id.title_text));
    assertEquals("Tag Artist", text(viewer, R.id.artist_text));
    assertEquals("Tag Album", text(viewer, R.id.album_text));
    assertFalse(shown(viewer, R.id.year_text));
    assertFalse(shown(viewer, R.id.year_heading));
    assertFalse(shown(viewer, R.id.shoutcast_text));
    // This text is the description of the default playlist's first item, not a tag.
    assertEquals("Three seconds at 330 Hz", text(viewer, R.id.description_text));

    controller.recreate();
    host.settle();
    Audio22179 recreated = controller.get();
    assertTrue(recreated.showingTrackInfo);
    // Android shows a managed dialog again after recreation; Robolectric leaves that to its caller.
    recreated.showDialog(Audio22179.DIALOG_TRACK_VIEWER);
    viewer = ShadowDialog.getLatestDialog();
    assertTrue(viewer.isShowing());
    assertEquals("Tag Artist", text(viewer, R.id.artist_text));

    ((AlertDialog) viewer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();
    assertFalse(viewer.isShowing());
    assertFalse(recreated.showingTrackInfo);

    // Rotated while the tags are read: the progress dialog comes back before the playlist has loaded.
    recreated.onContextItemSelected(host.contextMenu(recreated, 0).getItem(0));
    controller.recreate();
    recreated = controller.get();
    // The new activity has no playlist yet, yet the task still delivers its tags to it after the
    // settle.
    assertNull(recreated.playlist);
    recreated.showDialog(Audio22179.DIALOG_GETTING_TRACK_INFO);
    host.settle();
    assertEquals("Tag Title", text(ShadowDialog.getLatestDialog(), R.id.title_text));
  }

  @Test
  public void remoteFileTagsComeFromItsUrlAndBackClosesTheViewer()
  {
    String remote = url("/remote.mp3");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
    showInfo(new AudioItem(remote, "", "Remote description", "url"));

    Dialog viewer = ShadowDialog.getLatestDialog();
    // With no title tag and an empty item title, the viewer falls back to a placeholder string.
    assertEquals(activity.getString(R.string.track_has_no_title), text(viewer, R.id.title_text));
    assertEquals("Remote Artist", text(viewer, R.id.artist_text));
    assertEquals("Remote description", text(viewer, R.id.description_text));

    // Cancelling acts as the back key; it must close the viewer and clear the flag like the
    // positive button does.
    viewer.cancel();
    host.settle();
    assertFalse(viewer.isShowing());
    assertFalse(activity.showingTrackInfo);
  }

  @Test
  public void liveStreamShowsItsNameTitleAndDescription()
  {
    showInfo(new AudioItem(url("/live"), "Live", "Item description", "shoutcast"));
    Dialog viewer = ShadowDialog.getLatestDialog();
    // The icy-name header supplies the title, the inline StreamTitle fills the stream text, and
    // icy-description replaces the item's own description.
    assertEquals("Test Radio", text(viewer, R.id.title_text));
    assertEquals("Song A", text(viewer, R.id.shoutcast_text));
    assertEquals("Music all day", text(viewer, R.id.description_text));
  }

  @Test
  public void failuresCloseTheProgressAndSaySo()
  {
    showInfo(new AudioItem("missing.wav", "Missing", null, "asset"));
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(activity.getString(R.string.error_getting_track_info, "Missing"), ShadowToast.getTextOfLatestToast());

    String live = url("/live");
    // Once the server stops, connecting to the stream fails, giving a second failure path besides
    // the missing asset.
    server.stop(0);
    showInfo(new AudioItem(live, "Gone", null, "shoutcast"));
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(activity.getString(R.string.error_getting_track_info, "Gone"), ShadowToast.getTextOfLatestToast());
    assertFalse(activity.showingTrackInfo);
  }

  @Test
  public void cancellingTheProgressCancelsTheTask()
  {
    activity.playlist.setItems(List.of(new AudioItem(url("/live?slow"), "Slow", null, "shoutcast")));
    // Selecting the item directly, without a host settle, leaves the task waiting on the blocked
    // /live?slow request.
    activity.onContextItemSelected(new MenuBuilder(activity).add(6, 0, 0, "Track info"));
    TrackInfoTask task = activity.pendingTask;
    ShadowDialog.getLatestDialog().cancel();
    // Idling the main looper runs the progress dialog's cancel handling, which cancels the task
    // and clears pendingTask.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(task.isCancelled());
    assertNull(activity.pendingTask);

    // Releasing the server lets the cancelled task finish; the settle then shows that no viewer
    // opens.
    release.countDown();
    host.settle();
    assertFalse(activity.showingTrackInfo);
  }
}
