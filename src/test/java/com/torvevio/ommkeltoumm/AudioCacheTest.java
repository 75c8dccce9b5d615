/*
 * Drives AudioCacheService under Robolectric against a local HTTP server, with Host delivering
 * started intents and waiting for background work. Each test starts actions through start or calls
 * the service directly, settles, and then checks three things: the statuses recorded by the
 * listener, the broadcasts Robolectric captured, and the files in the cache folder. The server's
 * handlers fake a good track, a refused content type, a server error and a download that stalls
 * until released.
 */
package com.torvevio.ommkeltoumm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
  private static final String BROADCAST = "com.torvevio.ommkeltoumm.AudioCache.broadcast.";

  private final Host host = new Host();
  /**
   * Not final, because the last test replaces it with the restarted instance.
   */
  private AudioCacheService cache = host.service(AudioCacheService.class);
  private final List<CacheStatus> statuses = new ArrayList<>();
  private final AtomicInteger songHits = new AtomicInteger();
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * Bound to port 0, so the system picks a free port and url() reads it back.
   */
  private final HttpServer server;

  public AudioCacheTest() throws IOException
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/song.mp3", exchange -> {
      // Each request gets a numbered body, SONG-1, SONG-2 and so on, so a test can tell from the
      // file content and from songHits whether the server was asked again.
      byte[] body = ("SONG-" + songHits.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    server.createContext("/page.mp3", exchange -> {
      // A 200 with an HTML type, so the download has to fail on the content type rather than on
      // the status.
      exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, 4);
      exchange.getResponseBody().write("<p/>".getBytes(StandardCharsets.UTF_8));
      exchange.close();
    });
    server.createContext("/broken.mp3", exchange -> {
      exchange.sendResponseHeaders(500, -1);
      exchange.close();
    });
    // Sends 1024 bytes and then blocks until release opens, which holds the download in
    // DOWNLOADING for as long as the test needs.
    server.createContext("/slow.mp3", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, 0);
      OutputStream out = exchange.getResponseBody();
      out.write(new byte[1024]);
      out.flush();
      try
      {
        release.await();
        out.write(new byte[1024]);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
      exchange.close();
    });
    server.start();
    // Records every status change in order, whatever URL it belongs to.
    cache.setListener((url, status) -> statuses.add(status));
  }

  @After
  public void stopServer()
  {
    // Opens the latch first, so a /slow.mp3 handler still waiting can finish before the server
    // stops.
    release.countDown();
    server.stop(0);
  }

  private String url(String path)
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /**
   * Returns the newest captured broadcast with this action, or null if there is none.
   */
  private Intent lastBroadcast(String action)
  {
    Intent last = null;
    for (Intent intent : shadowOf(host.app).getBroadcastIntents())
    {
      if ((BROADCAST + action).equals(intent.getAction())) last = intent;
    }
    return last;
  }

  private void start(String action, String url)
  {
    host.app.startService(new Intent("com.torvevio.ommkeltoumm.AudioCache.action." + action, null, host.app,
        AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, url).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true));
    // startService only records the intent; settle hands it to the service and waits for its work
    // to end.
    host.settle();
  }

  private void offline()
  {
    // With no active network, the service sees the device as offline.
    shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
  }

  private static String read(String path) throws IOException
  {
    return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void downloadFillsTheCacheOnceUnlessOverwritten() throws IOException
  {
    String song = url("/song.mp3");
    start("DOWNLOAD", song);
    // One download goes through QUEUED, DOWNLOADING and DOWNLOADED in exactly this order.
    assertEquals(List.of(CacheStatus.QUEUED, CacheStatus.DOWNLOADING, CacheStatus.DOWNLOADED), statuses);
    String path = cache.getFilePath(song);
    assertTrue(path.startsWith(cache.getCachePath()));
    assertEquals("SONG-1", read(path));
    assertEquals(song, lastBroadcast("DOWNLOADING").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    assertTrue(lastBroadcast("DOWNLOADED").getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
    assertEquals("DOWNLOADED", lastBroadcast("STATUS_CHANGE").getStringExtra(AudioCacheService.EXTRA_STATUS));

    // With the second argument false, a URL already cached is not fetched again: the broadcast
    // names the existing path and the hit count stays at 1.
    assertTrue(cache.downloadAudio(song, false, false));
    host.settle();
    assertEquals(path, lastBroadcast("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    assertEquals(1, songHits.get());

    assertTrue(cache.downloadAudio(song, true, false));
    host.settle();
    assertEquals(path, cache.getFilePath(song));
    assertEquals("SONG-2", read(path));
    // With it true, the body is fetched again into the same path, giving SONG-2, and no second
    // file appears.
    assertEquals(1, new File(cache.getCachePath()).list().length);

    // The same URL with a query string counts as a different entry with its own file.
    String other = song + "?take=2";
    start("DOWNLOAD", other);
    assertFalse(path.equals(cache.getFilePath(other)));
    assertEquals("SONG-3", read(cache.getFilePath(other)));
    start("DELETE", song);
    // Deleting the first URL leaves only the second URL's file in the folder.
    assertEquals(List.of(new File(cache.getFilePath(other)).getName()), List.of(new File(cache.getCachePath()).list()));
  }

  @Test
  public void refusedTypesAndServerErrorsEndInErrorAndOfflineQueuesNothing()
  {
    for (String path : new String[] { "/page.mp3", "/broken.mp3" })
    {
      String url = url(path);
      start("DOWNLOAD", url);
      // Both the refused type and the 500 end in ERROR, with the URL and a non-empty message in
      // the broadcast and no file left behind.
      assertEquals(CacheStatus.ERROR, cache.getStatus(url));
      Intent error = lastBroadcast("ERROR");
      assertEquals(url, error.getStringExtra(AudioCacheService.EXTRA_FILE));
      assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).length() > 0);
      assertFalse(new File(cache.getFilePath(url)).exists());
    }

    offline();
    // Offline, the request is refused at once and the status stays NONE.
    assertFalse(cache.downloadAudio(url("/song.mp3"), false, false));
    assertEquals(CacheStatus.NONE, cache.getStatus(url("/song.mp3")));
  }

  @Test
  public void cancelEndsQueuedAndRunningDownloadsWithoutFiles() throws InterruptedException
  {
    String slow = url("/slow.mp3");
    String song = url("/song.mp3");
    cache.downloadAudio(slow, false, false);
    // Polls for up to 500 rounds of about 10 ms until the slow download is running; song, asked
    // for next, must then wait as QUEUED.
    for (int i = 0; (i < 500) && (cache.getStatus(slow) != CacheStatus.DOWNLOADING); i++)
    {
      host.step();
      Thread.sleep(10);
    }
    cache.downloadAudio(song, false, false);
    host.step();
    assertEquals(CacheStatus.QUEUED, cache.getStatus(song));

    cache.cancelDownload(song);
    cache.cancelDownload(slow);
    // Delivers both cancellations before release lets the slow handler write again.
    host.step();
    release.countDown();
    host.settle();
    assertEquals(CacheStatus.CANCELLED, cache.getStatus(slow));
    assertEquals(CacheStatus.CANCELLED, cache.getStatus(song));
    assertFalse(new File(cache.getFilePath(slow)).exists());
    assertFalse(new File(cache.getFilePath(song)).exists());
    // No hits shows the queued download never reached the server.
    assertEquals(0, songHits.get());
  }

  @Test
  public void deleteRemovesTheFileEvenOffline()
  {
    String song = url("/song.mp3");
    start("DOWNLOAD", song);
    String path = cache.getFilePath(song);
    offline();
    start("DELETE", song);
    assertFalse(new File(path).exists());
    assertEquals(path, lastBroadcast("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    assertFalse(cache.hasCachedFile(song));
    // After a delete the URL's status is READY and no cached file is known for it.
    assertEquals(CacheStatus.READY, cache.getStatus(song));
  }

  @Test
  public void theCacheIsSavedAtTheEndAndLoadedAtTheStart()
  {
    StartupTasks.run(host.app);
    host.settle();
    assertEquals(AudioCacheService.CACHE_FILENAME, lastBroadcast("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
    String song = url("/song.mp3");
    start("DOWNLOAD", song);
    String path = cache.getFilePath(song);

    // Restarting calls onDestroy, which writes CACHE_FILENAME; the new instance knows nothing
    // until StartupTasks loads that file again.
    cache = host.restart(AudioCacheService.class);
    host.settle();
    assertTrue(new File(host.app.getFilesDir(), AudioCacheService.CACHE_FILENAME).exists());
    assertFalse(cache.hasCachedFile(song));
    StartupTasks.run(host.app);
    host.settle();
    assertTrue(cache.hasCachedFile(song));
    assertEquals(path, cache.getFilePath(song));

    shadowOf(host.app).clearBroadcastIntents();
    cache.requestLoad("other.dat");
    host.settle();
    List<String> events = new ArrayList<>();
    for (Intent intent : shadowOf(host.app).getBroadcastIntents())
    {
      String action = intent.getAction();
      if (action.equals(BROADCAST + "SAVED") || action.equals(BROADCAST + "LOADED"))
      {
        events.add(action.substring(BROADCAST.length()) + " " + intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
      }
    }
    // requestLoad first saves the current state to CACHE_FILENAME and then loads the named file,
    // whose state does not include song.
    assertEquals(List.of("SAVED " + AudioCacheService.CACHE_FILENAME, "LOADED other.dat"), events);
    assertFalse(cache.hasCachedFile(song));
  }
}
