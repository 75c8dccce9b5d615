package com.torvevio.ommkeltoumm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio22179 extends SherlockListActivity
                             implements View.OnClickListener
{
  private static final int DIALOG_PROGRESS = 0;
  static final int DIALOG_TRACK_VIEWER = 2;  
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  private static final int MENU_ITEM_GROUP_RINGTONE = 1;
  private static final int MENU_ITEM_GROUP_NOTIFICATION = 2;
  private static final int MENU_ITEM_GROUP_ALARM = 3;
  private static final int MENU_ITEM_GROUP_SHARE = 4;
  private static final int MENU_ITEM_GROUP_TRACK_INFO = 6;
  private static final int MENU_ITEM_GROUP_DOWNLOAD = 11;
  private static final int MENU_ITEM_GROUP_CACHE = 12;
  private static final int MENU_ITEM_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_ITEM_GROUP_PLAY = 14;
  private static final int MENU_ITEM_GROUP_PLAY_CACHE = 15;
  private static final int MENU_ITEM_GROUP_PAUSE = 16;
  private static final int MENU_ITEM_GROUP_STOP = 17;
  private static final int MENU_ITEM_GROUP_RESET_CACHE = 18;
  private static final int MENU_ITEM_GROUP_DELETE = 19;
   
  private static final String PLAYLIST_FILENAME = "Audio22179_playlist.json";
  
  private static final String PREFS_FILENAME = "com.torvevio.ommkeltoumm.AudioActivity";
  private static final String KEY_LAST_KNOWN_LIST_INDEX = "listIndex";
  private static final String KEY_LAST_KNOWN_LIST_TOP = "listTop";
  private static final String KEY_PLAYER_STATE = "playerState";
  private static final String KEY_LAST_KNOWN_TRACK = "currentTrack";
  private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
  
  private static boolean enabled = true;

  private static ThemeHelper themeHelper = new ThemeHelper();
  
  int themeId = -1;
  
  private final Handler handler = new Handler();
  
  boolean showingTrackInfo = false; 
  View trackInfoView = null;
  String trackInfoTitle = null;
  String trackInfoAlbum = null;
  String trackInfoArtist = null;
  String trackInfoYear = null;
  String trackInfoShoutcast = null;
  String trackInfoDescription = null;
 
  /** Indicates the scroll Y co-ordinate to which the scrollview in the track info dialog should be scrolled. */
  int trackInfoScrollY = 0;
  
  boolean serviceReady;
  
  /** Whether this activity is bound to the audio service. */
  boolean serviceBound = false;
  
  /** The player type to use for playback. */
  private PlayerType playerType = PlayerType.STREAM;
  
  /** A Toast used to show short status messages. */
  private Toast statusToast = null;
  
  AudioService audioService = null;
  private AudioServiceReceiver audioServiceReceiver = null;
  private boolean bindRequested = false;  

  /** The actionbar item which displays the 'refresh' button ActionView. */
  private MenuItem refreshItem;
  
  /** The "View Track Info" pending task (either a track info loading task or null). */  
  TrackInfoTask pendingTask = null;
  
  /** Holds a reference to the audio item being inspected by the track viewer (necessary to survive rotations). */
  AudioItem trackInfoItem = null;
  
  /** Caches a flag which indicates whether the "set as ringtone" action is enabled. */
  private boolean ringtoneEnabled = true;
  
  /** Caches a flag which indicates whether the "set as notification sound" action is enabled. */
  private boolean notificationEnabled = true;
  
  /** Caches a flag which indicates whether the "set as alarm sound" option is enabled. */
  private boolean alarmEnabled = true;
  
  /** Caches a flag which indicates whether the "share" context menu option is enabled. */
  private boolean shareEnabled = true;

  /** Caches a flag which indicates whether the action bar share provider is enabled. */
  private boolean shareProviderEnabled = true;

  /** Caches a flag which indicates whether to start a progress indication when the actionbar is created or recreated; a progress
   * indication will be started when this flag is <code>true</code>. 
   */
  private boolean refreshInProgress;

  boolean refreshing = false;

  /** Receiver for broadcasts from the SetRingtoneService. */
  private SetRingtoneReceiver setRingtoneReceiver = null;

  /** The playlist manager broadcast receiver. */
  private PlaylistManagerReceiver playlistManagerReceiver = null;

  /** Whether the playlist can be expanded. */
  private boolean playlistExpandable = false;
  
  /** The playlist to be managed by the UI. */
  Playlist playlist = null;  
    
  /** The task which handles long-running loading of data. */
  private PlaylistLoadTask loadTask = null;  
  
  PendingOperation pendingOperation;
  
  /** The audio cache service. */
  AudioCacheService audioCacheService = null;  
  
  /** Whether the options menu should offer the refresh action. */
  private boolean needRefreshAction = false;
  
  /** Flag used to indicate that this activity is going through a configuration change (e.g. orient change). */
  private boolean configChanging = false;     
  
  private Parcelable listState;

  /** optional seekbar */
  SeekBar audioProgress = null;  
  
  /** display for the current time */
  TextView timeCurrent = null;
  
  /** display for the total time */
  private TextView timeTotal = null;

  /** The text view in which the currently-playing track title is shown. */
  private TextView trackTitle = null;
  
  /** The audio list background image. */
  private ImageView backgroundImage = null;
  
  private int listOffset = 0;
  
  /** The play button. */
  private ImageButton playBtn;
  
  /** The pause button. */
  private ImageButton pauseBtn;
  
  String statusText = null;
  
  private int rotation = -1;
  
  private boolean needsInitialScroll = false;
  

  /** Service binding connection object. */
  private ServiceConnection audioConnection = new AudioServiceConnection(this);
  
  /** Service binding connection object. */
  private ServiceConnection cacheConnection = new CacheServiceConnection(this);
  
  /** Periodic task which is started while playback is paused. */
  RepeatingTask positionUpdater = new RepeatingTask(new TimeBlinker(this));


  /**
   * Formats the supplied {@link AudioItem} as a status text string.
   * 
   * @param audioItem the audio item to format; if <code>null</code> then an empty
   * string will be used.
   * 
   * @return the formatted string.
   */
  private String formatTrackText(AudioItem audioItem) 
  {
    String ret = "";
    if (audioItem != null)
    {
      String audioTitle = audioItem.getTitle();
        
      boolean hasTitle = (audioTitle != null) && (audioTitle.length() > 0);
      if (hasTitle)
      {
        // ----------------------------------------------------------------------------
        // Check which of the main ID3 tags are available, and then incorporate
        // all the non-empty ones into the status text. 
        // 
        String tmp          = null;
        String audioArtist  = audioItem.getArtist();
        String audioAlbum   = audioItem.getAlbum();
        String audioYear    = audioItem.getYear();
        
        boolean hasArtist   = (audioArtist != null) && (audioArtist.length() > 0);
        boolean hasAlbum    = (audioAlbum != null)  && (audioAlbum.length()  > 0);
        boolean hasYear     = (audioYear != null)   && (audioYear.length()   > 0);
        
        // If we have at least one ID3 property available, then add it to the title string.
        if (hasArtist || hasAlbum || hasYear)
        {
          tmp = audioTitle + " (";
       
          if (hasArtist) 
          {
            tmp += audioArtist;
            if (hasAlbum) tmp += ", " + audioAlbum;
            if (hasYear)  tmp += ", " + audioYear;
          }
          else if (hasAlbum) 
          {
            tmp += audioAlbum;
            if (hasYear) tmp += ", " + audioYear;
          }
          else if (hasYear)  
          {
            tmp += audioYear;
          }
          
          tmp += ")";            
        }
        else
        {
          tmp = audioTitle;
        }        
        
        // ----------------------------------------------------------------------------
        // For a SHOUTcast stream, append the stream URI. 
        // 
        boolean isShoutcast = audioItem.isShoutcast();
        if (isShoutcast)
        {
          // Add a space if the track text will not be empty.
          if (tmp.length() > 0) tmp += " ";
          tmp += audioItem.getUri(); 
        }
        
        ret = tmp;
      }
      else
      {
        // There's no audio "title", so fall back to the URI.
        
        String tmp = audioItem.getUri();
        if ((tmp != null) && (tmp.length() > 0)) ret = audioItem.getUri();
      }    
    }
    
    ret = getString(R.string.listening_to, ret);
    return ret;    
  }
  
  
  /**
   * Resets the audio playback UI.
   */
  void resetPlaybackViews()
  {
    if (audioProgress == null) 
    {
      audioProgress = (SeekBar) findViewById(R.id.seekbar);
    }
        
    if (audioProgress != null) audioProgress.setProgress(0);    
    setTimeCurrent("0:00");
  }
  
  
  /**
   * @return whether the audio at the supplied URI is present in the audio cache.
   */
  boolean isCached(String uri)
  {
    return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
        && new File(audioCacheService.getFilePath(uri)).exists();
  }
  
  
  private void setAsSound(int pos, int type)
  {    
    // Confirm that the SD card is mounted.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      if (playlist != null)
      {
        AudioItem toSet = null;
        boolean posIsValid = playlist.isValidIndex(pos);
        if (posIsValid) toSet = playlist.getItem(pos);
        
        if (toSet != null)
        {
          // Check if the selected AudioItem is a live stream:          
          boolean isLiveStream = toSet.getStreamInfo().isLiveStream();
          if (isLiveStream)
          {
            Toast.makeText(this, 
                      getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 
                      Toast.LENGTH_LONG)
                      .show();
          }
          else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, 
                      R.string.unable_to_set_ringtone_on_wifi, 
                      Toast.LENGTH_LONG)
                      .show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.torvevio.ommkeltoumm.SetRingtoneService.AUDIO_ITEM", toSet);
            intent.putExtra("com.torvevio.ommkeltoumm.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            intent.putExtra("com.torvevio.ommkeltoumm.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, 
              R.string.error_could_not_get_selected_item, 
              Toast.LENGTH_LONG)
              .show();
        }    
      }
      else
      {
        Toast.makeText(this, 
            R.string.error_no_playlist, 
            Toast.LENGTH_LONG)
            .show();
      }
    
    }
    else
    {
      Toast.makeText(this, 
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 
          Toast.LENGTH_LONG)
          .show();
    }
  }

  
  private void startPlaylistLoad(long maxAge)
  {    
    Intent intent = new Intent("com.torvevio.ommkeltoumm.Audio22179.PlaylistManager.action.LOAD", null,
        this, Audio22179_PlaylistManager.class);                
    intent.putExtra("com.torvevio.ommkeltoumm.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.torvevio.ommkeltoumm.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    
    this.startService(intent);
  }
 

  /**
   * Updates the list view with the current playlist and list index data.
   * 
   * @param listView the list view to update; nothing is done if it is <code>null</code>.  
   */
  void updateListAdapter(ListView listView)
  {    
    if (listView != null)
    {      
      if (getListAdapter() == null) 
      {
        setListAdapter(new TrackListAdapter(this, playlist));
      }
      else
      {
        TrackListAdapter adapter = (TrackListAdapter) getListAdapter();
        if (adapter != null) adapter.setPlaylist(playlist);
      }

      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null)
      {
        // Set the list view to point to the last known position.        
        int listIndex = settings.getInt(KEY_LAST_KNOWN_LIST_INDEX, 0);
        int listTop = settings.getInt(KEY_LAST_KNOWN_LIST_TOP, 0);
        
        getListView().setSelectionFromTop(listIndex, listTop);      
      }
      
      if (needsInitialScroll && (playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist(); 
        boolean sameAsServicePlaylist = playlist.isSameAs(servicePlaylist);
        if ((audioService.isIdle()) || ((audioService.isPaused() && !sameAsServicePlaylist)))
        {
          playTrack(0);
        }
        
        needsInitialScroll = false;        
      }
    }
  }

  
  /**
   * Updates the shuffle icon depending on the supplied {@link PlaylistMode}
   * mode.
   * 
   * @param mode the new playlist mode. 
   */
  void updateShuffleIcon(PlaylistMode mode)
  {
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
    {
      switch (mode)
      {
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
          break;
        case SHUFFLE:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
        break;
      default:
        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        break;
      }
    }
  }
  
  
  /**
   * Sets the playlist mode.
   * 
   * @param mode the new playlist mode.
   */
  private void setPlaylistMode(PlaylistMode mode, String toastMessage)
  {
    if (playlist != null)
    {
      // Set the playlist order mode.
      playlist.setPlaylistMode(mode);

      // If shuffle is enabled, shuffle the playlist.
      if (mode == PlaylistMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    
    // Set the service playlist order mode.
    Playlist servicePlaylist = null;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist(); 
    }
    
    if (servicePlaylist != null)
    {
      servicePlaylist.setPlaylistMode(mode);
      
      boolean isSamePlaylist = false;
      if (playlist != null)
      {        
        isSamePlaylist = servicePlaylist.hasSameTracks(playlist);      
      }
      
      if ((mode == PlaylistMode.SHUFFLE) && !isSamePlaylist)
      {
        servicePlaylist.shuffle();
      } 
    }

    updateShuffleIcon(mode);

    // Save the playback mode to settings.
    SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();    
      if (edit != null)
      {
        edit.putString(KEY_PLAYLIST_MODE, mode.name());
        edit.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0))
    {
      showToast(toastMessage);
    }    
  }
  
  
  /**
   * Updates the repeat icon depending on the supplied {@link RepeatMode}
   * mode.
   * 
   * @param mode the new playlist repeat mode. 
   */
  void updateRepeatIcon(RepeatMode mode)
  {
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null)
    {
      switch (mode)
      {
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
          break;
        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
          break;
        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
          break;
      default:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        break;
      }
    }
  }
 
  
  /**
   * Sets the {@link RepeatMode} used to determine behavior at the
   * end of the played audio.
   * 
   * @param mode the new repeat mode.
   */
  private void setRepeatMode(RepeatMode mode, String toastMessage)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    
    if (playlist != null)
    {
      playlist.setRepeatMode(mode);
    }
    
    updateRepeatIcon(mode);
    
    // Save the repeat mode to settings.
    SharedPreferences prefs = getSharedPreferences(Audio22179.PREFS_FILENAME, MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();    
      if (edit != null)
      {
        edit.putString(KEY_REPEAT_MODE, mode.name());
        edit.commit();
      }
    }
    
    if ((toastMessage != null) && (toastMessage.length() > 0))
    {
      showToast(toastMessage);
    }    
  }
  
  /**
   * Shows a toast with the supplied message.
   * 
   * @param message the message to show. 
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      // Show the text using a Toast:      
      if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            
      if (statusToast != null)
      {
        statusToast.setText(message);
        statusToast.show();
      }
    }    
  }
  
  
  
  void updatePlayPauseButtons(boolean forPlayingTrack)
  {
    boolean isAudioPlayerTrack = forPlayingTrack && isPlayingPlaylist();
    
    if (playBtn == null) 
    {
      playBtn = (ImageButton) findViewById(R.id.play);
    }
    
    if (playBtn != null)
    {
      if (isAudioPlayerTrack) 
      {
        playBtn.setVisibility(View.GONE);
      }
      else
      {
        playBtn.setVisibility(View.VISIBLE);
      }
    }
    
    if (pauseBtn == null)
    {
      pauseBtn = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseBtn != null)
    {
      if (isAudioPlayerTrack) 
      {
        pauseBtn.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseBtn.setVisibility(View.GONE);
      }    
    }    
  }

  
  private void playTrack(int position)
  {
    if (playlist != null)
    {
      // Set the current playlist index to match this track.
      playlist.setCurrentIndex(position);
    }
    
    // Obtain a reference to the AudioItem on which to operate.        
    AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
    
    if ((audioItem != null) && (audioService != null))
    {      
      audioService.setPlaylist(playlist);
      audioService.syncPlaylist();
      
      audioService.setResumePending(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, 
          Audio22179.this, audioService.getClass());    
    
      intent.putExtra("com.torvevio.ommkeltoumm.extra.TRACK_INDEX", position);
      startService(intent);
      
      // Force the track title view to be looked up again.
      trackTitle = null;
      
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updateSeekBar();
      }
    }    
  }
  
  
  /** 
   * Applies the supplied {@link Playlist} so that playback is synchronized between
   * the service and this activity.
   */
  void applyPlaylist(Playlist newPlaylist) 
  {
    if ((audioService != null) && (newPlaylist != null))
    {         
      Playlist servicePlaylist = audioService.getPlaylist(); 
      if (servicePlaylist != null)
      {
        if (!servicePlaylist.isEqualTo(playlist))
        {
          // Only a service playlist that matches the supplied one is synchronized.
          if (!servicePlaylist.isSameAs(newPlaylist))
          {
            return;
          }
          
          // Preserve the current track; if the service playlist's current entry does not
          // match the service's current item, locate that item in the new playlist instead.
          int currentAudioItemToSetPos = servicePlaylist.getCurrentIndex();
          if ((currentAudioItemToSetPos == -1)
              || !AudioItem.isSame(servicePlaylist.getItem(currentAudioItemToSetPos), audioService.getCurrentItem()))
          {
            AudioItem audioItemToSearchFor = audioService.getCurrentItem();
            
            if (audioItemToSearchFor != null)
            {
              currentAudioItemToSetPos = newPlaylist.indexOf(audioItemToSearchFor);
              
              // Fall back to searching by URI.
              if (currentAudioItemToSetPos == -1)
              {
                String name = audioItemToSearchFor.getUri();
                currentAudioItemToSetPos = newPlaylist.indexOfUri(name);
              }
            }
            else
            {
              currentAudioItemToSetPos = -1;
            }
          }
                          
          if (newPlaylist.isValidIndex(currentAudioItemToSetPos))
          {
            // Set the current track.
            newPlaylist.setCurrentIndex(currentAudioItemToSetPos);
          }
        }
              
        // Carry the service's player state over to the supplied playlist.
        newPlaylist.setPlayerState(audioService.getState());
      }
       
      // Swap any existing playlist for the provided playlist.
      audioService.setPlaylist(newPlaylist);
      audioService.syncPlaylist();
    }   
  }
    
  
  private void setTimeTotal(String timeText)
  {
    if (timeTotal == null) timeTotal = (TextView) findViewById(R.id.time_total);
    
    if (timeTotal != null)
    {
      timeTotal.setText(timeText);
    }    
  }
  
  
  private String getSoundTypeName(int type)
  {    
    String ret = null;
    switch (type)
    {      
      case RingtoneManager.TYPE_RINGTONE:
        ret = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        ret = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        ret = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);                  
    }
    
    return ret;
  }
  
  
  void setTimeCurrent(String timeText)
  {
    if (timeCurrent == null) 
    {
      timeCurrent = (TextView) findViewById(R.id.time_current);
    }
    
    if (timeCurrent != null)
    {      
      timeCurrent.setText(timeText);
    }    
  }    
  

  final void setTrackTitle(String audioItemText)
  {
    // Cache the status text so that it can be saved with the instance state.
    statusText = audioItemText;
    
    if (trackTitle == null) trackTitle = (TextView) findViewById(R.id.track_title);
    
    if (trackTitle != null)
    {
      trackTitle.setText(audioItemText);
    }    
  }
  

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

  }


  @Override
  public void onBackPressed()
  {    
    ActivityTracker.backPressed(this);
   
    super.onBackPressed();
  }
    
  
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      switch (v.getId())
      {
        case R.id.play:
          if (audioService != null)
          {
            // Set the current playlist.
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            
            Intent intent = new Intent(audioService.getPlayAction(), null, 
                  Audio22179.this, audioService.getClass());            
            int currentTrackPos = 0;
            if (playlist != null) currentTrackPos = playlist.getCurrentIndex();          
            intent.putExtra("com.torvevio.ommkeltoumm.extra.TRACK_INDEX", currentTrackPos);
            intent.putExtra("com.torvevio.ommkeltoumm.extra.PLAYER_TYPE", 0);
            
            this.startService(intent);
          }
          
          break;
        case R.id.pause:
          if (audioService != null)
          {
            Intent intent = new Intent(audioService.getPauseAction(), null, 
                  Audio22179.this, audioService.getClass());            
            this.startService(intent);
          }
          break;
        case R.id.stop:
          if (audioService != null)
          {
            Intent intent = new Intent(audioService.getStopAction(), null, 
                  Audio22179.this, audioService.getClass());            
            this.startService(intent);
          }
          break;
        case R.id.prev:
          if (isPlayingPlaylist())
          {
            Intent intent = new Intent(audioService.getPreviousAction(), null, 
                  Audio22179.this, audioService.getClass());            
            this.startService(intent);            
          }
          // Move to the previous track in the playlist.
          else if (playlist != null)
          {
            playlist.previous();
            
            BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
            if (baseAdapter != null) baseAdapter.notifyDataSetChanged();       
          }
          else
          {
            Toast.makeText(this, 
                R.string.error_no_playlist, 
                Toast.LENGTH_LONG)
                .show();
          }
          
          break;
          
        case R.id.next:
          if (isPlayingPlaylist())
          {
            Intent intent = new Intent(audioService.getNextAction(), null, 
                  Audio22179.this, audioService.getClass());            
            this.startService(intent);
          }
          // Move to the next track in the playlist.
          else if (playlist != null)
          {
            playlist.next(AdvanceReason.MANUAL);
            
            BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
            if (baseAdapter != null) baseAdapter.notifyDataSetChanged();       
          }
          else
          {
            Toast.makeText(this, 
                R.string.error_no_playlist, 
                Toast.LENGTH_LONG)
                .show();
          }
          break;
          
        case R.id.indicator_shuffle_box:
          if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
          {
            setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          }
          else
          {
            setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }          
          break;
      
        case R.id.indicator_repeat_box:
          // ----------------------------------------------------------------------------
          // Cycle the repeat modes in order: OFF -> ONE -> ALL -> OFF...
          // 
          RepeatMode activeRepeatMode = getRepeatMode();
          switch (activeRepeatMode)
          {
            case OFF:
              setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
          
            case ONE_TRACK:
              setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
              
            case ALL_TRACKS:
              setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
          }          
           
          break;
      }
    }
  }
   
    
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) 
  {
    boolean ret = false;
    
    // An id of -1 does not refer to a list item.
    int id = item.getItemId();
    if (id != -1) 
    {
      int selectedPos = id;
             
      // Calculate the correct audio item position based on the list offset.
      selectedPos += listOffset;

      switch (item.getGroupId())
      {               
        case MENU_ITEM_GROUP_RINGTONE:
          if (ringtoneEnabled) setAsSound(selectedPos, RingtoneManager.TYPE_RINGTONE);
          ret = true; 
          break;
          
        case MENU_ITEM_GROUP_NOTIFICATION:
          if (notificationEnabled) setAsSound(selectedPos, RingtoneManager.TYPE_NOTIFICATION);
          ret = true;               
          break;
          
        case MENU_ITEM_GROUP_ALARM:
          if (alarmEnabled) setAsSound(selectedPos, RingtoneManager.TYPE_ALARM);
          ret = true;                   
          break;

        case MENU_ITEM_GROUP_SHARE:
          if (shareEnabled)
          {
            Intent shareIntent = null;
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(selectedPos);
            
              if (audioItem != null)
              {
                String formatted = formatTrackText(audioItem);
                if (formatted.length() == 0)
                {              
                  formatted = ThemeUtils.getAppTitle(this, 
                              themeId);
                  formatted = getString(R.string.listening_to, formatted);
                }      
                
                // Create an intent with the track text as an extra.
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, formatted);
              }
              else
              {
                Toast.makeText(this, 
                    R.string.error_could_not_get_selected_item, 
                    Toast.LENGTH_LONG)
                    .show();
              }                            
            }
            else
            {
              Toast.makeText(this, 
                  R.string.error_no_playlist, 
                  Toast.LENGTH_LONG)
                  .show();
            }
                        
            if (shareIntent != null) startActivity(shareIntent);
          }          
          ret = true;           
          break;
          
        case MENU_ITEM_GROUP_TRACK_INFO:      
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(selectedPos);
            if (selectedItem != null)
            {
              trackInfoItem = selectedItem;
                
              // Obtain the track/stream details in the background.
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }          
          ret = true;
          break;

          
        case MENU_ITEM_GROUP_DOWNLOAD:
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(selectedPos);
            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getStreamInfo().isLiveStream())
            {
              if (audioCacheService != null)
              {
                audioCacheService.downloadAudio(selectedItem.getUri(), false, true);
              }
              else
              {
                // Call the service asynchronously.
                Intent intent = new Intent("com.torvevio.ommkeltoumm.AudioCache.action.DOWNLOAD", 
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.torvevio.ommkeltoumm.extra.FROM_URI", selectedItem.getUri());
                intent.putExtra("com.torvevio.ommkeltoumm.extra.AUTOPLAY", true);
                startService(intent);           
              }
            }
          }          
          ret = true;
          break;
          
        case MENU_ITEM_GROUP_CACHE:
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(selectedPos);
            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getStreamInfo().isLiveStream())
            {
              if (audioCacheService != null)
              {
                audioCacheService.downloadAudio(selectedItem.getUri(), false, false);
              }
              else
              {
                // Call the service asynchronously.
                Intent intent = new Intent("com.torvevio.ommkeltoumm.AudioCache.action.DOWNLOAD", 
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.torvevio.ommkeltoumm.extra.FROM_URI", selectedItem.getUri());
                intent.putExtra("com.torvevio.ommkeltoumm.extra.AUTOPLAY", false);
                startService(intent);           
              }
            }
          }          
          ret = true;
          break;
          
        case MENU_ITEM_GROUP_PLAY:          
        case MENU_ITEM_GROUP_PLAY_CACHE:
          // Play the selected audio item.
          playTrack(selectedPos);
          ret = true;
          break;
              
        case MENU_ITEM_GROUP_PAUSE:
          if (audioService != null && playlist != null)
          {
            boolean isPlayingSelectedTrack = isPlayingPlaylist() && playlist.isCurrentIndex(selectedPos);
            
            if (isPlayingSelectedTrack)
            {
              audioService.syncPlaylist();
              audioService.setResumePending(false);
      
              startService(new Intent(audioService.getPauseAction(), 
                  null, Audio22179.this, audioService.getClass()));
            }
          }                    
          ret = true;
          break;
          
        case MENU_ITEM_GROUP_STOP:
          if (audioService != null && playlist != null)
          {
            boolean isPlayingSelectedTrack = isPlayingPlaylist() && playlist.isCurrentIndex(selectedPos);
            
            if (isPlayingSelectedTrack)
            {
              audioService.syncPlaylist();
              audioService.setResumePending(false);
              
              startService(new Intent(audioService.getStopAction(), 
                  null, Audio22179.this, audioService.getClass()));        
            }
          }
          ret = true;
          break;
          
        case MENU_ITEM_GROUP_CANCEL_DOWNLOAD:          
          if (playlist != null && audioCacheService != null)
          {
            AudioItem selectedItem = playlist.getItem(selectedPos);
            if (selectedItem != null)
            {
              audioCacheService.cancelDownload(selectedItem.getUri());
            }
          }          
          ret = true;
          break;
        
        case MENU_ITEM_GROUP_RESET_CACHE:
          if (audioService != null && playlist != null)
          {
            boolean changed;
            boolean isPlayingSelectedTrack = isPlayingPlaylist() && playlist.isCurrentIndex(selectedPos);                    
              
            if (isPlayingSelectedTrack)
            {
              audioService.syncPlaylist();
              audioService.setResumePending(false);
       
              // Reset the position to the beginning.
              audioService.setPosition(0);
                
              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(selectedPos), 0);                  
              }
              changed = true;
            }
            else if (audioCacheService != null)
            {                
              audioCacheService.setProgress(playlist.getUri(selectedPos), 0);                  
              changed = true;
            }
            else
            {
              changed = false;
            }
              
            if (changed)
            {
              BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
              if (baseAdapter != null) baseAdapter.notifyDataSetChanged();
            }
          }
          ret = true;
          break;        
          
        case MENU_ITEM_GROUP_DELETE:          
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(selectedPos);
            if (selectedItem != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.deleteItem(selectedItem.getUri());
              }
              else
              {
                // Call the service asynchronously.
                Intent intent = new Intent("com.torvevio.ommkeltoumm.AudioCache.action.DELETE", 
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.torvevio.ommkeltoumm.extra.FROM_URI", selectedItem.getUri());
                startService(intent);
              }
            }
          }          
          ret = true;
          break;

        default:
          return super.onContextItemSelected(item);
      } // end switch
    }
    else
    {
      ret = super.onContextItemSelected(item);
    }
    
    return ret;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.audio_list);

    // Inflate the "music_controls" ViewStub layout.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null)
    {      
      // Perform the view inflation using the stub's layout.
      controlsStub.setLayoutResource(R.layout.music_controls);
      
      controlsStub.setInflatedId(View.NO_ID);     
        
      View controlsView = controlsStub.inflate();
      if (controlsView == null)
      {
        // Hide the (presumably unused) stub.
        controlsStub.setVisibility(View.GONE);
      }
      else
      {
        // Set the track title text color.
        TextView trackTitle = (TextView) controlsView.findViewById(R.id.track_title);
        if (trackTitle != null)
        {
          try
          {
            String audioTitleTextHtmlColor = "#bebebe";
            String colorCode;
            // Expand short "#rgb" / "#argb" forms by doubling each digit.
            if ((audioTitleTextHtmlColor.charAt(0) == '#') && 
                ((audioTitleTextHtmlColor.length() == 4) || (audioTitleTextHtmlColor.length() == 5)))
            {
              colorCode = "#";
              for (int i = 1; i < audioTitleTextHtmlColor.length(); i++)
              {
                char digit = audioTitleTextHtmlColor.charAt(i);
                colorCode = colorCode + digit;
                colorCode = colorCode + digit;
              }
            }
            else
            {
              colorCode = audioTitleTextHtmlColor;
            }
            int trackTitleColor = Color.parseColor(colorCode);
          
             trackTitle.setTextColor(trackTitleColor);
          }
          catch (IllegalArgumentException e)
          {
            // Ignore an invalid color code.
          }
        }
      }      
    }
    
    if (playBtn == null)
    {
      playBtn = (ImageButton) findViewById(R.id.play);
    }
    if (playBtn != null)
    {
      playBtn.setOnClickListener(this);
    }
    
    if (pauseBtn == null)
    {
      pauseBtn = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseBtn != null)
    {
      pauseBtn.setOnClickListener(this);
    }
    
    ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
    if (prevBtn != null)
    {
      prevBtn.setOnClickListener(this);
    }
    
    ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
    if (nextBtn != null)
    {
      nextBtn.setOnClickListener(this);
    }  

    View shuffle = findViewById(R.id.indicator_shuffle_box);
    if (shuffle != null)
    {
      shuffle.setOnClickListener(this);
    }
    
    View repeat = findViewById(R.id.indicator_repeat_box);
    if (repeat != null)
    {
      repeat.setOnClickListener(this);
    }

    if (themeId == -1)
    {
      themeId = ThemeUtils.getThemeId(this);
    }
    
    // Set up the ActionBar.    
    ActionBar bar = getSupportActionBar();    
    if (bar != null)
    {
      ThemeUtils.setupActionBar(bar, false, 
                              themeHelper.lookup(this, "classic"));
      ThemeUtils.applyActionBarTheme(this, bar, themeId);
    }
        
    ListView listView = getListView();
    
    // Register the ListView for the context menu.
    registerForContextMenu(listView);

    // Set the background image.
    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null) 
    {
      ImageUtils.setImage(backgroundImage, getResources(), 
                            R.drawable.audio22179_background_image);
    }
   
    // If the activity is being restarted (e.g. after screen orientation),
    // obtain the previous state.
    
    boolean needsTrackInfo = false;     
    if (savedInstanceState != null) 
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) needsTrackInfo = true;
      
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");   
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");   
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");         
    }
    
    needsInitialScroll = false;

    // If the playlist manager isn't running, then the activity loads or builds the playlist itself.
    if (!Audio22179_PlaylistManager.isRunning(this))
    {      
      playlistExpandable = Playlist.isExpandable(this);
      
      if (playlistExpandable)
      {
        needRefreshAction = true;   
          
        long maxAge = 60L * 60L * 1000L * 24L;
        // When track info is being restored, load the saved playlist regardless of its age.
        if (showingTrackInfo || needsTrackInfo)
        {
          maxAge = 0;
        }    
          
        startPlaylistLoad(maxAge);
      }
      else
      {
        playlist = new PlaylistBuilder(this).
                    setPath("Audio22179/playlist_281159_62321_22179").
                     setContext(this).setSource(PlaylistSource.AUTOMATIC).
                     setPlaylistMode(getPlaylistMode()).
                     setRepeatMode(getRepeatMode()).
                     setOwnerClass(this.getClass().getName()).
                     build();
          
        updateListAdapter(listView);
      }        
    }
    else
    {
      // The PlaylistManager is either expanding or loading a playlist.
      if (savedInstanceState == null) 
      {
        playlistExpandable = Playlist.isExpandable(this);
        needRefreshAction = playlistExpandable;
      }
      
      if (Audio22179_PlaylistManager.isExpanding(this)) 
      {
        startRefreshAnimation();
      }
    }
    
    // Set the volume control based on audio stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    ActivityTracker.activityCreated(this);
    StartupTasks.run(this);
    
    // Record the current display rotation.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) rotation = display.getRotation();
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    int pos = info.position;

    // Account for the list position offset.
     pos += listOffset;
    
     if ((playlist != null) && (playlist.isValidIndex(pos) ))
    {
      AudioItem audioItem = playlist.getItem(pos);
      
      if (audioItem != null)
      {
        String audioTitleText = audioItem.getTitle();
        menu.setHeaderTitle(audioTitleText);
        
        menu.add(MENU_ITEM_GROUP_TRACK_INFO, info.position, 0, 
            R.string.audio_context_menu_track_info);
      }
      else 
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);          
      }      

      if (ringtoneEnabled)
      {
        // Only offer "set as ringtone" on devices with telephony.
        if (hasTelephony())
        {
          menu.add(MENU_ITEM_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
        }
      }
      
      if (notificationEnabled)
        menu.add(MENU_ITEM_GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);  
        
      if (alarmEnabled)
        menu.add(MENU_ITEM_GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
          menu.add(MENU_ITEM_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
    }      
    
  }
  
  
  @Override
  protected Dialog onCreateDialog(int id) 
  {
    Dialog dialog = null;          
    
    switch (id) 
    {
      case DIALOG_PROGRESS:
        dialog = DialogFactory.createProgressDialog(this);
        break;
        
      case DIALOG_TRACK_VIEWER:
        LayoutInflater trackInfoInflater = LayoutInflater.from(this);
        trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
          .setOnCancelListener(new TrackInfoCancelListener(this));

        dialog = trackInfoBuilder.create();        
        break;

      case DIALOG_GETTING_TRACK_INFO:        
        ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
        dialog = trackInfoProgressDialog;
        trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
        trackInfoProgressDialog.setIndeterminate(true);     
        trackInfoProgressDialog.setOnCancelListener(
            new TrackInfoProgressCancelListener(this));    
        break;

      default:
        dialog = super.onCreateDialog(id);
      }
    
    return dialog; 
  }  
  

  /**
   * Instantiates the contents of the Options Menu for this activity.
   */
  @Override 
  public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) 
  {
    boolean ret = false;
    
    // ----------------------------------------------------------------------------
    // Inflate the menu from XML and add the items to the options menu (this
    // adds items to the action bar if it is present). Do this first so that the
    // audio related menu items appear first.    
    // 
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);        
   
    // Enable or disable the Share item depending on whether the share provider is enabled.
    if (!shareProviderEnabled)
    {
      menu.removeItem(R.id.share);
    }
    else
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        ShareActionProvider shareActionProvider = 
                (ShareActionProvider) shareItem.getActionProvider();
        shareActionProvider.setShareHistoryFileName("share_history.xml");
        shareActionProvider.setShareIntent(buildShareIntent());
      }
    }
    
    // ----------------------------------------------------------------------------
    // Add the common default options menu items.
    inflater.inflate(R.menu.default_options_menu, menu);
    
    // Show the Refresh item only when a refresh action is needed.         
    if (!needRefreshAction) 
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    else
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshItem != null)
      {
        if (refreshInProgress) startRefreshAnimation();
      }      
    }     
    
    ret = super.onCreateOptionsMenu(menu);   
    return ret;
  }


  /**
   * Cleans up any resources and releases the reference to the audio service.
   */
  @Override
  protected void onDestroy()
  {
    ActivityTracker.activityDestroyed(this);
    super.onDestroy();

    if (pendingTask != null) 
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    trackInfoItem = null;
    
    audioService = null;    
    
    if (backgroundImage != null) 
    {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }


  /**
   * Responds to list view item click events.
   */
  @Override
  protected void onListItemClick(ListView listView, View v, int position, long id)
  {
    int itemOffset = position + listOffset;

    if (itemOffset >= 0)
    {
      playTrack(itemOffset);
    }
    
    super.onListItemClick(listView, v, position, id);
  }

  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
  {
    boolean ret = false;

    // Handle item selection.
    switch (item.getItemId())
    {     
       case R.id.stop:
       {
         ret = true;
         if (audioService != null)
         {
           startService(new Intent(audioService.getStopAction(), 
                       null, Audio22179.this, audioService.getClass()));
         }         
         break;
         
       }        
       case R.id.refresh:
       {
         // Save the list position and playback state before expanding the playlist.
         savePlaybackState();
         
         expandPlaylist();
         
         ret = true;
         break;
       }
       
       case R.id.share:
       {
         startActivity(buildShareIntent());
         ret = true;
       }
       break;
       
       case R.id.shuffle_mode_on:
       {     
         setPlaylistMode(PlaylistMode.SHUFFLE, null);
         break;
       }

       case R.id.shuffle_mode_off:
       {     
         setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
         break;
       }
       
       case R.id.repeat_mode_off:
       {
         // Repeat off.
         if (playlist != null)
         {         
           setRepeatMode(RepeatMode.OFF, null);
           ret = true;
         }
         break;
       }
       
       case R.id.repeat_mode_single:
       {
         // Repeat the current track.
         if (playlist != null)
         {
           setRepeatMode(RepeatMode.ONE_TRACK, null);
           ret = true;
         }

         break;
       }
       
       case R.id.repeat_mode_all:
       {
         // Repeat the current playlist.
         if (playlist != null)
         {         
           setRepeatMode(RepeatMode.ALL_TRACKS, null);
           ret = true;
         }

         break;
       }
       
       
       case R.id.goto_current_track:
       {      
         AudioService service = audioService;
         if ((service != null) && service.hasActiveTrack() && isPlayingPlaylist())
         {
           getListView().setSelection(playlist.getCurrentIndex() - listOffset);
         }
         else
         {
           Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                .show();
         }

         ret = true;
         break;
       }
        
       default:
       {
         break;
       }
    }

    if (!ret)
    {
      ret = ThemeUtils.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
  
    return ret;
  }

  
  @Override
  protected void onPause()
  {
    ActivityTracker.activityPaused(this);
    super.onPause();
    
    // Save any audio playback state here.
    savePlaybackState();
      
    configChanging = false;
  }


  /**
   * Prepares dialogs prior to being presented.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) 
  {
    super.onPrepareDialog(id, dialog);
    
    AudioItem audioItem = null;
    if (id == DIALOG_TRACK_VIEWER) 
    {
      if (showingTrackInfo && (trackInfoView != null))
      {
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null)
        {
          // NOTE: The audio title may be null/empty since not all MP3 tracks are required to include ID3 tags.
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) 
          {
            titleTextView.setText(trackInfoTitle);
          }
          else 
          {
            titleTextView.setText(getString(R.string.track_has_no_title));
          }                      
        }
        
        // ARTIST tag.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistTextView != null)
          {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistTextView != null) artistTextView.setVisibility(View.GONE);
        }
        
        // ALBUM tag.
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumTextView != null)
          {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumTextView != null) albumTextView.setVisibility(View.GONE);
        }
        
        // YEAR tag.
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearTextView != null)
          {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearTextView != null) yearTextView.setVisibility(View.GONE);
        }
        
        // ----------------------------------------------------------------------------
        // SHOUTcast title.
        // 
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastTextView != null)
          {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
        }

        // ----------------------------------------------------------------------------
        // Description.
        // 
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          
          if (descriptionTextView != null)
          {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            
            // Ensure that the scrollview is scrolled to the correct Y-offset.
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {                           
              scrollView.post(new ScrollPositionRestorer(this, scrollView));
            }
          }
        }
        else
        {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
        }        
      }
    }
    
    else if (id == DIALOG_GETTING_TRACK_INFO)
    {
      audioItem = trackInfoItem;
    
      if (audioItem != null)
      {
        boolean isLiveStream = audioItem.getStreamInfo().isLiveStream();
            
        if (isLiveStream)
        {
          // ----------------------------------------------------------------------------
          // Live Stream
          // 
          StreamInfoCallback onResult = new StreamInfoCallback(this, audioItem);
          StreamInfoTask liveStreamTask = new StreamInfoTask(onResult);
          pendingTask = liveStreamTask;
          liveStreamTask.execute(audioItem.getUri());
        }
        else
        {
          final TrackInfoCallback onResult = new TrackInfoCallback(this, audioItem);
          
          if (audioItem.isAsset())
          {            
            // The track is read from the asset directory.
            AssetInfoTask task = new AssetInfoTask(onResult);      
           pendingTask = task; 
                   
            try
            {      
              AssetFileDescriptor afd = null;
              
              // The asset path is relative to the playlist folder, if there is one. After a restart
              // the playlist may still be loading; its folder is then this screen's asset folder.
              String audioUri = audioItem.getUri();
              String playlistFolder = (playlist != null) ? playlist.getFolder()
                  : "Audio22179/playlist_281159_62321_22179";
              String assetPath = audioUri;
              if ((playlistFolder != null) && !"".equals(playlistFolder))
              {
                assetPath = playlistFolder + "/" + audioUri;    
              }
            
              afd = getAssets().openFd(assetPath);   
              
              task.execute(afd);
            }
            catch (IOException e)
            {
              e.printStackTrace(); 
              
              pendingTask = null;
              trackInfoItem = null;
              
              // Report the failure on the UI thread.
              if (handler != null)
              {
                handler.post(new TrackInfoErrorNotifier(this, audioItem));
              }
              
            }
          }
          else
          {
            FileInfoTask task = new FileInfoTask(onResult);            
            pendingTask = task;
            task.execute(audioItem.getUri());
          }
        }
      }
      else 
      {
        if (handler != null)
        {
          handler.post(new NoTrackInfoNotifier(this));
        }
      }
    }
  }
      

  /**
   * Updates menu item states.
   */
  @Override
  public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        // Determine (from settings) which toggle state to set.
        PlaylistMode mode = getPlaylistMode();
        
        MenuItem checkable = subMenu.findItem(mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
       
        if (checkable != null) checkable.setChecked(true);
      }
    } 

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        // Determine (from settings) which toggle state to set.
        RepeatMode repeatMode = getRepeatMode();
        
        int checkableId = 0;
        switch (repeatMode)
        {
          case OFF:
            checkableId = R.id.repeat_mode_off;
            break;
            
          case ONE_TRACK:
            checkableId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            checkableId = R.id.repeat_mode_all;
            break;
            
          default: checkableId = R.id.repeat_mode_off;
        }
        
        MenuItem checkable = subMenu.findItem(checkableId);      
        if (checkable != null) checkable.setChecked(true);
      }
    }   
    
    return super.onPrepareOptionsMenu(menu);
  }
  
    
  @Override
  protected void onRestart() 
  {
     super.onRestart();
     
     if (playlistExpandable)
     {
       // Always attempt to obtain the playlist manager status locally, rather than 
       // relying on a broadcast from the manager.
       PlaylistManagerStatus status;
       ActivityTracker.restarted();
       status = Audio22179_PlaylistManager.getStatus(this);
       
       if (status == PlaylistManagerStatus.EXPANDED)
       {        
         expandPlaylist();
       }
       else if (status == PlaylistManagerStatus.SAVED)
       {
         // Reload the saved playlist if it is older than a day.
         startPlaylistLoad(1000L * 60L * 60L * 24L); 
       }       
     }
  }  

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);

    listState = savedInstanceState.getParcelable("listState");
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    
    if (listState != null)
    {
     
      getListView().onRestoreInstanceState(listState);
      
      listState = null;
    }
    
    ActivityTracker.activityResumed(this);
  }
 
  @Override
  public Object onRetainNonConfigurationInstance()
  {
    configChanging = true;
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle saveState)
  {
    super.onSaveInstanceState(saveState);

    listState = getListView().onSaveInstanceState();
    saveState.putParcelable("listState", listState);

    // If the track viewer was active, then save the audio item, the dialog state, and the scroll Y co-ordinate.
    // If the audio item was being retrieved, then save the audio item.
    if (trackInfoItem != null) saveState.putParcelable("GettingTrackInfo", trackInfoItem);
    saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);      
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }      
    }
    
    // Preserve the track viewer string variables.
    saveState.putString("TrackInfoTitle", trackInfoTitle);
    saveState.putString("TrackInfoAlbum", trackInfoAlbum);
    saveState.putString("TrackInfoArtist", trackInfoArtist);
    saveState.putString("TrackInfoYear", trackInfoYear);
    saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    saveState.putString("TrackInfoDescription", trackInfoDescription);
      
    // Indicate whether a progress indication needs to be rendered when the actionbar is recreated.
    saveState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    
    saveState.putBoolean("NeedRefreshAction", needRefreshAction);
  
    // Indicate whether the playlist is expandable.
    saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Preserve the status text shown as the track title.
    saveState.putString("StatusText", statusText);
  }
  

  @Override
  protected void onStart() 
  {
    super.onStart();    
        
    ActivityTracker.activityStarted(this);
    
    ActionBar bar = getSupportActionBar();    
    ThemeUtils.updateActionBar(bar, themeId);
      
    // Bind to the service unless a binding exists or has been requested.
    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      
      Intent intent = new Intent(
          "com.torvevio.ommkeltoumm.audio.action.START", null, Audio22179.this, AudioService.class);
      intent.putExtra("com.torvevio.ommkeltoumm.extra.PLAYER_TYPE", 0);
      
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    // Register the broadcast receiver for AudioService messages.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.torvevio.ommkeltoumm.broadcast.STATE_CHANGED");
      filter.addAction("com.torvevio.ommkeltoumm.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.torvevio.ommkeltoumm.broadcast.POSITION_CHANGED");
      filter.addAction("com.torvevio.ommkeltoumm.broadcast.TRACK_CHANGED");
      filter.addAction("com.torvevio.ommkeltoumm.broadcast.ERROR");
      // Required in order to receive intents.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioServiceReceiver = new AudioServiceReceiver(this);
      if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
    }
    
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.torvevio.ommkeltoumm.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.torvevio.ommkeltoumm.SetRingtoneService.ERROR");
      
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      setRingtoneReceiver = new SetRingtoneReceiver(this);
      if (setRingtoneReceiver != null)
      {
        registerReceiver(setRingtoneReceiver, filter);
      }
      
    }
    
    // Initialize the PlaylistManager broadcast receiver.
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.torvevio.ommkeltoumm.Audio22179.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.torvevio.ommkeltoumm.Audio22179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.torvevio.ommkeltoumm.Audio22179.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.torvevio.ommkeltoumm.Audio22179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.torvevio.ommkeltoumm.Audio22179.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistManagerReceiver = new PlaylistManagerReceiver(this);      
      if (playlistManagerReceiver != null) 
        registerReceiver(playlistManagerReceiver, filter);
    }
    
    updateSeekBar();
  }
  
  
  @Override
  protected void onStop() 
  {
    super.onStop();
    
    // Save the playlist unless the playlist manager is already busy with it.    
    if (playlistExpandable && !Audio22179_PlaylistManager.isBusy(this))
        savePlaylist();

    if (loadTask != null) 
    {
      loadTask.cancel(true);
      loadTask = null;
    }
    
    if (serviceBound)
    {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    unbindService(cacheConnection);
    audioCacheService = null;
    
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (setRingtoneReceiver != null)
    {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    
    if (playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    
    trackTitle = null;
    
    audioProgress = null;
    
    stopRefreshAnimation();    
  
    ActivityTracker.activityStopped(this);

  }

  
  private Intent buildShareIntent()
  {
    // Initialise the text to be shared.
    String txt = "";
    if ((audioService != null) && audioService.hasActiveTrack())
    {
      // Use the service's now-playing text if there is one.
      String title = audioService.getNowPlayingText();
    
      if ((title != null) && (title.length() > 0) &&
          !title.equals(getString(R.string.no_track)))
      {
        txt = getString(R.string.listening_to, title);
      }
      
      // ----------------------------------------------------------------------------
      // For a SHOUTcast stream, append the stream URI. 
      // 
      AudioItem audioItem = audioService.getCurrentItem();            
      if ((audioItem != null) && audioItem.isShoutcast())
      {
        // Add a space if the formatted string is not empty.
        if (txt.length() > 0)
        {          
          txt += " ";
        }        
        txt += audioItem.getUri(); 
      }        
    }
    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
    {
      // Share the playlist's current item.
      AudioItem toShare = playlist.getCurrentItem();        
      txt = formatTrackText(toShare);
    }      
    
    if (txt.length() == 0) 
    { 
      // Nothing to describe, so fall back to the app title.
      txt = ThemeUtils.getAppTitle(this, themeId);
      
      txt = getString(R.string.listening_to, txt);
    }        

    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
    
    return shareIntent;
  }
  
  
  final void savePlaylist()
  {
      // Create the Intent that will be used to start the playlist save.
      Intent intent = new Intent("com.torvevio.ommkeltoumm.Audio22179.PlaylistManager.action.SAVE", null,
          this, Audio22179_PlaylistManager.class);        
      intent.putExtra("com.torvevio.ommkeltoumm.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      
      Audio22179_PlaylistManager.setPlaylist(playlist);
      
      this.startService(intent);
  }


  /** 
   * Updates the seek bar, the time displays and the play/pause buttons from the
   * audio service state.
   */
  final void updateSeekBar()
  {
    audioProgress = (SeekBar) findViewById(R.id.seekbar);
    
    if (audioProgress != null)
    {
      boolean isServicePlayList = audioService != null && isPlayingPlaylist();

      if (isServicePlayList)
      {      
        audioProgress.setEnabled(true);        
       
        if (audioService.hasActiveTrack()) 
        {
          audioProgress.setMax(audioService.getDuration() );

          if (trackTitle == null) setTrackTitle(audioService.getNowPlayingText());
          int position = audioService.getPosition();
          if (position != -1) 
          {            
            audioProgress.setProgress(position);
            setTimeCurrent(TimeFormatter.format(position));
          }
          else 
          {
            audioProgress.setProgress(0);
            setTimeCurrent("0:00");
          }
          
          int duration = audioService.getDuration();
          if (duration != -1) setTimeTotal(TimeFormatter.format(duration));
          else setTimeTotal("0:00");

          boolean  isPlaying = audioService.isPlaying();
          if (isPlaying) 
          {
            audioProgress.postDelayed(positionRunnable, 1000);            
          }
        }
        else  // Reset the seek bar if there is no active track.
        {
          audioProgress.setProgress(0);
        }
            
        audioProgress.setOnSeekBarChangeListener( new SeekBarListener(this));

        
        // Set the initial visibility of the play/pause buttons.      
        boolean isPlaying =
          audioService.isPlaying();

        updatePlayPauseButtons(isPlaying);        
      }
      else
      {
        // Disable the seek bar.
        audioProgress.setEnabled(false);
      }          
    }
  }
  
  final void expandPlaylist()
  {    
    Intent intent = new Intent("com.torvevio.ommkeltoumm.Audio22179.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), 
        Audio22179_PlaylistManager.class);
      
    Playlist newPlaylist = new PlaylistBuilder(this).
              setPath("Audio22179/playlist_281159_62321_22179").
              setSource(PlaylistSource.AUTOMATIC).
              setPlaylistMode(getPlaylistMode()).
              setRepeatMode(getRepeatMode()).
              setOwnerClass(this.getClass().getName()).
              build();

    if (newPlaylist != null)
    {
      // Hand the playlist to the manager, which expands it in the background.
      Audio22179_PlaylistManager.setPlaylist(newPlaylist);
      
      intent.putExtra("com.torvevio.ommkeltoumm.PlaylistManager.extra.FILES_RES_ID", 
                                                  R.array.Audio22179_track_files);
      intent.putExtra("com.torvevio.ommkeltoumm.PlaylistManager.extra.TITLES_RES_ID", 
                                                  R.array.Audio22179_track_titles);
      intent.putExtra("com.torvevio.ommkeltoumm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                                                  R.array.Audio22179_track_descriptions);
      intent.putExtra("com.torvevio.ommkeltoumm.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                                                  R.array.Audio22179_track_types);
      
      intent.putExtra("com.torvevio.ommkeltoumm.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.torvevio.ommkeltoumm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
     
      startService(intent);
      
      startRefreshAnimation();
    }
    else
    {
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
          .show();
      
      updateListAdapter(getListView());
    } 
  }
  
  /** @return the current {@link RepeatMode} mode. */  
  final RepeatMode getRepeatMode()
  {
    RepeatMode ret = null;
    
    // Retrieve playback settings.
    SharedPreferences prefs = getSharedPreferences(Audio22179.PREFS_FILENAME, MODE_PRIVATE);
    if (prefs != null)
    {
      ret = RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name()));
    }
    
    if (ret == null)
    {
      if (playlist != null) 
      {
        ret = playlist.getRepeatMode();
      }
      else if (audioService != null)
      {
        ret = audioService.getRepeatMode();
      }
      else
      {
        ret = RepeatMode.OFF;
      }
    }
    
    return ret;
  }
  
  /** @return the current {@link PlaylistMode} mode. */
  final PlaylistMode getPlaylistMode()
  {
    PlaylistMode ret = null;

    // Retrieve playback settings.
    SharedPreferences prefs = getSharedPreferences(Audio22179.PREFS_FILENAME, MODE_PRIVATE);
    if (prefs != null)
    {
      ret = PlaylistMode.valueOf(prefs.getString(
          KEY_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
    }
       
    if (ret == null)
    {
      if (playlist != null) 
      {
        ret = playlist.getPlaylistMode();
      }
      else if (audioService != null)
      {
        ret = audioService.getPlaylistMode();
      }
      else
      {
        ret = PlaylistMode.SEQUENTIAL;
      }      
    }
    
    return ret;
  }
   
  
  /**
   * Starts the options menu refresh animation.
   */
  private void startRefreshAnimation()
  {
    if (refreshItem != null) 
    {
      refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
         
      refreshInProgress = false;
    }
    else
    {
      // Indicate that the actionbar progress should be shown once the menu is created.
      refreshInProgress = true;
    }
  }
  
  /**
   * Saves the list position and the playlist state to the activity preferences.
   */
  private void savePlaybackState()
  {
    int currFirstItem = getListView().getFirstVisiblePosition();
    View v = getListView().getChildAt(0);
    int top = (v == null) ? 0 : v.getTop();
    
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putInt(KEY_LAST_KNOWN_LIST_INDEX, currFirstItem);
        editor.putInt(KEY_LAST_KNOWN_LIST_TOP, top);

        if (playlist != null) 
        {
          editor.putString(KEY_PLAYER_STATE, playlist.getPlayerState().name());
          editor.putInt(KEY_LAST_KNOWN_TRACK, playlist.getCurrentIndex());
        }
        
        editor.commit();
      }
    }
  }
    
  final boolean isPlayingPlaylist()
  {
    boolean ret = false;
    
    if ((audioService != null) && (playlist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      
      ret = playlist.isSameAs(servicePlaylist);
    }
    
    return ret;
  }
  
  
  final void stopRefreshAnimation()
  {    
    if (refreshItem != null) refreshItem.setActionView(null);
    
    refreshInProgress = false; 
  }
  
  
  void startPositionUpdater()
  {
    if (positionUpdater != null)
    {
      RepeatingTask updater = positionUpdater;
      if (!updater.running)
      {
        updater.handler.postDelayed(updater.runnable, updater.interval);
        updater.running = true;
      }
    }    
  }
  
  
  /** @return <code>false</code> only when the device reports no phone radio. */
  private boolean hasTelephony()
  {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  
 
  /** Runnable posted to the seek bar while a track is playing. */
  Runnable positionRunnable = new ProgressUpdater(this);
  
  
  void stopPositionUpdater()
  {
    if ((positionUpdater != null) && (timeCurrent != null))
    {
      RepeatingTask updater = positionUpdater;
      updater.handler.removeCallbacks(updater.runnable);
      updater.running = false;
      timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onUserLeaveHint()
  {    
  }
  
}
