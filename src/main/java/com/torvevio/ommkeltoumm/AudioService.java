package com.torvevio.ommkeltoumm;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the tracks of a {@link Playlist} with one MediaPlayer, driven by the actions PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT, and broadcasts each change of its state, track and position.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  private static final String ACTION = "com.torvevio.ommkeltoumm.audio.action.";
  private static final String BROADCAST = "com.torvevio.ommkeltoumm.broadcast.";
  private static final String EXTRA = "com.torvevio.ommkeltoumm.extra.";

  private MediaPlayer player = null;
  private Playlist playlist = null;
  private AudioItem currentItem = null;
  private PlayerState state = PlayerState.Stopped;
  private boolean resumePending = false;

  public String getPlayAction() { return ACTION + "PLAY"; }
  public String getPauseAction() { return ACTION + "PAUSE"; }
  public String getStopAction() { return ACTION + "STOP"; }
  public String getPreviousAction() { return ACTION + "PREVIOUS"; }
  public String getNextAction() { return ACTION + "NEXT"; }

  @Override
  public IBinder onBind(Intent intent)
  {
    return new LocalBinder(this);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
  }

  @Override
  public void onDestroy()
  {
    player.release();
    player = null;
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = (intent != null) ? intent.getAction() : null;
    if (getPlayAction().equals(action))
    {
      play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
    }
    else if (getPauseAction().equals(action))
    {
      if (state == PlayerState.Playing)
      {
        player.pause();
        resumePending = true;
        setState(PlayerState.Paused);
      }
    }
    else if (getStopAction().equals(action))
    {
      stop();
    }
    else if (getNextAction().equals(action))
    {
      // While no track is active, the playlist's current track moves and nothing plays.
      if ((playlist != null) && (playlist.next(AdvanceReason.MANUAL) != null) && hasActiveTrack()) playCurrent();
    }
    else if (getPreviousAction().equals(action))
    {
      if ((playlist != null) && (playlist.previous() != null) && hasActiveTrack()) playCurrent();
    }
    return START_NOT_STICKY;
  }

  /**
   * Plays the track at the index (outside the playlist: the current track, else the first), or
   * resumes the paused track when a resume is pending.
   */
  private void play(int index)
  {
    if (resumePending && (state == PlayerState.Paused))
    {
      resumePending = false;
      player.start();
      setState(PlayerState.Playing);
    }
    else if ((playlist != null) && (playlist.size() > 0))
    {
      if (!playlist.isValidIndex(index))
      {
        index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
      }
      playlist.setCurrentIndex(index);
      playCurrent();
    }
  }

  /** Opens and prepares the playlist's current track; it starts once prepared. */
  private void playCurrent()
  {
    resumePending = false;
    currentItem = playlist.getCurrentItem();
    player.reset();
    try
    {
      if (currentItem.isAsset())
      {
        String folder = playlist.getFolder();
        String path = ((folder != null) && (folder.length() > 0))
            ? folder + "/" + currentItem.getUri() : currentItem.getUri();
        AssetFileDescriptor afd = getAssets().openFd(path);
        try
        {
          player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        finally
        {
          afd.close();
        }
      }
      else
      {
        player.setDataSource(currentItem.getUri());
      }
      setState(PlayerState.Preparing);
      broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
          .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
      broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
      player.prepareAsync();
    }
    catch (Exception e)
    {
      fail(e.toString());
    }
  }

  private void stop()
  {
    resumePending = false;
    if (state != PlayerState.Stopped)
    {
      player.reset();
      setState(PlayerState.Stopped);
    }
  }

  private void fail(String message)
  {
    player.reset();
    setState(PlayerState.Stopped);
    broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
  }

  @Override
  public void onPrepared(MediaPlayer mp)
  {
    mp.start();
    setState(PlayerState.Playing);
  }

  /** A finished track advances by the playlist's rules; playback stops when there is no next. */
  @Override
  public void onCompletion(MediaPlayer mp)
  {
    if ((playlist != null) && (playlist.next(AdvanceReason.TRACK_ENDED) != null)) playCurrent();
    else stop();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    fail(getString(R.string.error_playing_track, what, extra));
    return true;
  }

  private void setState(PlayerState newState)
  {
    state = newState;
    if (playlist != null) playlist.setPlayerState(newState);
    broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
        .putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
  }

  private void broadcast(Intent intent)
  {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    sendBroadcast(intent);
  }

  public Playlist getPlaylist() { return playlist; }
  public void setPlaylist(Playlist newPlaylist) { playlist = newPlaylist; }
  public PlayerState getState() { return state; }
  public AudioItem getCurrentItem() { return currentItem; }
  public void setResumePending(boolean pending) { resumePending = pending; }
  public boolean isIdle() { return state == PlayerState.Stopped; }
  public boolean isPaused() { return state == PlayerState.Paused; }
  public boolean isPlaying() { return state == PlayerState.Playing; }

  /** @return whether a track is being prepared, played or paused. */
  public boolean hasActiveTrack() { return state != PlayerState.Stopped; }

  public RepeatMode getRepeatMode()
  {
    return (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
  }

  public void setRepeatMode(RepeatMode mode)
  {
    if (playlist != null) playlist.setRepeatMode(mode);
  }

  public PlaylistMode getPlaylistMode()
  {
    return (playlist != null) ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
  }

  /** @return the current track's title (its uri when it has none), or the no_track text. */
  public String getNowPlayingText()
  {
    if (currentItem == null) return getString(R.string.no_track);
    String title = currentItem.getTitle();
    return ((title != null) && (title.length() > 0)) ? title : currentItem.getUri();
  }

  /** Makes the playlist's player state and, while a track is active, its current index follow the service. */
  public void syncPlaylist()
  {
    if (playlist == null) return;
    playlist.setPlayerState(state);
    if (hasActiveTrack())
    {
      int index = playlist.indexOf(currentItem);
      if (index == -1) index = playlist.indexOfUri(currentItem.getUri());
      if (index != -1) playlist.setCurrentIndex(index);
    }
  }

  private boolean isPrepared()
  {
    return (state == PlayerState.Playing) || (state == PlayerState.Paused);
  }

  /** @return the position in the current track in ms, -1 when unknown. */
  public int getPosition()
  {
    return isPrepared() ? player.getCurrentPosition() : -1;
  }

  /** @return the duration of the current track in ms, -1 when unknown. */
  public int getDuration()
  {
    return isPrepared() ? player.getDuration() : -1;
  }

  public void setPosition(int position)
  {
    if (!isPrepared()) return;
    player.seekTo(position);
    broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
  }
}
