/*
 * Applies the playlist manager's broadcasts to the Audio22179 screen. For a loaded or expanded
 * playlist, it takes the manager's playlist, keeps the screen's repeat and shuffle toggles on it,
 * and refreshes the list and icons. When the service has no playlist or the same one, it hands the
 * new playlist to the service. A loaded playlist is also saved. A failed load falls back to
 * expandPlaylist, and an expansion error stops the refresh animation.
 */
package com.torvevio.ommkeltoumm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver
{
  final Audio22179 activity;
         
  /** 
   * Constructs an instance that will listen for playlist manager broadcasts and update
   * the supplied {@link Audio22179} activity.   
   */
  public PlaylistManagerReceiver(Audio22179 activity)
  {
    super();
    this.activity = activity;
  }
    
  @Override
  public void onReceive(Context context, Intent intent)
  {    
    String action = intent.getAction();

    if ("com.torvevio.ommkeltoumm.Audio22179.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    {
      // Hand the loaded playlist to the service only if the service has no playlist
      // or is already using this activity's playlist.
      boolean shouldPlay = (activity.audioService != null) &&
               ((activity.audioService.getPlaylist() == null) ||
                  activity.audioService.getPlaylist().isSameAs(activity.playlist));     
      
      // Read before activity.playlist is replaced, so the toggles shown now carry over to the new
      // playlist.
      RepeatMode repeatMode = activity.getRepeatMode();
      PlaylistMode playlistMode = activity.getPlaylistMode();
             
      // A null playlist leaves the screen and service unchanged.
      Playlist pl = Audio22179_PlaylistManager.getPlaylist();
      if (pl != null)
      {
        activity.playlist = pl;
       
        // Apply the repeat and shuffle toggles.
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(playlistMode);

        activity.applyPlaylist(activity.playlist);
        activity.updateListAdapter(activity.getListView());            
        
        activity.updateShuffleIcon(activity.getPlaylistMode());
        activity.updateRepeatIcon(activity.getRepeatMode());

        
        // Save playlist        
        activity.savePlaylist();
        
        if (shouldPlay)
        {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.syncPlaylist();    
        }
        
        activity.updateSeekBar();

        // Only a service paused on this screen's playlist restarts the position updater.
        if ((activity.audioService != null) && activity.isPlayingPlaylist()
            && (activity.audioService.getState() == PlayerState.Paused))
        {
          activity.startPositionUpdater();
        }
      }      
    }
    else if ("com.torvevio.ommkeltoumm.Audio22179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
      // A playlist that could not be loaded falls back to expandPlaylist.
      activity.expandPlaylist();      
    }
    else if ("com.torvevio.ommkeltoumm.Audio22179.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    {            
      boolean shouldPlay = (activity.audioService != null) &&
                      ((activity.audioService.getPlaylist() == null) ||
                          activity.audioService.getPlaylist().isSameAs(activity.playlist));
      
      RepeatMode repeatMode = activity.getRepeatMode();
      PlaylistMode playlistMode = activity.getPlaylistMode();
             
      Playlist pl = Audio22179_PlaylistManager.getPlaylist();
      if (pl != null)
      {
        // Unlike the loaded case, an expanded playlist is not saved here and the position updater
        // is not touched.
        activity.playlist = pl;

        // Apply the repeat and shuffle toggles.
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(playlistMode);
              
        activity.applyPlaylist(activity.playlist);
        activity.updateListAdapter(activity.getListView());            
        
        activity.updateShuffleIcon(activity.getPlaylistMode());
        activity.updateRepeatIcon(activity.getRepeatMode());

        if (shouldPlay)
        {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.syncPlaylist();      
        }
      }
      
      // Runs even when the manager returned no playlist, so the animation stops after every
      // expansion broadcast.
      activity.stopRefreshAnimation();
    }  
    else if ("com.torvevio.ommkeltoumm.Audio22179.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
    {    
      // Nothing to do once the playlist has been saved.
    }
    else if ("com.torvevio.ommkeltoumm.Audio22179.PlaylistManager.broadcast.ERROR".equals(action))
    {
      String statusName = 
          intent.getStringExtra("com.torvevio.ommkeltoumm.PlaylistManager.extra.STATUS");
      
      if (statusName != null)
      {        
        // valueOf throws for a name outside PlaylistManagerStatus; statuses other than
        // ERROR_EXPANDING are ignored.
        PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);

        switch (status)
        {
          case ERROR_EXPANDING:
          {
            activity.stopRefreshAnimation();  
            break;
          }
          default:
          {
            break;
          }
        }
      }
    }
  }
}
