package net.mivorio.dev445584.app453630;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.mivorio.dev445584.app453630.Playlist.ShuffleMode;
import net.mivorio.dev445584.app453630.Playlist.RepeatMode;

/**
 * Audio player screen: shows the track list and playback controls, and forwards commands to
 * AudioService. Broadcasts from the service, the playlist manager and the ringtone service keep
 * the screen in step.
 */
public class Audio59306 extends MivorioActivity
  implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
  private static boolean defaultEnabled = true;

  final private static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
  final private static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
  final private static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
  final private static int MANAGE_WRITE_SETTINGS_ACTION_ID = 50;
  final private static int SHOW_TRACK_DIALOG = 2;
  final private static int GET_TRACK_INFO_DIALOG = 3;

  final private static int CONTEXT_SET_RINGTONE = 1;
  final private static int CONTEXT_SET_NOTIFICATION = 2;
  final private static int CONTEXT_SET_ALARM = 3;
  final private static int CONTEXT_TRACK_SHARE = 4;
  final private static int CONTEXT_TRACK_INFO = 6;
  final private static int CONTEXT_DOWNLOAD_TRACK = 11;
  final private static int CONTEXT_PRECACHE_TRACK = 12;
  final private static int CONTEXT_CANCEL_LOAD_TRACK = 13;
  final private static int CONTEXT_MENU_TRACK_START = 14;
  final private static int CONTEXT_MENU_TRACK_SKIP = 15;
  final private static int CONTEXT_MENU_TRACK_PAUSE = 16;
  final private static int CONTEXT_MENU_TRACK_STOP = 17;
  final private static int CONTEXT_MENU_TRACK_RESTART = 18;
  final private static int CONTEXT_DELETE_CACHED_TRACK = 19;

  /**
   * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. Used as the maximum age of the saved playlist
   * file when loading it.
   */
  final private static long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

  final private static String CACHE_FILENAME = "Audio59306_cache.dat";
  final private static String PLAYLIST_FILENAME = "Audio59306_playlist.json";
  final private static String PREF_FILE_NAME = "net.mivorio.dev445584.app453630.AudioActivity";
  final private static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  final private static String PREF_REPEAT_MODE = "REPEAT_MODE";
  final private static String KEY_TRACK_INDEX = "net.mivorio.dev445584.app453630.extra.TRACK_INDEX";
  final private static String KEY_PLAYER_TYPE = "net.mivorio.dev445584.app453630.extra.PLAYER_TYPE";
  final private static String SAVED_LIST_INDEX = "listIndex";
  final private static String SAVED_PLAYER_STATE = "playerState";
  final private static String SAVED_PLAYER_TRACK = "currentTrack";
  final private static String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";
  final private static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  final private static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  final private static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  final private static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  final private static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  final private static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  final private static String LAST_BAD7_HTML_KEY = "LastBad7Html";
  final private static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  final private static String STATUS_TEXT_KEY = "StatusText";

  private int lastRotation = -1;
  protected RecyclerView trackList;
  protected LinearLayoutManager trackLayoutManager;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  private Playlist playlist;
  private CacheStore playlistLoader;
  private boolean playlistExpandable;
  private boolean pendingRefresh;
  private TextView trackTitleView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackInfoItem;
  TrackInfoLoader trackInfoTask;
  volatile String lastMetadataHtml;
  boolean showingTrackInfo;
  private String statusText;
  
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheSyncTask cacheSyncTask;
  private boolean retainingInstance;

  private TextView timeCurrentView;
  private TextView timeTotalView;
  
  int themeColor = -1;
  private int toolbarColor;
  
  private ImageButton playButton;
  private ImageButton pauseButton;
  private int pendingPermissionType = -1;
  private int pendingPermissionId = -1;
    
  private static final int MINIMAL_PLAYER = 0;
  private static final int EMBEDDED_PLAYER = 0;
  private PlayerType playerType = PlayerType.STREAM;
  
  private boolean refreshActionNeeded;
  private MenuItem refreshMenuItem;
  private boolean progressPending;
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioService audioService;

  private SeekBar seekBar;

  private View trackInfoView;

  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;

  private boolean blinkVisible = false;
  
  private final Handler handler = new Handler();

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio59306_activity_title);
 
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View v = viewStub.inflate();
      if (v == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton ib = (ImageButton)findViewById(R.id.prev);
    if (ib != null) {
      ib.setOnClickListener(this);
    }
    ib = (ImageButton)findViewById(R.id.next);
    if (ib != null) {
      ib.setOnClickListener(this);
    }
    ib = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (ib != null) {
      ib.setOnClickListener(this);
    }
    ib = (ImageButton)findViewById(R.id.indicator_repeat);
    if (ib != null) {
      ib.setOnClickListener(this);
    }
                                        
    trackList = (RecyclerView) findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    trackLayoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(trackLayoutManager);

    if (themeColor == -1) {
      themeColor = AppColors.getDefaultColor(this);
    }

    boolean restoredState = false;
    
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO_KEY);
      lastMetadataHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (pendingTrackInfoItem != null) {
        restoredState = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    pendingRefresh = false;
    // While the playlist manager is still loading or expanding, no list is built here. The
    // activity waits for its broadcasts in PlaylistManagerReceiver instead.
    boolean playlistRebuilt = !Audio59306_PlaylistManager.isLoadingOrExpanding(this);
    if (playlistRebuilt) { 
      // An expandable playlist is loaded from the saved file through the manager service.
      // Otherwise it is built from the resource arrays right away, on the UI thread.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio59306_track_types, R.array.Audio59306_track_files);
      if (playlistExpandable) {
        refreshActionNeeded = true;
        // Don't check for an expired playlist while restoring the track info
        long maxAgeInMilliSecs = showingTrackInfo || restoredState ? 0L : PLAYLIST_MAX_AGE_MILLISECS;
        loadPlaylist(maxAgeInMilliSecs);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio59306/playlist_453630_445584_59306";
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, 
                          R.array.Audio59306_track_files,
                          R.array.Audio59306_track_titles,
                          R.array.Audio59306_track_descriptions,
                          R.array.Audio59306_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshTrackList();
      }
    }
    else {
      // After a configuration change, playlistExpandable and refreshActionNeeded come from the
      // saved bundle. They are only recomputed on a fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, 
                                                     R.array.Audio59306_track_types,
                                                     R.array.Audio59306_track_files);
        refreshActionNeeded = playlistExpandable;
      }
      
      // Restore progress indicator, if necessary
      if (Audio59306_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    
    applyThemeColors(-1);
  }

  private void applyThemeColors(int themeSwatchColor) {
    if (themeSwatchColor == -1) {
      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    }
    else {
      primaryColor = themeSwatchColor;
    }

    secondaryColor = primaryColor;
    
    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
    }
    
    ImageView iv = (ImageView)findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView)findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView)findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    }
    
    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    }

    iv = (ImageView)findViewById(R.id.prev);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView)findViewById(R.id.next);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView)findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView)findViewById(R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    tv = (TextView)findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    }

  }
  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * The refresh menu item may not exist yet, because onCreateOptionsMenu can run after onCreate.
   * progressPending defers the start until the item is created.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      progressPending = false;
    }
    else {
      // We will start the progress indicator later
      progressPending = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressPending = false;
  }

  @Override protected void onToolbarSwatchReady(int toolbarSwatchColor, int textColor) {
    if (toolbarSwatchColor != -1) {
      toolbarColor = toolbarSwatchColor;
  
      // Set the background for the playback controls
      LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
      if (ll != null) {
        ll.setBackgroundColor(toolbarColor);
      }
    }
    
    applyThemeColors(textColor);
  }
  
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The local list is shuffled first, so the service's list can be compared against the new
        // order below.
        playlist.shuffle();
      }
    }
    Playlist pl = audioService != null ? audioService.getPlaylist() : null;
    if (pl != null) {
      pl.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // Make sure that the playlist has not been reshuffled
        boolean needShuffle = playlist != null ? !pl.hasSameOrder(playlist) : true;
        if (needShuffle) {
          pl.shuffle();
        }
      }
    }
    
    updateShuffleIndicator(mode);
    
    // Store value for future use in this activity
    SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_PLAYLIST_MODE, mode.name());
        // commit writes synchronously, so getShuffleMode sees the new value right away.
        editor.commit();
      }
    }
    
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (ib != null) {
      switch (mode) {
        case SEQUENTIAL:
          ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }    
  }
  
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    
    updateRepeatIndicator(mode);
    
    // Store value for future use in this activity
    SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
    if (iv != null) {
      switch (mode) {
        case OFF:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private boolean isNewMetadata(String html) {
    return html != null && !html.equals(lastMetadataHtml);
  }
  
  private void setTrackTitle(String msg) {
    statusText = msg;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(msg);
    }
  }

  private void setTotalTimeText(String text) {
    if (timeTotalView == null) {
      timeTotalView = (TextView)findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(text);
    }    
  }

  private void setCurrentTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }    
  }

  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }    
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  @Override public void onBackPressed() {
    super.onBackPressed();
  }
  
  @Override public void onTrackClick(int index) {
    // Negative indexes are ignored.
    if (index >= 0) {
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }
  
  @Override public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
       
      // Ringtone is offered only on devices with a phone radio. setRingtone checks this again
      // before setting.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(CONTEXT_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(CONTEXT_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(CONTEXT_TRACK_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio59306_activity_title);
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  /**
   * The request code doubles as the sound type (1 ringtone, 2 notification, 3 alarm).
   * onRequestPermissionsResult maps it back, so these three values must stay distinct.
   */
  private void ensureStoragePermissionThenSet(int ringtoneType, int pos) {
    // The pending type and position outlive this call. They are read back after the system
    // permission dialog or the rationale dialog returns.
    pendingPermissionType = ringtoneType;
    pendingPermissionId = pos;
    
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
     
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String msg = getString(R.string.file_save_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // We are handling the user's permission choice here
                ActivityCompat.requestPermissions(Audio59306.this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  pendingPermissionType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionType = -1;
                pendingPermissionId = -1;
                break;
              default:
                pendingPermissionType = -1;
                pendingPermissionId = -1;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionId = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this, 
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          ringtoneType);
      }
    }
    else {
      // Permission already granted: the sound is set right away and the pending state is cleared.
      switch (ringtoneType) {
        case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
          setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
          break;
        case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
            setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
            break;
          case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
            setRingtone(pos, RingtoneManager.TYPE_ALARM);
            break;
        }
         
      pendingPermissionType = -1;
      pendingPermissionId = -1;
    }
  }
  
  @Override public void onRequestPermissionsResult(int requestCode,
                                                   String permissions[],
                                                   int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
        {
          // An empty grantResults means the request was cancelled; it is treated as a denial.
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Set the ringtone
            setRingtone(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
          }
        }
        break;
        
      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
        {
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              // Set the notification
              setRingtone(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
          }
        }
        break;
        
      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
        {
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              // Set the alarm
              setRingtone(pendingPermissionId, RingtoneManager.TYPE_ALARM);
          }
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    
    // The pending state is cleared after every result, including request codes handled by super.
    pendingPermissionType = -1;
    pendingPermissionId = -1;
 }
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // 50 is kept apart from the permission request codes 1–3. Granting write-settings chains
      // into the storage check with the same pending type and position.
      case MANAGE_WRITE_SETTINGS_ACTION_ID:
        if (canWriteSettings()) {
          if (pendingPermissionType != -1 && pendingPermissionId != -1) {
            ensureStoragePermissionThenSet(pendingPermissionType, pendingPermissionId);
          }
        }
        else {
          pendingPermissionType = -1;
          pendingPermissionId = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  @Override public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Playback starts at the local list's current index, or 0 when there is no list.
          serviceIntent.putExtra(KEY_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
          // MINIMAL_PLAYER and EMBEDDED_PLAYER are both 0, so this extra is 0 either way.
          serviceIntent.putExtra(KEY_PLAYER_TYPE, MINIMAL_PLAYER);
          startService(serviceIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      else if (id == R.id.prev) {
        // When the service plays another list, prev and next only move this list's cursor and
        // redraw; nothing starts playing.
        if (isPlaylistPlaying()) {
          Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter a = trackList.getAdapter();
          if (a != null) {
            a.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceType.MANUAL);
          RecyclerView.Adapter a = trackList.getAdapter();
          if (a != null) {
            a.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        ShuffleMode mode = getShuffleMode();
        // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        RepeatMode mode = getRepeatMode();
        // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
        switch (mode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }
  
  /**
   * Accepts only the three RingtoneManager types and throws on any other value. All callers pass
   * one of them.
   */
  private String getTypeName(int ringtoneType) {
    String result = null;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        result = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        result = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        result = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return result;
  }
  
  @Override public boolean onContextItemSelected(MenuItem item) {
    boolean result = false;
    // The menu item id is the track position and the group id is the action (see
    // onCreateTrackContextMenu). A position of -1 goes to super.
    int pos = item.getItemId();
    
    if (pos != -1) {
      switch (item.getGroupId()) {
        case CONTEXT_SET_RINGTONE:
          {
            if (ringtoneAllowed) {
              if (canWriteSettings()) {
                ensureStoragePermissionThenSet(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, pos);
              }
              else {
                requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, pos);
              }
            }
          }
          result = true;
          break;
          
        case CONTEXT_SET_NOTIFICATION:
          {
            if (notificationAllowed) {
              if (canWriteSettings()) {
                ensureStoragePermissionThenSet(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, pos);
              }
              else {
                requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, pos);
              }
            }
          }
          result = true;
          break;
          
        case CONTEXT_SET_ALARM:
          {
            if (alarmAllowed) {
              if (canWriteSettings()) {
                ensureStoragePermissionThenSet(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, pos);
              }
              else {
                requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, pos);
              }
            }
          }
          result = true;
          break;
          
          case CONTEXT_TRACK_SHARE:
            if (shareAllowed) {
              Intent shareIntent = null;
              if (playlist != null) {
                AudioItem ai = playlist.getItem(pos);
                if (ai != null) {
                  String msg = buildNowPlayingText(ai);
  
                  // Use default message if it's empty
                  if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppColors.getName(this, themeColor));
                  }
                  
                  // Create the intent.
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                }
                else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              }
              else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (shareIntent != null) {
                startActivity(shareIntent);
              }
            }
            result = true;
            break;
              
          case CONTEXT_TRACK_INFO:
            if (playlist != null) {
              AudioItem ai = playlist.getItem(pos);
              if (ai != null) {
                ai.type.isLiveStream();
                // onPrepareDialog() will fetch the track info
                pendingTrackInfoItem = ai;
                showDialog(GET_TRACK_INFO_DIALOG);
              }
            }
            result = true;
            break;

          case CONTEXT_DOWNLOAD_TRACK:
            if (playlist != null) {
              AudioItem ai = playlist.getItem(pos);
              if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.download(ai.url, false, true);
                }
                else {
                  // Without a bound cache service, the same download is requested by intent.
                  // AUTOPLAY mirrors the third download() argument: true here, false for
                  // precaching.
                  Intent downloadIntent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD", null,
                                                     getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", ai.url);
                  downloadIntent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", true);
                  startService(downloadIntent);
                }
                
                getEventName();
                getActivityTitleForAnalytics();
              }
            }
            result = true;
            break;

            case CONTEXT_PRECACHE_TRACK:
              if (playlist != null) {
                AudioItem ai = playlist.getItem(pos);
                if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                  if (audioCacheService != null) {
                    audioCacheService.download(ai.url, false, false);
                  }
                  else {
                    Intent downloadIntent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD", null, 
                                                       getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", ai.url);
                    downloadIntent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                  }
                }
              }
              result = true;
              break;
            
            case CONTEXT_CANCEL_LOAD_TRACK:
              if (playlist != null && audioCacheService != null) {
                AudioItem ai = playlist.getItem(pos);
                if (ai != null) {
                  audioCacheService.cancelDownload(ai.url);
                }
              }
              result = true;
              break;
              
            case CONTEXT_MENU_TRACK_START:
              playTrack(pos);
              getEventName();
              getActivityTitleForAnalytics();
              result = true;
              break;
              
            case CONTEXT_MENU_TRACK_SKIP:
              playTrack(pos);
              getEventName();
              getActivityTitleForAnalytics();
              result = true;
              break;
    
            case CONTEXT_MENU_TRACK_PAUSE:
              if (audioService != null && playlist != null && (isPlaylistPlaying() && playlist.isCurrentIndex(pos))) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
              }
              result = true;
              break;
    
            case CONTEXT_MENU_TRACK_STOP:
              if (audioService != null && playlist != null && (isPlaylistPlaying() && playlist.isCurrentIndex(pos))) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
              }
              result = true;
              break;
        
            case CONTEXT_MENU_TRACK_RESTART:
              if (audioService != null && playlist != null) {
                boolean stopPerformed = false;
                // The playing track is rewound in place; any other track only has its cache limit
                // reset. The list redraws only when one of these happened.
                boolean current = isPlaylistPlaying() && playlist.isCurrentIndex(pos);
                if (current) {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                    audioCacheService.setLimit(playlist.getUri(pos), 0);
                  }
                  stopPerformed = true;
                }
                else {
                  if (audioCacheService != null) {
                    audioCacheService.setLimit(playlist.getUri(pos), 0);
                    stopPerformed = true;
                  }
                }
                if (stopPerformed) {
                  RecyclerView.Adapter a = trackList.getAdapter();
                  if (a != null) {
                    a.notifyDataSetChanged();
                  }
                }
              }
              result = true;
              break;
          
            case CONTEXT_DELETE_CACHED_TRACK:
              if (playlist != null) {
                AudioItem ai = playlist.getItem(pos);
                if (ai != null) {
                  if (audioCacheService != null) {
                    audioCacheService.deleteItem(ai.url);
                  }
                  else {
                    // Unbound fallback for deletion, the same as for downloads.
                    Intent deleteIntent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DELETE", null,
                                                     getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", ai.url);
                    startService(deleteIntent);
                  }
                }
              }
              result = true;
              break;
            
            default:
              result = super.onContextItemSelected(item);
      }
    }
    else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  private void loadPlaylist(long maxAgeInMilliSecs) {
    Intent loaderIntent = new Intent("net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.action.LOAD",
                                     null, this, Audio59306_PlaylistManager.class);
    loaderIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loaderIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
    startService(loaderIntent);
  }

  private void expandPlaylist() {
    Intent expanderIntent = new Intent("net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.action.EXPAND",
                                       null, getApplicationContext(), Audio59306_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio59306/playlist_453630_445584_59306";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    // The playlist is handed to the manager through its static setter before the service starts,
    // so the service can find it when it handles EXPAND.
    Audio59306_PlaylistManager.setPlaylist(expander.build());
    expanderIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio59306_track_files);
    expanderIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Audio59306_track_titles);
    expanderIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio59306_track_descriptions);
    expanderIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio59306_track_types);
    expanderIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The manager saves after expanding. This is why onStop skips its own save while an expansion
    // is running.
    expanderIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expanderIntent);
    startRefreshAnimation();
  }
  
  private void refreshTrackList() {
    if (trackList != null) {
      if (trackList.getAdapter() == null) {
        trackList.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio59306));
      }
      else {
        final TrackListAdapter a = (TrackListAdapter) trackList.getAdapter();
        if (a != null) {
          a.setPlaylist(playlist);
        }
      }
      // getPreferences is this activity's own preference file, separate from PREF_FILE_NAME, which
      // holds shuffle and repeat.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int index = prefs.getInt(SAVED_LIST_INDEX, 0);
        if (trackLayoutManager != null) {
          trackLayoutManager.scrollToPosition(index);
        }
      }
      // A deferred refresh starts track 0 only when the service is stopped, or paused on a
      // different list. It never interrupts playback of this same list.
      if (pendingRefresh && playlist != null && audioService != null) {
        boolean sameList = playlist.matches(audioService.getPlaylist());
        boolean needPlay = audioService.isStopped() ||
                           audioService.isPaused() && !sameList;
        if (needPlay) {
          playTrack(0);
        }
        pendingRefresh = false;
      }
    }
  }

  // Hands the given playlist to the audio service, keeping the current track in step with the running one
  private void updateServicePlaylist(Playlist pl) {
    if (audioService != null && pl != null) {
      Playlist runningPlaylist = audioService.getPlaylist();
      if (runningPlaylist != null) {
        Playlist.checkState();
        
        // Check for identical lists
        if (!runningPlaylist.sameAs(playlist)) {
          // A running list that doesn't match the new one is left alone, and the service keeps
          // playing it; the new list is not handed over.
          if (!runningPlaylist.matches(pl)) {
            return;
          }
          // See if we can synch up current position in new list
          int newIndex = runningPlaylist.getCurrentIndex();
          if (newIndex == -1 || !AudioItem.areSame(runningPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
            // Old index is invalid, or new index wouldn't get the current track
            // See if we can find a matching track
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              newIndex = pl.indexOf(item);
              if (newIndex == -1) {
                newIndex = pl.indexOfUri(item.url);
              }
            }
            else {
              newIndex = -1;
            }
          }
          if (pl.isValidIndex(newIndex)) {
            pl.setCurrentIndex(newIndex);
          }
        }
        // Copied after the index sync so the new list carries the service's live playback state
        // along with the matching position.
        pl.playerState = audioService.getState();
      }
      
      // Update service playlist
      audioService.setPlaylist(pl);
      audioService.startPosition = 0;
    }
  }

  /**
   * Applies playlist manager results: it swaps in the loaded or expanded list, syncs the service
   * with it, and stops the refresh indicator.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, because it compares the service's list with the
        // old local list. A service with no list counts as playing the same list.
        boolean previouslyPlayingSamePlaylist = audioService != null &&
                                                (audioService.getPlaylist() == null ||
                                                audioService.getPlaylist().matches(playlist));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist newList = Audio59306_PlaylistManager.getPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();

          // audioService cannot be null here: previouslyPlayingSamePlaylist is only true when
          // audioService was non-null.
          if (previouslyPlayingSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlaylistPlaying()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTask != null) {
                blinkTask.start();
              }
            }
          }
        }
      }
      else if ("net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing or unreadable saved file falls back to rebuilding the list from the resource
        // arrays.
        expandPlaylist();
      }
      else if ("net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean previouslyPlayingSamePlaylist = audioService != null &&
                                                (audioService.getPlaylist() == null ||
                                                audioService.getPlaylist().matches(playlist));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist newList = Audio59306_PlaylistManager.getPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          
          if (previouslyPlayingSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if ("net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      }
      else if ("net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException if the extra isn't a PlaylistStatus name, so
          // the manager must send only enum names.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  
  private boolean canWriteSettings() {
    boolean result = true;
    // Settings.System.canWrite exists only from API 23. Earlier versions grant the setting through
    // the manifest, so the result stays true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }
  
  private boolean hasTelephony() {
    boolean result = true;
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // Without a TelephonyManager the device is assumed to have a phone radio.
    if (manager != null) {
      result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return result;
  }
  
  private void requestWriteSettingsPermission(int requestCode, final int pos) {
    pendingPermissionType = requestCode;
    pendingPermissionId = pos;
    
    String msg = getString(R.string.write_settings_permission_request);
    showConfirmDialog(msg, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // We are handling the user's permission choice here
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:net.mivorio.dev445584.app453630"));
            startActivityForResult(intent, MANAGE_WRITE_SETTINGS_ACTION_ID);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionType = -1;
            pendingPermissionId = -1;
            break;
          default:
            pendingPermissionType = -1;
            pendingPermissionId = -1;
          }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionId = -1;
      }
    });
  }
  
  private void setRingtone(final int pos, final int ringtoneType) {
    // "mounted" is the value of Environment.MEDIA_MOUNTED. Any other storage state refuses all
    // three sound types.
    boolean externalStorageReadable = "mounted".equals(Environment.getExternalStorageState());
    if (externalStorageReadable) {
      if (playlist != null) {
        AudioItem ai = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
        if (ai != null) {
          // Live streams can't be used as a sound. getTypeName names the refused type in the
          // message.
          if (ai.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else {
            // Only the ringtone type needs a phone radio; notification and alarm sounds are set
            // without one.
            if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              // Call service
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_ITEM", ai);
              intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
            else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  private boolean cachedFileExists(String url) {
    AudioCacheService cacheService = audioCacheService;
    return cacheService != null && url != null && url.length() > 0
           && new File(cacheService.getPath(url)).exists();
  }
  
  @Override protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    
    // serviceBinding stops a second bindService between this call and onServiceConnected.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent serviceIntent = new Intent("net.mivorio.dev445584.app453630.audio.action.START", null, this,
                                        AudioService.class);
      serviceIntent.putExtra(KEY_PLAYER_TYPE, MINIMAL_PLAYER);
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are registered here and unregistered in onStop. The null checks keep each
    // registered at most once.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev445584.app453630.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerLocalReceiver(this, audioServiceReceiver, filter);
      }
    }
    
    if (setRingtoneReceiver == null) {
        IntentFilter filter = new IntentFilter("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET");
        filter.addAction("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        setRingtoneReceiver = new SetRingtoneReceiver();
        if (setRingtoneReceiver != null) {
          registerLocalReceiver(this, setRingtoneReceiver, filter);
        }
    }
    
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerLocalReceiver(this, playlistManagerReceiver, filter);
      }
    }
    updateSeekBar();
  }

  /**
   * Only expandable lists are refreshed on return. An EXPANDED list is expanded again; a SAVED one
   * is reloaded subject to the one-day age limit.
   */
  @Override protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio59306_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
      }
    }
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saving the pending item makes onCreate set restoredState, which skips the playlist age check
    // while the fetch resumes.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
    }
    outState.putString(LAST_BAD7_HTML_KEY, lastMetadataHtml);
    outState.putBoolean(SHOW_TRACK_INFO_KEY, showingTrackInfo);
    // The scroll offset is read from the view only while the info dialog is up; otherwise the last
    // stored value is kept.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  @Override protected void onUserLeaveHint() {
  }

  /**
   * The seek bar is looked up again on every call, because onStop nulls it.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            setTrackTitle(audioService.getTrackTitle());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else {
            setTotalTimeText("0:00");
          }
          
          if (audioService.isPlaying()) {
            // Progress refreshes once a second, only while playing. progressUpdater stops
            // rescheduling itself once playback pauses or stops.
            seekBar.postDelayed(progressUpdater, 1000);            
          }
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only when this list is the running one. The time label
            // follows the drag either way.
            if (fromUser) {
              if (audioService != null) {
                if (isPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }
  
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
  
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void savePlaylist() {
    Intent saverIntent = new Intent("net.mivorio.dev445584.app453630.Audio59306.PlaylistManager.action.SAVE", null, this,
                                    Audio59306_PlaylistManager.class);
    saverIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // Same hand-off as in expandPlaylist: the static playlist must be set before startService, or
    // the service saves whatever list it held before.
    Audio59306_PlaylistManager.setPlaylist(playlist);
    startService(saverIntent);
  }
  
  @Override protected void onStop() {
    super.onStop();

    // A save is skipped while the manager is already saving or expanding, so two writes of
    // PLAYLIST_FILENAME don't overlap.
    if (playlistExpandable && !Audio59306_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    // Both flags are reset once a bind was requested, so the next onStart binds again.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      audioCacheService = null;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
  }

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;
      
      updateSeekBar();
      // A paused service on connect starts the blink straight away, before any STATE_CHANGED
      // broadcast arrives.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTask != null) {
          blinkTask.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          // The service's non-empty list is adopted when it matches, so the activity and service
          // share one instance and the same current track. A non-matching list is left playing
          // untouched.
          if (playlist.matches(serviceList)) {
            // Update the running playlist to match the good one
            playlist = serviceList;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            TrackListAdapter a = (TrackListAdapter)trackList.getAdapter();
            if (a != null) {
              a.setPlaylist(serviceList);
            }
          }
        }
        else {
          // A service with a null or empty list gets this activity's list, without starting
          // playback.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        // A refresh that finished before the service connected is acted on here by starting at
        // track 0.
        if (pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        }
      }
      
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }
    
    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheServiceBound = true;
      // The cache index file is loaded on every connect.
      audioCacheService.loadCache(CACHE_FILENAME);
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio59306.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      audioCacheService = null;
      playlistLoader = null;
    }
  };
  
  private void playTrack(int position) {
    if (playlist != null) {
      // The cursor is moved before the adapter lookup, so the service receives a list already
      // pointing at this track.
      playlist.setCurrentIndex(position);
    }
    TrackListAdapter a = (TrackListAdapter)trackList.getAdapter();
    AudioItem item = a != null ? (AudioItem)a.getItem(position) : null;
    if (item != null) {
      if (audioService != null) {
        /*
         * By setting the playlist and calling the service, we are wiping out track state and
         * commencing to play the current track.
         */
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra(KEY_TRACK_INDEX, position);
        startService(serviceIntent);
        trackTitleView = null;
        // The play intent also serves for binding when the service isn't bound yet; updateSeekBar
        // then runs from onServiceConnected.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updateSeekBar();
        }
      }
    }
  }

  // Flashes the current time while playback is paused
  private BlinkController blinkTask = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        }
        else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }    
  });
  
  /**
   * Mirrors AudioService state, position, title and errors onto the controls while this list is
   * playing.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      // Every service broadcast is ignored unless this activity's list is the one the service is
      // playing. A second activity using the same service doesn't redraw this one.
      if (isPlaylistPlaying()) {
        if ("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.STATE");
          intent.getIntExtra(KEY_PLAYER_TYPE, EMBEDDED_PLAYER);
          // The STATE extra must be a PlaybackState name. valueOf throws on any other value,
          // including null.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          
          switch (state) {
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkTask != null && timeCurrentView != null) {
                blinkTask.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              // On stop the title is cleared, unless it already shows the no-track text.
              if (statusText != null && !statusText.equals(Audio59306.this.getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkTask != null && timeCurrentView != null) {
                blinkTask.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTask != null) {
                blinkTask.start();
              }
              break;
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getTrackTitle());
              }
              updatePlayPauseButtons(true);
              if (blinkTask != null && timeCurrentView != null) {
                blinkTask.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            default:
              break;
          }
          
          RecyclerView.Adapter a = trackList.getAdapter();
          if (a != null) {
            a.notifyDataSetChanged();
          }
        }
        else if ("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position = intent.getIntExtra("net.mivorio.dev445584.app453630.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.NOW_PLAYING_TEXT");
          if (text != null && text.length() != 0) {
            // Text that arrives after playback stopped is blanked, so a late update doesn't bring
            // back a stopped track's title.
            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(Audio59306.this.getString(R.string.no_track))) {
              text = "";
            }
          }
          else {
            // Empty or missing text shows the no-track string instead of a blank title.
            text = getString(R.string.no_track);
          }
          setTrackTitle(text);
        }
        else if ("net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED".equals(action)) {
          // Ignore - we need STATE_CHANGED
        }
        else if ("net.mivorio.dev445584.app453630.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }          
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    if (showShareAction) {
      MenuItem m = menu.findItem(R.id.share);
      if (m != null) {
        m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (m != null) {
          m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          m.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (refreshActionNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Picks up a start requested by startRefreshAnimation before this menu existed.
      if (progressPending) {
        startRefreshAnimation();
      }
    }
    else {
      // With the refresh item removed, refreshMenuItem is nulled, so later starts only set
      // progressPending.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  private void updatePlayPauseButtons(boolean running) {
    // The pause button shows only while playing this activity's list; otherwise play is shown.
    boolean show = running && isPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (show) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (show) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int current = audioService.getPosition();
          if (current != -1) {
            seekBar.setProgress(current);
            setCurrentTimeText(TimeFormatter.format(current));
          }
          else {
            seekBar.setProgress(current);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  private RepeatMode getRepeatMode() {
    RepeatMode result = null;
    SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      // valueOf never returns null; it throws if the stored string isn't a RepeatMode name. The
      // fallback below is only reached when prefs is null.
      result = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    if (result == null) {
      result = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
    }
    return result;
  }
  
  private ShuffleMode getShuffleMode() {
    ShuffleMode result = null;
    SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      // As with repeat mode: a stored value that isn't a ShuffleMode name throws rather than
      // falling back to SEQUENTIAL.
      result = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name())); 
    }
    if (result == null) {
      result = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL);
    }
    return result;
  }
    
  /**
   * The activity field must be set before execute. doInBackground reads the activity's playlist
   * and services off the UI thread without a null check.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio59306 activity;
    
    @Override protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
      boolean modified;
      AudioCacheService cacheService = activity.audioCacheService;
      if (activity.playlist != null && cacheService != null) {
        boolean autoclean = CacheSettings.isCachingEnabled();
        boolean autoload = CacheSettings.isAutoDownloadEnabled();
        AudioService audioService = activity.audioService;
        if (audioService != null) {
          // The playlist has to match the running playlist, and the current item too
          boolean running = activity.playlist.matches(audioService.getPlaylist());
          // When this list isn't the running one, current is a placeholder. currentItem is only
          // acted on together with running.
          AudioItem current = running ? audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          modified = false;
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              boolean currentItem = item.isSameAs(current);
              if (cacheService.isCached(url)) {
                 CacheItem cacheItem = cacheService.getItem(url);
                 // Keep an item enabled only while auto clean is on and its file exists
                 if (cacheItem.enabled && !(autoclean && activity.cachedFileExists(url))) {
                   // Example: with auto clean off, every enabled cached item in the list is
                   // disabled, whether or not its file exists.
                   cacheService.setEnabled(url, false);
                   modified = true;
                 }
              
                 CacheItem.CacheState state = cacheItem.state;
                 // The else-if means a QUEUED item is never reset to STOPPED here, even when auto
                 // precache is off.
                 if (autoload && state == CacheItem.CacheState.QUEUED) {
                   if (item.isCacheable() && !item.type.isLiveStream()) {
                     cacheService.download(item.url, false, false);
                   }
                 }
                 else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && 
                          (!running || !currentItem)) {
                   // The item is marked as being played, but it isn't the current track
                   cacheService.putItem(url, CacheItem.CacheState.STOPPED);
                   modified = true;
                 }
              }
              // The current track's cache state is set from the live service state. A stopped
              // service leaves it unchanged.
              if (running && currentItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.putItem(url, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    cacheService.putItem(url, CacheItem.CacheState.PLAYING);
                  }
                  modified = true;
                }
                else if (audioService.isPaused()) {
                  cacheService.putItem(url, CacheItem.CacheState.PAUSED);
                  modified = true;
                }
              }
            }
          }
        }
        else {
          int size = activity.playlist.size();
          modified = false;
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (cacheService.isCached(url) && cacheService.getItem(url).enabled
                  && !(autoclean && activity.cachedFileExists(url))) {
                cacheService.setEnabled(url, false);
                modified = true;
              }
            }
          }
        }
      }
      else {
        modified = false;
      }
      
      return new Boolean(modified);
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean modified = (Boolean)result;
      // A cancelled task never redraws the list, even if it changed cache entries before being
      // cancelled.
      if (!isCancelled() && modified && activity.trackList != null) {
        RecyclerView.Adapter a = activity.trackList.getAdapter();
        if (a != null) {
          a.notifyDataSetChanged();
        }
      }
    }
  }

  private String buildNowPlayingText(AudioItem ai) {
    String nowPlayingText;
    
    if (ai != null) {
      nowPlayingText = ai.title;
      // Example: title "Song", artist "Band", album "Live" give "Song (Band, Live)". With an empty
      // title only the URL is used, without the parenthesis.
      if (nowPlayingText != null && nowPlayingText.length() > 0) {
        String artist = ai.artist;
        String album = ai.album;
        String year = ai.year;
        boolean extra = artist != null && artist.length() > 0;
        boolean albumExtra = album != null && album.length() > 0;
        boolean yearExtra = year != null && year.length() > 0;
        if (extra || albumExtra || yearExtra) {
          nowPlayingText += " (";
          if (extra) {
            nowPlayingText += artist;
            if (albumExtra) {
              nowPlayingText += ", " + album;
            }
            if (yearExtra) {
              nowPlayingText += ", " + year;
            }
          }
          else if (albumExtra) {
            nowPlayingText += album;
            if (yearExtra) {
              nowPlayingText += ", " + year;
            }
          }
          else if (yearExtra) {
            nowPlayingText += year;
          }
          nowPlayingText += ")";
        }
        // Shown URLs are appended after a space.
        if (ai.isUrl()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += ai.url;
        }
      }
      else {
        String url = ai.url;
        if (url != null && url.length() > 0) {
          nowPlayingText = ai.url;
        }
        else {
          nowPlayingText = "";
        }
      }
    }
    else {
      nowPlayingText = "";
    }
    
    // Every result is wrapped in the listening_to string, even when nowPlayingText is empty.
    return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;

      case R.id.refresh:
        {
          savePlaybackState();
          expandPlaylist();
          getEventName();
          getActivityTitleForAnalytics();
        }
        result = true;
        break;
  
      // result stays false for the shuffle entries, so super.onOptionsItemSelected is also called
      // for them.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
  
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
  
      case R.id.repeat_mode_off:
        // The repeat entries do nothing until a playlist exists.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
  
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
  
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
  
      case R.id.share:
        {
          String msg = "";
          // The share text prefers the service's loaded track, skipping a title equal to no_track,
          // then the local current item. The theme colour name is the last fallback.
          if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getTrackTitle();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
              msg = getString(R.string.listening_to, title);
            }
            AudioItem ai = audioService.getCurrentItem();
            if (ai != null && ai.isUrl()) {
              if (msg.length() > 0) {
                msg += " ";
              }
              msg += ai.url;
            }
          }
          else if (playlist != null && playlist.getCurrentIndex() != -1) {
            msg = buildNowPlayingText(playlist.getCurrentItem());
          }
          
          // Use default message if it's empty
          if (msg.length() == 0) {
            msg = getString(R.string.listening_to, AppColors.getName(this, themeColor));
          }
  
          // Create the intent.
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
          startActivity(shareIntent);
        }
        result = true;
        break;
  
      case R.id.stop:
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        result = true;
        break;
    }
    return result || super.onOptionsItemSelected(item);
  }

  private void savePlaybackState() {
    if (trackLayoutManager != null) {
      // Despite its name, this stores the first fully visible row. -1 (no row fully visible, for
      // example an empty list) is stored as 0.
      int lastVisibleItemIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (lastVisibleItemIndex == -1) {
        lastVisibleItemIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(SAVED_LIST_INDEX, lastVisibleItemIndex);
          
          if (playlist != null) {
            // Save player state and current track
            editor.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(SAVED_PLAYER_TRACK, playlist.getCurrentIndex());
          }
          
          editor.commit();
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem mi = menu.findItem(R.id.shuffle_mode);
    if (mi != null) {
      // Checks the submenu entry that matches the stored mode, so the menu reflects the
      // preferences rather than the service.
      SubMenu sm = mi.getSubMenu();
      if (sm != null) {
        mi = sm.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (mi != null) {
          mi.setChecked(true);
        }
      }
    }
    mi = menu.findItem(R.id.repeat_mode);
    if (mi != null) {
      SubMenu sm = mi.getSubMenu();
      if (sm != null) {
        int id;
        RepeatMode rpt = getRepeatMode();
        switch (rpt) {
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            id = R.id.repeat_mode_off;
            break;
        }
        mi = sm.findItem(id);
        if (mi != null) {
          mi.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == SHOW_TRACK_DIALOG) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            tv.setText(trackInfoTitle);
          }
          else {
            tv.setText(getString(R.string.track_has_no_title));
          }
        }
        
        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View separatorView = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
  
        headingView = trackInfoView.findViewById(R.id.album_heading);
        separatorView = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
  
        headingView = trackInfoView.findViewById(R.id.year_heading);
        separatorView = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        headingView = trackInfoView.findViewById(R.id.description_heading);
        separatorView = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);
            
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Restore position after this dialog has been formatted
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == GET_TRACK_INFO_DIALOG) {
      // Live items fetch stream metadata, unless isNewMetadata reports nothing new. Asset files
      // are read locally and other URLs remotely.
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewMetadata(item.url)) {
            pendingTrackInfoItem = item;
            MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataLookupCallback(this, item));
            trackInfoTask = fetchTask;
            fetchTask.execute(new String[]{item.url});
          }
          else {
            handler.post(new TrackInfoFallback(this, item));
          }
        }
        else {
          pendingTrackInfoItem = item;
          TrackInfoListener listener = new TrackInfoReceiver(this, item);
          if (item.isAsset()) {
            AssetTrackInfoTask loader = new AssetTrackInfoTask(listener);
            trackInfoTask = loader;
            try {
              String filename = item.url;
              String folder = playlist != null ? playlist.folder : null;
              // Example: folder "audio" and url "a.mp3" give "audio/a.mp3". A null or empty folder
              // gives "a.mp3".
              String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
              loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } 
            catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new TrackInfoErrorToast(this));
              }
            }
          }
          else {
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{item.url});
          }
        }
      }
      else {
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(GET_TRACK_INFO_DIALOG);
            }
          });
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result;
    switch (id) {
      case SHOW_TRACK_DIALOG:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        
        // Build it
        result = new AlertDialog.Builder(this)
                  .setTitle(R.string.audio_context_menu_track_info)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                      showingTrackInfo = false;
                    }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                      showingTrackInfo = false;
                    }
                  })
                  .create();
        break;

      case GET_TRACK_INFO_DIALOG:
        ProgressDialog dialog = new ProgressDialog(this);
        result = dialog;
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling with no task running leaves the dialog to close normally, without
            // clearing state.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(GET_TRACK_INFO_DIALOG);
            }
          }
        });
        break;
      
      default:
        result = super.onCreateDialog(id);
    }
    return result;
  }

  void resetTrackInfo() {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
  }

  /** The dialog shows the new fields from the top. */
  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  void dismissTrackInfoDialog() {
    removeDialog(SHOW_TRACK_DIALOG);
  }

  void showTrackInfoDialog(final AudioItem ai, final ShoutcastInfo shoutcastInfo) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override public void run() {
          removeDialog(GET_TRACK_INFO_DIALOG);
          // ShoutcastInfo.empty() is compared by identity, so only that exact instance counts as
          // no data.
          if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            trackInfoTitle = ai.title;
            trackInfoShoutcast = "";
          }
          else {
            final String crlf = System.getProperty("line.separator");
            if (shoutcastInfo.getTitle().length() > 0) {
              // Example: title "Radio" and now playing "Song" give "Radio", a blank line, then
              // "Song".
              trackInfoTitle = ai.title + crlf + crlf + shoutcastInfo.getTitle();
            }
            else {
              trackInfoTitle = ai.title;
            }
            // A nonzero online flag means online. Listener counts and bitrate follow, one per
            // line.
            trackInfoShoutcast = (shoutcastInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + crlf +
                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + crlf +
                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + crlf +
                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + crlf +
                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = ai.description;
          trackInfoScrollY = 0;
          
          showingTrackInfo = true;
          showDialog(SHOW_TRACK_DIALOG);
          isNewMetadata(ai.url);
        }
      });
    }
  }

}
