/*
 * Drives an audio playlist screen: it builds or requests a playlist of tracks from resource
 * arrays, shows it in a RecyclerView, and controls playback by sending action intents to a bound
 * AudioService. onStart binds the player and cache services and registers three local broadcast
 * receivers. onStop saves the playlist, cancels the cache scan, unbinds and unregisters, so the
 * two must stay paired. The playlist field is shared with the service: on connection, on LOADED
 * and EXPANDED broadcasts, and in syncServicePlaylist, the activity either adopts the service's
 * matching list or hands its own over. Context menu actions pass through write-settings and
 * storage prompts to SetRingtoneService, to the cache service, or to a track info lookup that ends
 * in managed dialogs.
 */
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

/**
 * The same instance serves as the button click listener and as both adapter callbacks, so
 * refreshList passes this three times when it creates the TrackListAdapter.
 */
public class Audio59233 extends MivorioActivity
	implements View.OnClickListener,
		TrackListAdapter.TrackClickListener,
		TrackListAdapter.TrackMenuListener
{
	/**
	 * Ids for the managed dialogs. DIALOG_PROGRESS is shown while a track info lookup runs, and
	 * showTrackInfo replaces it with DIALOG_TRACK_INFO once the lookup reports back.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Each R_SET_ value names the sound to set and is also passed as the request code to
	 * requestPermissions. onRequestPermissionsResult switches on these values, so they must stay
	 * distinct from each other and from any other request code that reaches that callback.
	 */
	private static final int R_SET_RINGTONE = 1;
	private static final int R_SET_NOTIFICATION = 2;
	private static final int R_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * pending sound request.
	 */
	private static final int REQUEST_CAN_WRITE_SETTINGS = 50;

	private static boolean enabledFlag = true;
	/**
	 * Last text given to setTrackTitle. It is saved in the instance state and reapplied in
	 * onCreate. The Stopped and now-playing handlers compare it with the no_track string to decide
	 * whether to blank the title.
	 */
	private String statusText;

	/**
	 * A value of -1 means no theme index is chosen yet, and onCreate then fills it from AppColors.
	 * The share actions use it to name the app when there is no track text.
	 */
	int themeIndex = -1;
	/**
	 * The track info dialog fields. showTrackInfo fills them and onPrepareDialog reads them. They
	 * go through the saved instance state so the dialog can be rebuilt with the same content after
	 * rotation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being fetched. It is non-null from the moment the track-info menu
	 * entry is chosen until the lookup finishes or is cancelled. It is saved across rotation so
	 * onCreate can tell that a lookup was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Kept so that onDestroy and the progress dialog's cancel listener can cancel the running
	 * lookup.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * differsFromLastHtml compares a live stream's URL with this value. When they are equal,
	 * onPrepareDialog posts the fallback instead of starting a new metadata fetch.
	 */
	volatile String lastHtml;
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	/**
	 * These two fields hold the requested sound type and row while a write-settings or storage
	 * prompt is open. A value of -1 in both means nothing is pending. Each outcome path (grant,
	 * denial, cancel, or the negative button) resets both.
	 */
	private int pendingSoundType = -1;
	private int pendingItemPosition = -1;
	/**
	 * Non-null only between the cache connection and onStop or a disconnection. The cache actions
	 * fall back to startService intents while it is null.
	 */
	private AudioCacheService cacheService;

	private int toolbarColor;
	private CacheStore cacheHelper;
	/**
	 * Set from bindService's return in onStart. It is cleared in onStop and on disconnection, so a
	 * failed bind is retried at the next start.
	 */
	private boolean cacheBound;
	/**
	 * A new task is started on every cache connection and cancelled in onStop, so no scan outlives
	 * the activity's visible period.
	 */
	private CacheStateTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog. onSaveInstanceState saves it, onPrepareDialog
	 * restores it with a posted scrollTo, and it is reset to 0 whenever new info arrives.
	 */
	int scrollY;
	/**
	 * True when the resource arrays describe a playlist that Audio59233_PlaylistManager has to
	 * expand or load, rather than one built in place. It gates loading in onCreate and onRestart
	 * and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the playlist and the service are available.
	 * Both refreshList and onServiceConnected consume it and clear it.
	 */
	private boolean playFirstPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set only when the options menu is created with a refresh entry. Otherwise it is null, and
	 * showRefreshAction falls back to the deferred flag.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a showRefreshAction call that happened before the menu existed. onCreateOptionsMenu
	 * replays it, and it is saved across rotation so the spinner comes back.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be up. The dialog's OK button or a cancel clears it.
	 * onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Playlist playlist;
	private CacheStore unusedCacheLoadTaskPlaceholder;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private ImageButton pauseButton;
	private ImageButton playButton;

	/**
	 * Both colours start equal until applyThemeColors derives them. Mode icons are tinted with
	 * activeColor when their mode is on and with inactiveColor when it is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound is set when the connection arrives. bindRequested is set as soon as bindService
	 * is called, which keeps onStart and playTrack from binding twice before onServiceConnected
	 * runs. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide which context menu entries are added and whether onContextItemSelected
	 * acts on them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkOn = false;

	/**
	 * Created together with the activity, so runnables posted from lookup callbacks run on the
	 * thread that owns the dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Sets up the controls, the list and the playlist. The music_controls stub must be inflated
	 * before the button lookups. The saved state must be read before the playlist branch, because
	 * an open dialog or a pending lookup changes the max age passed to loadPlaylist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio59233_activity_title);

		ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
		if (stubView != null) {
			// Setting NO_ID as the inflated id lets the inflated root keep the id its own layout
			// gives it, instead of taking the stub's id.
			stubView.setLayoutResource(R.layout.music_controls);
			stubView.setInflatedId(android.view.View.NO_ID);
			View inflatedView = stubView.inflate();
			if (inflatedView == null) {
				stubView.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
		// later. The other buttons only need a click listener.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only a fresh instance has -1 here, so the default colour index is looked up once.
		if (themeIndex == -1) themeIndex = AppColors.getDefaultColor(this);

		boolean showCachedTrackInfo = false;
		if (savedInstanceState != null) {
			// We are restoring state after rotation.
			showCachedTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showCachedTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0 when the dialog was not showing at save time, because
			// onSaveInstanceState writes the key only in that case.
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the status line from before rotation back into the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared here, so the first-track autoplay paths in refreshList and onServiceConnected
		// stay idle unless something sets the flag again.
		playFirstPending = false;
		// Three cases are handled. If the manager is idle and the playlist is expandable, a load
		// is requested. If the manager is idle and the playlist is not expandable, the playlist is
		// built synchronously and shown. If the manager is already busy, no new job starts; only
		// the flags are recomputed on a fresh start, and the spinner is shown while it expands.
		if (!Audio59233_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this,
					R.array.Audio59233_track_types,
					R.array.Audio59233_track_files
				);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, so a saved playlist up to a day old can be reused. A
				// value of 0 is passed instead when track info has to come back.
				loadPlaylist(showingTrackInfo || showCachedTrackInfo ? 0L : 86400000L);
			} else {
				// The expander takes the same path, expand mode, stored shuffle and repeat modes,
				// and owner class name as expandPlaylist, so both routes describe the playlist the
				// same way.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Audio59233/playlist_453630_445584_59233";
				Playlist.PlaylistExpander expander =
					pe.addTracks(this,
						R.array.Audio59233_track_files,
						R.array.Audio59233_track_titles,
						R.array.Audio59233_track_descriptions,
						R.array.Audio59233_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// After rotation these flags come from the saved state, so only a fresh start
			// recomputes them while the manager is busy.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio59233_track_types,
					R.array.Audio59233_track_files
				);
			}
			if (Audio59233_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Passing -1 derives the colours from the toolbar theme. onToolbarSwatchReady later calls
		// this again with a body text colour.
		applyThemeColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the player service. Once connected, it restores the seek bar and blink state and
	 * then reconciles playlists. If the service holds a non-empty playlist that matches ours, the
	 * activity adopts the service's object and points the adapter at it. If the service list is
	 * null or empty, the service is given ours. A non-matching service list is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to ServiceBinder, and its held AudioService is taken as the
			// service reference used everywhere in this class.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;

			// Now do resume-after-orientation-change stuff.
			updateSeekBar();
			// A track that was paused before rotation starts the time label blinking again.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}

			if (playlist != null) {
				// If the Service has a playlist, use it if it matches ours.
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p != null && p.size() != 0) {
						if (playlist.matches(p)) {
							playlist = p;
							// The start position and auto-play flag are reset before any play
							// request that the activity sends.
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							TrackListAdapter al = (TrackListAdapter) recyclerView.getAdapter();
							if (al != null) {
								al.setPlaylist(p);
							}
						}
					} else {
						// Give the Service our playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}
					// Handled after the playlist hand-over, so playTrack's index refers to the
					// list the service now holds.
					if (playFirstPending) {
						playTrack(0);
						playFirstPending = false;
					}
				}
			}

			// The icons follow the stored modes, not the service's, because both getters read the
			// preferences first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service. It tells the service which cache file this screen uses and
	 * starts a CacheStateTask to reconcile row states against the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			cacheService.setCacheFile("Audio59233_cache.dat");
			cacheTask = new CacheStateTask();
			// The task reads the playlist and both services through this reference rather than
			// through the enclosing instance.
			cacheTask.activity = Audio59233.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Clearing the references makes saveToCache, deleteFromCache and the download entry
			// fall back to startService intents.
			cacheBound = false;
			cacheHelper = null;
			cacheService = null;
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Audio59233.navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio59233_activity_title);
	}

	/**
	 * A primaryColor of -1 means no swatch colour, so only the text and icon colours are
	 * refreshed.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			// The music_controls layout root is expected to be a LinearLayout with this id, as the
			// cast requires.
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(bodyTextColor);
	}

	/**
	 * Returns false for a null URL. A live item with a null URL therefore takes the fallback path
	 * in onPrepareDialog, not a fetch.
	 */
	private boolean differsFromLastHtml(String currentHtml) {
		return currentHtml != null && !currentHtml.equals(lastHtml);
	}

	/**
	 * With -1, the active colour comes from the toolbar theme's text colour when that attribute
	 * resolves (it resolves to 0 when the attribute is absent). Otherwise the given colour is
	 * used. The inactive colour starts equal to the active one and is derived from it only when
	 * the theme attribute resolves. The play, pause, prev, next and time views get the active
	 * colour; the shuffle and repeat indicators get the inactive one until their update methods
	 * run.
	 */
	private void applyThemeColors(int bodyThemeColor) {
		if (bodyThemeColor == -1) {
			int i = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (i != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, i));
			}
		} else {
			activeColor = bodyThemeColor;
		}
		inactiveColor = activeColor;
		int i = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (i != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, i), activeColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	private int lastRotation = -1;

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport controls. Every service-bound action is a startService intent built from one of
	 * the service's action strings and aimed at its own class, so the service handles it as a
	 * start command.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				// Does nothing until the service is bound. It then hands over our playlist and
				// asks the service to play the playlist's current index (0 when there is no
				// playlist) with player type 0.
				case R.id.play:
					// Currently stopped. Start playing.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;

						Intent updateTrackIntent =
							new Intent(audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
						int trackIndex = 0;
						if (playlist != null) {
							trackIndex = playlist.getCurrentIndex();
						}
						updateTrackIntent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", trackIndex);
						updateTrackIntent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
						startService(updateTrackIntent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					// Playing. Pause.
					if (audioService != null) {
						Intent pauseIntent =
							new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						Intent stopIntent =
							new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(stopIntent);
					}
					break;

				// If the service is playing our list, the service moves to the previous track. If
				// not, only the local cursor moves and the rows are repainted. Without any list, a
				// toast is shown.
				case R.id.prev: {
					if (isPlayingCurrentPlaylist()) {
						Intent prevIntent =
							new Intent(audioService.getPreviousAction(),
								null,
								this,
								audioService.getClass());
						startService(prevIntent);
					} else if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

				// Mirrors prev. The local fallback advances with AdvanceType.MANUAL.
				case R.id.next: {
					if (isPlayingCurrentPlaylist()) {
						Intent nextIntent =
							new Intent(audioService.getNextAction(),
								null,
								this,
								audioService.getClass());
						startService(nextIntent);
					} else if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.indicator_shuffle:
					// Toggles between the two shuffle modes. The message confirms the new state.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
					// a toast at each step. Any other value is left unchanged.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * Builds the string "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Syncs the seek bar, time labels, title and play/pause buttons with the service. All of this
	 * runs only when the service is playing our playlist; otherwise the bar is disabled.
	 * onServiceConnected, onStart, playTrack and the Playing broadcast call it.
	 */
	private void updateSeekBar() {
		// The bar is looked up again on every call, because onStop nulls the field and rotation
		// replaces the view.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's maximum and progress use the service's duration and position
					// units, the same values TimeFormatter formats for the labels.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						// An orientation change destroyed it.
						String s = audioService.getNowPlayingText();
						setTrackTitle(s);
					}
					int position = audioService.getPosition();
					// A position or duration of -1 from the service means unknown, and the label
					// shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						String time = TimeFormatter.format(position);
						setCurrentTime(time);
					} else {
						seekBar.setProgress(0);
						String time = "0:00";
						setCurrentTime(time);
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						String time = TimeFormatter.format(duration);
						setTotalTime(time);
					} else {
						String time = "0:00";
						setTotalTime(time);
					}
					// progressUpdater is scheduled only while playing. It re-posts itself every
					// second and stops once isPlaying turns false.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only when it is playing our list. Otherwise only the
				// current time label follows the thumb. Programmatic progress changes are ignored
				// here.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String time = TimeFormatter.format(progress);
							setCurrentTime(time);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				// Playing another playlist, or not yet started. Disable seek.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * restores the list scroll saved by savePosition and handles a pending first-track autoplay.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio59233));
			} else {
				TrackListAdapter al = (TrackListAdapter) recyclerView.getAdapter();
				if (al != null) {
					al.setPlaylist(playlist);
				}
			}

			// getPreferences is private to this activity. savePosition writes listIndex there, and
			// the default of 0 starts at the top.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int scrollTo = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(scrollTo);
				}
			}
			if (playFirstPending && playlist != null && audioService != null) {
				// Play only if stopped, or paused on another playlist.
				boolean same = playlist.matches(audioService.getPlaylist());
				// The condition reads as isStopped or (isPaused and not same). For example, when
				// the service is paused on this same playlist, nothing restarts; when it is paused
				// on another list, track 0 plays.
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(0);
				}
				playFirstPending = false;
			}
		}
	}

	/**
	 * Sets the local cursor and then asks the service to play the index. Without an adapter item
	 * or a bound service, only the cursor changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent updateTrackIntent =
					new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				// Unlike onClick, no player type extra is added here.
				updateTrackIntent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", index);
				startService(updateTrackIntent);

				trackTitleView = null; // Tell update routine it must reset it.
				// If the service is not bound yet, the same intent binds it, and
				// onServiceConnected then refreshes the seek bar. If it is bound, the refresh
				// happens now.
				if (!serviceBound) {
					bindRequested = true;
					bindService(updateTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public void onTrackClick(int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id is the row index, and its group selects the action that
	 * onContextItemSelected decodes: 6 track info, 1 ringtone (only on a device with a phone
	 * radio), 2 notification, 3 alarm, 4 share. A null item gets a generic header and no info
	 * entry.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed && hasCellularPhone()) {
					contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Toolbar menu. handled is true only where the action is complete here. Otherwise the item is
	 * also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This entry only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first, so refreshList can scroll back to it when the
				// expanded playlist arrives. expandPlaylist also shows the spinner.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// The repeat choices are handled only when a playlist exists. Otherwise the
				// superclass gets the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			// Share text. With a prepared service, the text is the now-playing text (skipped when
			// empty or equal to no_track), followed by the URL for URL items. Without one, the
			// selected row goes through formatNowPlaying. If the text is still empty, the app name
			// from AppColors is used instead.
			case R.id.share:
				String nowPlaying = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.url;
					}
				} else {
					// Show currently selected item.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem item1 = playlist.getCurrentItem();
						nowPlaying = formatNowPlaying(item1);
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppColors.getName(this, themeIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				this.startActivity(shareIntent);
				handled = true;
				break;
			// These return false after changing the mode, so super.onOptionsItemSelected is still
			// called with the item.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent =
						new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds share text for one item and wraps it in the listening_to string. For example, title
	 * T, artist A, no album and year Y give "T (A, Y)", followed by a space and the URL when the
	 * item is a URL. An empty title falls back to the URL alone. A null item, or no title and no
	 * URL, returns "" without the wrapper, so callers can test the length.
	 */
	private String formatNowPlaying(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String s = text + " (";
					if (hasArtist) {
						s = s + artist;
						if (hasAlbum) {
							s = s + ", " + album;
						}
						if (hasYear) {
							s = s + ", " + year;
						}
					} else if (hasAlbum) {
						s = s + album;
						if (hasYear) {
							s = s + ", " + year;
						}
					} else if (hasYear) {
						s = s + year;
					}
					text = s + ")";
				}
				if (item.isUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.url;
				}
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					text = item.url;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Reads the preference file that the setters and getShuffleMode share. The default is OFF when
	 * the key is absent. A stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException. The playlist and service fallbacks run only when
	 * getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the service, the local list, the icon and the preference. commit writes
	 * synchronously, so a getRepeatMode right after sees the new value. A null or empty toast, as
	 * the options menu passes, updates silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toast) {
		if (audioService != null) audioService.setRepeatMode(newMode);
		if (playlist != null) playlist.repeatMode = newMode;
		updateRepeatIcon(newMode);
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Sets the local list's mode and reshuffles it when shuffling. The service's list gets the
	 * same mode. It is reshuffled only when there is no local list or hasSameOrder returns false.
	 * The mode is then stored like the repeat mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !p.hasSameOrder(playlist)) {
					p.shuffle();
				}
			}
		}
		updateShuffleIcon(newShuffleMode);
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev445584.app453630.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Only ONE_TRACK swaps to the repeat-one drawable. ALL_TRACKS keeps the plain repeat drawable
	 * but tints it active. OFF and any other value get the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode) {
		ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatMode != null) {
			switch (newRepeatMode) {
				case OFF:
					repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatMode.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatMode.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatMode.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE changes only the tint and keeps whatever drawable is already shown.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode newShuffleMode) {
		ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleMode != null) {
			switch (newShuffleMode) {
				case SEQUENTIAL:
					shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleMode.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so rapid mode toggles replace its text instead of queuing several
	 * messages.
	 */
	private Toast toast = null;
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}
	/**
	 * Static entry points that take the activity explicitly and act on its package-level fields,
	 * so helper objects can reach a specific instance.
	 */
	static void showTrackInfo(Audio59233 audio, AudioItem item, ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	/**
	 * Clears the lookup state the same way showTrackInfo's first two statements do, so a later
	 * menu choice starts a fresh lookup.
	 */
	static void resetLookupState(Audio59233 audio) {
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
	}

	/** The dialog shows the new fields from the top. */
	static void updateTrackInfoFields(Audio59233 audio) {
		audio.scrollY = 0;
	}

	/**
	 * removeDialog both dismisses and discards the dialog, so the next showDialog builds it again
	 * through onCreateDialog.
	 */
	static void dismissTrackInfoDialog(Audio59233 audio) {
		audio.removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Clears the lookup state at once. It then posts the dialog work to the handler, which removes
	 * the progress dialog, fills the info fields from the item and optional stream info, and shows
	 * the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo loadResult) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					// Plain title only when there is no stream info or it is the shared empty
					// instance, compared by reference.
					if (loadResult == null || loadResult == ShoutcastInfo.empty()) {
						trackTitle = item.title;
						trackShoutcast = "";
					} else {
						String separator = System.getProperty("line.separator");
						if (loadResult.getTitle().length() > 0) {
							// For example, item title A and stream title B become A, two line
							// separators, then B.
							trackTitle = item.title + separator + separator + loadResult.getTitle();
						} else {
							trackTitle = item.title;
						}
						// The status line reads online when streamStatus is nonzero. The listener
						// counts and bitrate are inserted by the string resources and joined by
						// the platform line separator.
						trackShoutcast =
							(loadResult.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
								getString(R.string.metadata_current_listeners,
									loadResult.currentListeners,
									loadResult.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners,
									loadResult.peakListeners) + separator +
								getString(R.string.metadata_max_listeners,
									loadResult.maxListeners) + separator +
								getString(R.string.metadata_bitrate,
									loadResult.bitrate);
					}
					// Artist, album and year are set to empty here, so onPrepareDialog hides those
					// sections for this path.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastHtml(item.url);
				}
			});
		}
	}

	/**
	 * Background reconciliation of the cache service with the playlist. It walks every row until
	 * cancelled. Entries marked enabled whose file is missing are disabled. Queued entries are
	 * downloaded when auto-download is on. Stale PLAYING or STREAMING states are reset, and the
	 * service's current row is stamped with its live state. The Boolean result tells onPostExecute
	 * whether to repaint.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio59233 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changedCacheState;
			// The service is copied into a local once, so the loop uses the same reference even if
			// the connection drops mid-scan.
			final AudioCacheService cacheService = activity.cacheService;

			if (activity.playlist != null && cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					boolean isCurrent = activity.playlist.matches(audioService.getPlaylist());
					// When the service plays another list, the placeholder from AudioItem.empty()
					// stands in. Both later checks also require isCurrent, so no row counts as
					// current.
					AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					changedCacheState = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.url;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (cacheService.isCached(itemUri)) {
								CacheItem cacheItem = cacheService.getItem(itemUri);
								if (cacheItem.enabled) {
									boolean fileExists = false;
									// With caching disabled, fileExists stays false, so every
									// enabled cached entry is disabled. The same happens for a
									// null or empty URI.
									if (cachingEnabled && cacheService != null && itemUri != null && itemUri.length() > 0) {
										fileExists = new File(cacheService.getPath(itemUri)).exists();
									}
									if (!fileExists) {
										cacheService.setEnabled(itemUri, false);
										changedCacheState = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Only cacheable, non-live items are queued for download. The else
								// branch resets a PLAYING or STREAMING state left on any row that
								// is not the service's current one to STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										cacheService.download(item.url, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !isCurrentItem)) {
									cacheService.putItem(itemUri, CacheItem.CacheState.STOPPED);
									changedCacheState = true;
								}
							}
							// The service's current row gets STREAMING or PLAYING while it plays,
							// or PAUSED when paused. A stopped service leaves the row's state
							// unchanged.
							if (isCurrent && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.putItem(itemUri, CacheItem.CacheState.STREAMING);
										changedCacheState = true;
									} else {
										cacheService.putItem(itemUri, CacheItem.CacheState.PLAYING);
										changedCacheState = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.putItem(itemUri, CacheItem.CacheState.PAUSED);
									changedCacheState = true;
								}
							}
						}
					}
				} else {
					// Without a player service, only the missing-file check runs.
					int itemCount = activity.playlist.size();
					changedCacheState = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.url;
							if (cacheService.isCached(itemUri) && cacheService.getItem(itemUri).enabled) {
								boolean fileExists = false;
								if (cachingEnabled && cacheService != null && itemUri != null && itemUri.length() > 0) {
									fileExists = new File(cacheService.getPath(itemUri)).exists();
								}
								if (!fileExists) {
									cacheService.setEnabled(itemUri, false);
									changedCacheState = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService s = activity.cacheService;
				}
				changedCacheState = false;
			}
			return new Boolean(changedCacheState);
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean b = (Boolean)o;
			// A cancelled task does not repaint, and nothing repaints when no state changed.
			if (!isCancelled() && b && activity.recyclerView != null) {
				// If a cache state has changed, repaint any visible rows.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Stores the first fully visible row for refreshList. That call returns -1 when no row is
	 * fully visible, and 0 is stored instead. The playlist's player state name and current index
	 * are stored alongside.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						index = playlist.getCurrentIndex();
						editor.putInt("currentTrack", index);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * When returning to an expandable playlist, an EXPANDED status triggers a new expansion. A
	 * SAVED status triggers a load that accepts a copy up to a day old. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus ps = Audio59233_PlaylistManager.getStatus(this);
			if (ps == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (ps == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Cancels an unfinished lookup, so its result does not try to show dialogs on a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Validates, then hands the job to SetRingtoneService with the item, the playlist folder and
	 * the RingtoneManager type. Each failure shows a toast instead: no mounted external storage,
	 * no playlist, an invalid row, a live stream, or a ringtone request on a device without a
	 * phone radio.
	 */
	private void setAsSound(int itemIndex, int type) {
		String s = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(s)) {
			if (playlist != null) {
				AudioItem ai = null;
				if (playlist.isValidIndex(itemIndex)) {
					ai = playlist.getItem(itemIndex);
				}
				if (ai != null) {
					if (ai.type.isLiveStream()) {
						Toast.makeText(
							this,
							getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
							Toast.LENGTH_LONG
						).show();
					} else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_ITEM", ai);
						intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
				Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Refreshes the player type, binds both services, registers the receivers, and syncs the seek
	 * bar. Every step is guarded, so a second onStart without an onStop adds nothing.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The bind intent carries the START action and player type 0. Only bindService is
			// called here, with no startService.
			Intent serviceIntent = new Intent("net.mivorio.dev445584.app453630.audio.action.START",
				null, // Uri
				this,
				AudioService.class
			);
			serviceIntent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null. onStop nulls the fields, which
		// pairs one registration with each start.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev445584.app453630.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerLocalReceiver(this, audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerLocalReceiver(this, ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerLocalReceiver(this, playlistReceiver, intentFilter);
			}
		}
		// On a fresh bind the service is usually not connected yet. onServiceConnected calls
		// updateSeekBar again once it arrives.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The activity saves the playlist itself only when the manager is not already saving or
		// expanding, so a running job is not overlapped.
		if (playlistExpandable) {
			if (!Audio59233_PlaylistManager.isSavingOrExpanding(this)) {
				// If not saving or expanding, we need to save ourselves.
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when only a request is outstanding, because bindService was called and the
		// connection remains registered.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The views are dropped, so the setters and updateSeekBar look them up again after
		// restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * The share entry is forced into the toolbar when sharing is enabled and removed otherwise.
	 * The refresh entry exists only when needRefreshAction is set. A spinner requested before the
	 * menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode newShuffleMode = getShuffleMode();
				int itemId;
				if (newShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem itemToCheck = subMenu.findItem(itemId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu subMenu = repeatModeMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode newRepeatMode = getRepeatMode();
				int itemId;
				switch (newRepeatMode) {
					// default falls through to OFF, so an unexpected mode checks the off entry.
					default:
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem itemToCheck = subMenu.findItem(itemId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id carries the row index, and the group selects the action. An id of -1 and any
	 * unknown group go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		final int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					// The sound entries first need permission to change system settings. Without
					// it, requestWriteSettings opens the settings screen and keeps the request
					// pending.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestSetSound(R_SET_RINGTONE, index);
						} else {
							requestWriteSettings(R_SET_RINGTONE, index);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSetSound(R_SET_NOTIFICATION, index);
						} else {
							requestWriteSettings(R_SET_NOTIFICATION, index);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSetSound(R_SET_ALARM, index);
						} else {
							requestWriteSettings(R_SET_ALARM, index);
						}
					}
					break;
				// Shares one row's text in the same way as the toolbar share, with the app name as
				// the fallback when the row has no text.
				case 4: {
					Intent intent = null;
					if (!shareAllowed)
						break;
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							String nowPlaying = formatNowPlaying(item1);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppColors.getName(this, themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG
							).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
					break;
				}
				// Stores the row as pending and shows the progress dialog. onPrepareDialog then
				// sees the pending item and starts the lookup.
				case 6:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							item1.type.isLiveStream();
							pendingTrackItem = item1;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				case 11:
					saveToCache(index);
					break;
				// Downloads through the bound cache service, without the two flags set. When
				// unbound, it sends a DOWNLOAD intent with AUTOPLAY false.
				case 12:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item1.url, false, false);
								break;
							}
							Intent cacheRequestIntent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							cacheRequestIntent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", item1.url);
							cacheRequestIntent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", false);
							startService(cacheRequestIntent);
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							cacheService.cancelDownload(item1.url);
						}
					}
					break;
				case 14:
				case 15:
					playFromCache(index);
					break;
				// Pause and stop act only when the row is the current track of the service's list.
				// Other rows are ignored.
				case 16:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// For the current track, the service seeks to 0 and, when the cache is bound, its
				// cache limit is set to 0. For other rows only the limit is set, and only when the
				// cache is bound. The rows are repainted after any change.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setLimit(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setLimit(playlist.getUri(index), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					deleteFromCache(index);
					break;
				default:
					handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		// Saves the list scroll position whenever the screen loses focus, so refreshList can
		// restore it.
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves everything onCreate reads back: the pending lookup, lastHtml, the dialog fields and
	 * flags, the refresh state and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing.
		// Otherwise the key is left out.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Back from the write-settings screen: if the permission is now granted and a request is
	 * pending, the flow continues to the storage permission step. If not, the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CAN_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingSoundType != -1 && pendingItemPosition != -1) {
						requestSetSound(pendingSoundType, pendingItemPosition);
					}
				} else {
					pendingSoundType = -1;
					pendingItemPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Grants are matched by the R_SET_ request code. The pending pair is cleared afterwards for
	 * every code, including ones the superclass handles.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case R_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case R_SET_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case R_SET_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingSoundType = -1;
		pendingItemPosition = -1;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button id. A back-press
	 * or outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the request, then sets the sound directly when storage permission is held. Otherwise
	 * it requests the permission, first through an explanation dialog when the platform suggests
	 * one. The result arrives in onRequestPermissionsResult, keyed by the sound type.
	 */
	private void requestSetSound(int soundType, int itemIndex) {
		pendingSoundType = soundType;
		pendingItemPosition = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation first; the permission is requested from the dialog.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int whichButton) {
							switch (whichButton) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingSoundType = -1;
									pendingItemPosition = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// pendingSoundType doubles as the request code here, so
									// onRequestPermissionsResult can tell which sound to set.
									ActivityCompat.requestPermissions(Audio59233.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingSoundType);
									break;
								default:
									pendingSoundType = -1;
									pendingItemPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingSoundType = -1;
							pendingItemPosition = -1;
						}
					}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
				// The callback method gets the result of the request.
			}
		} else {
			// Permission has already been granted
			switch (soundType) {
				case R_SET_RINGTONE:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case R_SET_NOTIFICATION:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case R_SET_ALARM:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingSoundType = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * Before API 23 (Build.VERSION_CODES.M), writing system settings needs no runtime grant, so
	 * the method returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the request, then offers to open this package's write-settings screen. OK launches it
	 * for a result, and every other outcome clears the request.
	 */
	private void requestWriteSettings(int soundType, int itemIndex) {
		pendingSoundType = soundType;
		pendingItemPosition = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
									int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingSoundType = -1;
							pendingItemPosition = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:net.mivorio.dev445584.app453630"));
							startActivityForResult(intent, REQUEST_CAN_WRITE_SETTINGS);
							break;
						default:
							pendingSoundType = -1;
							pendingItemPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingSoundType = -1;
					pendingItemPosition = -1;
				}
			}
		);
	}

	/**
	 * Treats a missing TelephonyManager as a phone, so only an explicit PHONE_TYPE_NONE hides the
	 * ringtone option.
	 */
	private boolean hasCellularPhone() {
		// TelephonyManager class instance
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Check phone type
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getSoundTypeName(int type) {
		String name;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Deletes through the bound cache service, or through a DELETE intent when unbound. A missing
	 * playlist or row does nothing.
	 */
	private void deleteFromCache(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				if (cacheService != null) {
					cacheService.deleteItem(item.url);
				} else {
					Intent cacheDeleteIntent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
					cacheDeleteIntent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", item.url);
					startService(cacheDeleteIntent);
				}
			}
		}
	}

	private void playFromCache(int index) {
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Unlike the download entry, this path passes true for the last download flag, and the intent
	 * fallback sets AUTOPLAY true. Live streams and items that cannot be cached are skipped.
	 */
	private void saveToCache(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				if (item.isCacheable() && !item.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(item.url, false, true);
					} else {
						Intent cacheRequestIntent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						cacheRequestIntent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", item.url);
						cacheRequestIntent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", true);
						startService(cacheRequestIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
		}
	}

	/**
	 * Runs on the seek bar's message queue every 1000 ms while the service is playing. Once
	 * playback stops, the next run ends the loop by not re-posting.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int i = audioService.getPosition();
					if (i != -1) {
						seekBar.setProgress(i);
						// If an orientation change occurs, our view won't be current unless
						// we get a reference to a view here.
						setCurrentTime(TimeFormatter.format(i));
					} else {
						seekBar.setProgress(i);
						setCurrentTime("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the current time label between visible and invisible. The Paused state
	 * starts it, and stopBlinking ends it and leaves the label visible.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn ? true : false;
			}
		}
	});

	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the service is bound-referenced and its playlist matches ours. Seek,
	 * transport and broadcast handling all depend on this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The label is looked up once and then cached, until onStop or rotation leaves the field stale
	 * or null.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text survives until a view
	 * exists.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The pause button shows only while playing and the service holds our playlist. For example, a
	 * playing state for another list shows the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying1) {
		boolean isPlaying = isPlaying1 && isPlayingCurrentPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;

	/**
	 * Reacts to service broadcasts only while the service plays our playlist. Broadcasts about
	 * other lists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED".equals(s)) {
					// The intent contains the state of the new track, so don't use audioService.getState()
					String state = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.STATE");
					intent.getIntExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
					// The STATE extra must be a PlaybackState name. valueOf throws when it is
					// anything else.
					AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
					switch (ps) {
						case Preparing:
							if (audioService != null) {
								String title = audioService.getNowPlayingText();
								setTrackTitle(title);
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;

						// Resets the bar and time label, and blanks the title unless it is null or
						// already shows no_track.
						case Stopped:
							if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();
							if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) blinkTimer.start();
							break;

						default:
							break;
					}
					// Every state change repaints the rows, so the adapter can redraw the current
					// track's indicator.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED".equals(s)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("net.mivorio.dev445584.app453630.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
					String nowPlayingText = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string. When the service is stopped and a
					// status is already shown, the new text is replaced by an empty title.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED".equals(s)) {
				} else if ("net.mivorio.dev445584.app453630.broadcast.ERROR".equals(s)) {
					String errorText = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitle(errorText);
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
			} else if ("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Hands newPlaylist to the service. If the service already has a different object that does
	 * not match, nothing changes. If it matches, the service's current track is carried over:
	 * first by its index, then by finding the current item in the new list, then by its URI. The
	 * service's player state is copied in too.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist origPlaylist = audioService.getPlaylist();
			if (origPlaylist != null) {
				Playlist.checkState();
				if (origPlaylist != newPlaylist) {
					if (!origPlaylist.matches(newPlaylist)) {
						return;
					}
					// Carry over the service's current track position.
					int position = origPlaylist.getCurrentIndex();
					// For example, if the old list's index 3 no longer holds the service's current
					// item, that item is searched for in the new list. An index of -1 leaves the
					// new list's own current index unchanged.
					if (position == -1 ||
							!AudioItem.areSame(
								origPlaylist.getItem(position),
								audioService.getCurrentItem()
							)) {
						AudioItem ai = audioService.getCurrentItem();
						if (ai != null) {
							position = newPlaylist.indexOf(ai);
							if (position == -1) {
								// Fall back on the URI.
								position = newPlaylist.indexOfUri(ai.url);
							}
						} else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Service has a new Playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Handles playlist manager results. A loaded or expanded playlist replaces the local one with
	 * the stored modes and is reconciled with the service. A load failure starts an expansion. An
	 * expanding error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is true when the service has no
				// list or its list matches the old local one, so the service is then given the new
				// list outright.
				boolean mustClear = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();
				Playlist p = Audio59233_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A freshly loaded playlist is saved again through savePlaylist.
					savePlaylist();
					if (mustClear) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) blinkTimer.start();
						}
					}
				}
			} else if ("net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If no usable saved copy exists, the playlist is expanded from the resources and
				// then saved.
				expandPlaylist();
			} else if ("net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean mustClear = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();
				Playlist p = Audio59233_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (mustClear) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus ps = PlaylistStatus.valueOf(statusString);
					switch (ps) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The manager takes the playlist through its static current slot, set just before the SAVE
	 * request that names the JSON file.
	 */
	private void savePlaylist() {
		Intent m_savePlaylistIntent = new Intent("net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.action.SAVE", null, this, Audio59233_PlaylistManager.class);
		m_savePlaylistIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59233_playlist.json");
		Audio59233_PlaylistManager.setCurrentPlaylist(playlist);
		startService(m_savePlaylistIntent);
	}

	/**
	 * Builds an empty template with the same settings onCreate uses and puts it in the manager's
	 * current slot. It then asks the manager to expand it from the four resource arrays and save
	 * the result. The spinner stays until an EXPANDED or ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent m_refreshPlaylistIntent = new Intent("net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio59233_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander =
			new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio59233/playlist_453630_445584_59233";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio59233_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		m_refreshPlaylistIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59233_track_files);
		m_refreshPlaylistIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59233_track_titles);
		m_refreshPlaylistIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59233_track_descriptions);
		m_refreshPlaylistIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59233_track_types);
		m_refreshPlaylistIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59233_playlist.json");
		m_refreshPlaylistIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(m_refreshPlaylistIntent);
		showRefreshAction();
	}

	/**
	 * maxAge is in milliseconds. A result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent m_loadPlaylistIntent = new Intent("net.mivorio.dev445584.app453630.Audio59233.PlaylistManager.action.LOAD", null, this, Audio59233_PlaylistManager.class);
		m_loadPlaylistIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", "Audio59233_playlist.json");
		m_loadPlaylistIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(m_loadPlaylistIntent);
	}

	/**
	 * Replaces the refresh icon with a progress view when the menu exists. Otherwise the request
	 * is deferred.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Builds the two managed dialogs. Cancelling the progress dialog stops a running lookup. The
	 * info dialog's view is inflated anew each time, and onPrepareDialog and onSaveInstanceState
	 * read it through trackInfoView.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancel metadata request if still going on.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
		}
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	/**
	 * onPrepareDialog runs on every showDialog. For the info dialog it fills the title and hides
	 * each section whose text is empty. For the progress dialog it starts the lookup for the
	 * pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title string.
					if (trackTitle == null || trackTitle.length() <= 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(trackTitle);
					}
				}
				View heading = null;
				View line = null;
				TextView text = null;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted, so it runs after layout, once the description
						// height is known.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, scrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Only start loader when needed.
				if (item.type.isLiveStream()) {
					if (differsFromLastHtml(item.url)) {
						pendingTrackItem = item;
						MetadataFetchTask listener1 = new MetadataFetchTask(new Audio59233_StreamInfoCallback(this, item));
						trackInfoTask = listener1;
						listener1.execute(new String[]{item.url});
					} else {
						handler.post(new Audio59233_StreamInfoFallback(this, item));
					}
				} else {
					pendingTrackItem = item;
					final TrackInfoListener listener = new Audio59233_TrackInfoListener(this, item);
					// Asset tracks are read through an AssetFileDescriptor, and other tracks
					// through RemoteTrackInfoTask with the URL.
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fn = item.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								// For example, folder audio and URL a.mp3 give the asset path
								// audio/a.mp3.
								fn = folder + "/" + fn;
							}
							AssetFileDescriptor afd = getAssets().openFd(fn);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio59233_StreamInfoFallback(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.url});
					}
				}
			} else {
				// With no pending item, the progress dialog removes itself on the next handler
				// turn.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}
}
