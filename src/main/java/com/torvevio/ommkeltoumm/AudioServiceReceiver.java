/*
 * Keeps the Audio22179 screen in step with the audio service's broadcasts. onReceive branches on
 * the action: state changes set the play and pause buttons, the seek bar and the position updater,
 * then refresh the list adapter; position changes move the seek bar and the current time;
 * now-playing text changes and error messages set the track title.
 */
package com.torvevio.ommkeltoumm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class AudioServiceReceiver extends BroadcastReceiver
{
  final Audio22179 activity;
         
  /** 
   * Constructs an instance that will listen for {@link AudioService} broadcasts and update
   * the supplied {@link Audio22179} activity.   
   */
  public AudioServiceReceiver(Audio22179 activity)
  {
    super();
    this.activity = activity;
  }
    
  @Override
  public void onReceive(Context context, Intent intent)
  {    
    String action = intent.getAction();
    // When isPlayingPlaylist is false, every broadcast is ignored and no view changes.
    if (activity.isPlayingPlaylist())
    {      
      if ("com.torvevio.ommkeltoumm.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.torvevio.ommkeltoumm.extra.STATE");   
        // valueOf throws IllegalArgumentException for a name that is not a PlayerState, and a
        // missing extra gives null, which makes it throw NullPointerException.
        PlayerState state = PlayerState.valueOf(stateName);
        switch (state)
        {
          case Preparing:
            
            if (activity.audioService != null) 
                activity.setTrackTitle(activity.audioService.getNowPlayingText());
            activity.updatePlayPauseButtons(true);
            // A preparing track has no position yet, so the progress is set to 0 and the time to
            // "0:00".
            activity.stopPositionUpdater();
            if (activity.audioProgress != null)  
                activity.audioProgress.setProgress(0);
            activity.setTimeCurrent("0:00");
            break;
            
          case Playing:
            activity.updateSeekBar();
  
            activity.updatePlayPauseButtons(true);
            activity.stopPositionUpdater();
            break;

          case Paused:
            activity.updatePlayPauseButtons(false);
            activity.startPositionUpdater();
            break;
            
          case Stopped:
            activity.resetPlaybackViews();
            activity.updatePlayPauseButtons(false);
            activity.stopPositionUpdater();
            if (activity.statusText != null)
            {
              // The title is cleared only when the status text is not the no_track string, so that
              // message stays shown after a stop.
              if (!activity.statusText.equals(activity.getString(R.string.no_track))) 
                  activity.setTrackTitle("");
            }
            break;

          default:
            break;
        }
        
        // The audio state change will affect the appearance of the audio items in the list
        // view (e.g. the currently-playing and currently-paused tracks), so notify the adapter that
        // the data set may have changed.
        BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
        if (baseAdapter != null) baseAdapter.notifyDataSetChanged();
      }
      else if ("com.torvevio.ommkeltoumm.broadcast.POSITION_CHANGED".equals(action))
      {
        if (activity.audioProgress != null)
        {
          // A missing extra reads as 0; the same value feeds both the seek bar and the formatted
          // time.
          int position = intent.getIntExtra("com.torvevio.ommkeltoumm.extra.SEEK_POSITION", 0);
          activity.audioProgress.setProgress(position);    
          activity.setTimeCurrent(TimeFormatter.format(position));
        }    
      }
      else if ("com.torvevio.ommkeltoumm.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra(
                        "com.torvevio.ommkeltoumm.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows the no_track string. A non-empty text shows as given,
        // except while the service is Stopped and the status text is not no_track, where the title
        // is cleared; for example, "Track 3" arriving while stopped leaves the title empty.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
        {
          nowPlayingText = activity.getString(R.string.no_track);                   
        }
        else if ((activity.audioService != null) &&
            (activity.audioService.getState() == PlayerState.Stopped) &&
            ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))))
        {
          nowPlayingText = "";
        }
 
        activity.setTrackTitle(nowPlayingText);
      }
      else if ("com.torvevio.ommkeltoumm.broadcast.TRACK_CHANGED".equals(action))
      {
        // Track changes need no handling here.
      }
      else if ("com.torvevio.ommkeltoumm.broadcast.ERROR".equals(action))
      {
        // Display any errors to the user.
        String message = intent.getStringExtra("com.torvevio.ommkeltoumm.extra.ERROR_MESSAGE");
        // A broadcast without a message leaves the title as it is.
        if (message != null) activity.setTrackTitle(message);
      }
    }
  }  
}
