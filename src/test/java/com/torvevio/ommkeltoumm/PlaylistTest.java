/*
 * Unit tests of how Playlist moves between tracks under each repeat and shuffle mode, how it
 * compares with other playlists and how it looks up indexes, plus TimeFormatter, all without
 * Android. A helper builds playlists from URIs, so each URI doubles as a title and tracks can be
 * named by letter. next and previous return the new current item or null, and the tests read
 * getCurrentIndex afterwards to see that a refused move left the index alone.
 */
package com.torvevio.ommkeltoumm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class PlaylistTest
{
  /**
   * Each item takes its URI as its title, with no description and the "asset" type; note that the
   * helper passes folder first, then owner.
   */
  private static Playlist playlist(String owner, String folder, String... uris)
  {
    Playlist playlist = new Playlist(folder, owner, PlaylistSource.AUTOMATIC);
    List<AudioItem> items = new ArrayList<>();
    for (String uri : uris) items.add(new AudioItem(uri, uri, null, "asset"));
    playlist.setItems(items);
    return playlist;
  }

  private static Playlist abc(RepeatMode mode)
  {
    Playlist playlist = playlist("Owner", "folder", "a", "b", "c");
    playlist.setRepeatMode(mode);
    return playlist;
  }

  @Test
  public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat()
  {
    // Every repeat mode runs the same walk, and from a new playlist three manual nexts give a, b
    // and c in order.
    for (RepeatMode mode : RepeatMode.values())
    {
      Playlist playlist = abc(mode);
      assertEquals("a", playlist.next(AdvanceReason.MANUAL).getUri());
      assertEquals("b", playlist.next(AdvanceReason.MANUAL).getUri());
      assertEquals("c", playlist.next(AdvanceReason.MANUAL).getUri());
      AudioItem pastLast = playlist.next(AdvanceReason.MANUAL);
      // Only repeat-all wraps in both directions: past c comes a, and before a comes c.
      if (mode == RepeatMode.ALL_TRACKS)
      {
        assertEquals("a", pastLast.getUri());
        assertEquals("c", playlist.previous().getUri());
        playlist.setCurrentIndex(0);
      }
      else
      {
        // In the other modes a move past either end returns null and keeps the index, 2 at the end
        // and 0 at the start.
        assertNull(pastLast);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertNull(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
      }
      // Inside the list, previous from index 1 gives a in every mode.
      playlist.setCurrentIndex(1);
      assertEquals("a", playlist.previous().getUri());
    }
  }

  @Test
  public void oneTrackRepeatsOnlyATrackThatEnded()
  {
    // Repeat one replays c only when the track ended; a manual next from the last track still
    // returns null, as does an ended track with repeat off.
    Playlist playlist = abc(RepeatMode.ONE_TRACK);
    playlist.setCurrentIndex(2);
    assertEquals("c", playlist.next(AdvanceReason.TRACK_ENDED).getUri());
    assertNull(playlist.next(AdvanceReason.MANUAL));

    Playlist off = abc(RepeatMode.OFF);
    off.setCurrentIndex(2);
    assertNull(off.next(AdvanceReason.TRACK_ENDED));
  }

  @Test
  public void shuffleKeepsTheCurrentTrackAndVisitsEachOnce()
  {
    // Shuffle order is random, so twenty runs give several orders the chance to break the rules.
    for (int run = 0; run < 20; run++)
    {
      Playlist playlist = playlist("Owner", "folder", "a", "b", "c", "d", "e");
      playlist.setCurrentIndex(3);
      playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
      // Shuffling with index 3 selected must leave the current index at 3.
      playlist.shuffle();
      assertEquals(3, playlist.getCurrentIndex());

      Set<String> seen = new HashSet<>();
      seen.add(playlist.getCurrentItem().getUri());
      // Following ended-track moves until null, each URI must be new and all five must be reached,
      // the starting one included.
      for (AudioItem item; (item = playlist.next(AdvanceReason.TRACK_ENDED)) != null; )
      {
        assertTrue(seen.add(item.getUri()));
      }
      assertEquals(5, seen.size());
    }
  }

  @Test
  public void sameAsComparesOwnerAndFolderAndTracksCompareUris()
  {
    // isSameAs compares owner and folder, hasSameTracks compares URIs in order, and isEqualTo
    // needs both to match.
    Playlist playlist = playlist("Owner", "folder", "a", "b");
    Playlist otherTracks = playlist("Owner", "folder", "b", "a");
    Playlist otherFolder = playlist("Owner", "other", "a", "b");
    assertTrue(playlist.isSameAs(otherTracks));
    assertFalse(playlist.hasSameTracks(otherTracks));
    assertFalse(playlist.isEqualTo(otherTracks));
    assertFalse(playlist.isSameAs(otherFolder));
    assertTrue(playlist.hasSameTracks(otherFolder));
    assertFalse(playlist.isSameAs(null));
    assertTrue(playlist.isEqualTo(playlist("Owner", "folder", "a", "b")));
  }

  @Test
  public void lookUpsOfInvalidIndexesGiveNothing()
  {
    Playlist playlist = playlist("Owner", "folder", "a", "b");
    // For a two-item playlist, -1 and 2 lie just outside: lookups give null, and setting either as
    // current leaves the index at -1.
    for (int index : new int[] { -1, 2 })
    {
      assertFalse(playlist.isValidIndex(index));
      assertNull(playlist.getItem(index));
      assertNull(playlist.getUri(index));
      playlist.setCurrentIndex(index);
      assertEquals(-1, playlist.getCurrentIndex());
      assertFalse(playlist.isCurrentIndex(index));
    }
    assertNull(playlist.getCurrentItem());
    assertEquals(-1, playlist.indexOfUri("x"));
    assertEquals(1, playlist.indexOfUri("b"));
  }

  @Test
  public void timesShowMinutesAndHoursFromAnHour()
  {
    // Times are cut down to whole seconds: 65,999 ms is 65 s, shown as 1:05; negative times show
    // 0:00; and 3,601,000 ms is 1 h 0 min 1 s, shown with hours.
    assertEquals("0:00", TimeFormatter.format(-5));
    assertEquals("1:05", TimeFormatter.format(65_999));
    assertEquals("1:00:01", TimeFormatter.format(3_601_000));
  }
}
