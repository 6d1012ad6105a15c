/*
 * Runs an audio player screen: it shows a track list, drives playback through a bound
 * AudioService, and reconciles per-track download state through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or requested from
 * Audio59310_PlaylistManager with LOAD, EXPAND and SAVE intents, whose results come back as
 * broadcasts to PlaylistManagerReceiver. Each result is then handed to the audio service by
 * checkPlaylistAgainstService. onStart binds both services and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters, so the two must stay paired. Shuffle and
 * repeat modes persist in a named preferences file, and ringtone-style actions pass through
 * write-settings and storage permission steps with the pending request held in fields.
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
 * Audio player activity.
 */
public class Audio59310
		extends MivorioActivity
		implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

	/**
	 * Set only in onServiceConnected from the binder's service reference and cleared in onDestroy;
	 * binding is asynchronous, so nearly every use is null-checked first.
	 */
	private AudioService mService;
	/**
	 * Assigned when the cache connection completes and cleared on disconnect and in onStop;
	 * CacheSyncTask and the download, cancel, restart and delete menu actions read it.
	 */
	private AudioCacheService mCacheService;
	private int mToolbarColor;
	/**
	 * Starts as STREAM and is re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType mPlayerType = PlayerType.STREAM;
	private AudioServiceReceiver mAudioServiceReceiver;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	/**
	 * Last text passed to setTrackTitle; saved to instance state so the title can be put back
	 * after recreation, and compared with the no_track string when playback stops.
	 */
	private String mStatusText;
	private View mTrackInfoView;
	/**
	 * Vertical scroll of the track-info dialog; reset to 0 for newly fetched info, captured in
	 * onSaveInstanceState while the dialog is showing, and reapplied by a posted scrollTo in
	 * onPrepareDialog.
	 */
	int mTrackInfoScrollY;
	/**
	 * These track-info strings are filled by fillTrackInfo or restored from the saved bundle;
	 * onPrepareDialog hides a section whose string is null or empty.
	 */
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Track whose information is being fetched; non-null means a lookup is in progress, and it is
	 * parcelled into instance state so a recreated activity can resume the progress dialog.
	 */
	AudioItem mGettingTrackInfo;
	/**
	 * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoLoader mTrackInfoTask;
	/**
	 * When a live stream's url equals this value, onPrepareDialog skips the network lookup and
	 * posts an empty result; the field is saved and restored with instance state, and volatile
	 * makes each write visible to reads on other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays call for the playlist manager route; onRestart and onStop
	 * reload, re-expand or save only when it is set.
	 */
	private boolean mPlaylistExpandable;
	private Playlist mPlaylist;
	private CacheStore mCacheLoader;
	private static boolean ENABLED = true;
	/**
	 * Static, so a single checker serves every instance of this activity; isParentReachable uses
	 * it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private TextView mTimeCurrentTextView;
	private TextView mTimeTotalTextView;
	private TextView mTrackTitleView;
	private SeekBar mSeekBar;
	/**
	 * When true, the next service connection or list refresh starts track 0 and clears it;
	 * onCreate sets it to false.
	 */
	private boolean mNeedsListRefresh;
	private ImageButton mPlay;
	private ImageButton mPause;
	protected RecyclerView recyclerView;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppColors, and share text uses it to name
	 * the app when no track text is available.
	 */
	int mDefaultTint = -1;
	private static final String PREFS = "net.mivorio.dev445584.app453630.AudioActivity";

	/**
	 * Request code and track index of a ringtone-type action waiting on a permission; -1 means
	 * none. They survive the rationale dialog and the system settings screen and are reset on
	 * every completion or refusal path.
	 */
	private int mPendingPermissionRequestCode = -1;
	private int mPendingItemIndex = -1;

	/**
	 * Codes 1 to 3 select ringtone, notification or alarm in both requestStorageAndSet and
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_PERMISSIONS_READ_SETTINGS_FOR_RINGTONE = 1;
	private static final int REQUEST_PERMISSIONS_READ_SETTINGS_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSIONS_READ_SETTINGS_FOR_ALARM_SOUND = 3;
	/**
	 * Result code for the system write-settings screen, kept apart from codes 1 to 3 so
	 * onActivityResult can tell it from a runtime permission request.
	 */
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	private static final String PLAYLIST_FILENAME = "Audio59310_playlist.json";
	private static final String CACHE_FILENAME = "Audio59310_cache.dat";
	/**
	 * 86,400,000 ms is 24 hours (86400000 / 1000 / 3600 = 24); passed to the playlist manager as
	 * the saved playlist's maximum age.
	 */
	private static final long PLAYLIST_MAX_AGE = 86400000L;

	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog's preparation is
	 * what starts a lookup.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Period for progressUpdater's reposting while audio plays.
	 */
	private static final int REFRESH_INTERVAL = 1000; // ms for updating views

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * The group id picks the action in onContextItemSelected and the item id carries the track
	 * index; onCreateTrackContextMenu adds only the info, ringtone, notification, alarm and share
	 * groups, while the rest are also handled there.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_START_FROM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * STATE_PLAYER, the list position and the current track index go to the activity's private
	 * preferences via getPreferences, while the two mode keys go to the PREFS file, so the values
	 * live in two separate stores.
	 */
	private static final String STATE_PLAYER = "playerState";
	private static final String PREF_LIST_POSITION = "listIndex";
	private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Keys for onSaveInstanceState and the restore block in onCreate; each must be written and
	 * read with the same type.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Remembers a spinner request made before the menu's refresh item existed; onCreateOptionsMenu
	 * starts the spinner once it finds the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * carried through instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment track info is shown until the dialog's OK or cancel; saved so
	 * recreation can reopen the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Refresh menu item, null when the menu is not built yet or has no refresh action; the spinner
	 * methods test it.
	 */
	private MenuItem refreshItem;
	protected LinearLayoutManager layoutManager;

	//<editor-fold desc="TrackListAdapter.TrackClickListener">
	@Override
	public final void onTrackClick(int itemIndex) {
		// Negative indices are ignored; otherwise the tapped row is started through startTrack.
		if (itemIndex >= 0) {
			startTrack(itemIndex);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}
	//</editor-fold>

	//<editor-fold desc="TrackListAdapter.TrackMenuListener">
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		// Each entry's item id is the track index, so onContextItemSelected can read it back with
		// getItemId; an index outside the playlist leaves the menu empty, and a null item drops
		// the info entry and uses a generic header.
		if (mPlaylist != null && mPlaylist.isValidIndex(itemIndex)) {
			AudioItem item = mPlaylist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only when the device reports a telephony radio, matching
			// the check setRingtone makes again later.
			if (mRingtoneEnabled && isPhoneCapable()) {
				menu.add(MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (mNotificationSoundEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (mAlarmSoundEnabled) {
				menu.add(MENU_GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (mShareTrackEnabled) {
				menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	//</editor-fold>

	//<editor-fold desc="Member Functions">
	private String formatNowPlaying(AudioItem item) {
		// Builds "title (artist, album, year)" from whichever parts are non-empty, adds the url
		// for url items, and wraps the result in the listening_to string. Example: title "Song",
		// artist "A", no album, year "1999" gives "Song (A, 1999)". With no title the url alone is
		// used, and an empty result returns "" so callers can fall back to the app name.
		String songName = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				songName = item.title;
				// The bracket is opened only when at least one of the three parts exists, so a
				// bare title gets no empty "()".
				if (haveArtist || haveAlbum || haveYear) {
					songName += " (";
					if (haveArtist) {
						songName += artist;
						if (haveAlbum) {
							songName += ", " + album;
						}
						if (haveYear) {
							songName += ", " + year;
						}
					}
					else {
						if (haveAlbum) {
							songName += album;
							if (haveYear) {
								songName += ", " + year;
							}
						}
						else if (haveYear) {
							songName += year;
						}
					}
					songName += ")";
				}
				// Url items get their address after a space, so a shared text still points at the
				// stream when metadata is present.
				if (item.isUrl()) {
					if (songName.length() > 0) {
						songName += " ";
					}
					songName += item.url;
				}
			}
			else if (item.url != null && item.url.length() > 0) {
				songName = item.url;
			}
		}

		// Empty stays empty rather than being formatted into the resource string, which lets
		// callers test length() == 0.
		return songName.length() > 0 ? getString(R.string.listening_to, songName) : "";
	}

	/**
	 * Records the pending code and index first, because a runtime permission result arrives later
	 * in onRequestPermissionsResult, which reads mPendingItemIndex. With storage already granted
	 * it dispatches straight to setRingtone by request code and clears the pending values.
	 */
	private void requestStorageAndSet(int requestCode, int itemIndex) {
		mPendingPermissionRequestCode = requestCode;
		mPendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When the system says a rationale is due, the user first sees an explanation; OK
				// requests the permission with the stored code, while Cancel or dismissing clears
				// the pending fields so a stale index is never reused.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int buttonId) {
								switch (buttonId) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio59310.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												mPendingPermissionRequestCode);
										break;

									default:
										mPendingPermissionRequestCode = -1;
										mPendingItemIndex = -1;
										break;
								}
							}

						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								mPendingPermissionRequestCode = -1;
								mPendingItemIndex = -1;
							}
						});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Permission already held: codes 1 to 3 map to the three RingtoneManager types, and
			// any other code does nothing.
			switch (requestCode) {
				case REQUEST_PERMISSIONS_READ_SETTINGS_FOR_RINGTONE:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_PERMISSIONS_READ_SETTINGS_FOR_NOTIFICATION_SOUND:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_PERMISSIONS_READ_SETTINGS_FOR_ALARM_SOUND:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			mPendingPermissionRequestCode = -1;
			mPendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file no older than maxAge; the outcome
	 * returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.action.LOAD", null, this,
				Audio59310_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * One listener serves both OK and Cancel, so it tells them apart by buttonId; back or touching
	 * outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Clears the task fields and then, through the handler on the activity's thread, swaps the
	 * progress dialog for the info dialog with scrolling reset to the top.
	 */
	private void showTrackInfo(final AudioItem track, final ShoutcastInfo result) {
		mTrackInfoTask = null;
		mGettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(track, result);
					mTrackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(track.url);
				}

			});
		}
	}

	/**
	 * With a non-empty ShoutcastInfo (compared by reference with ShoutcastInfo.empty()) the
	 * stream's title is appended after a blank line and a status block lists online state,
	 * listeners, peak, maximum and bitrate one per line. Artist, album and year are always
	 * cleared, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem track, ShoutcastInfo result) {
		if (result != null && result != ShoutcastInfo.empty()) {
			String lineSep = System.getProperty("line.separator");
			if (result.getTitle().length() > 0) {
				mTrackInfoTitle = track.title + lineSep + lineSep + result.getTitle();
			}
			else {
				mTrackInfoTitle = track.title;
			}
			// A non-zero streamStatus is reported as online, zero as offline.
			mTrackInfoShoutcast = (result.streamStatus != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)) + lineSep
					+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
					+ lineSep + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
					+ getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
					+ getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
			mTrackInfoTitle = track.title;
			mTrackInfoShoutcast = "";
		}
		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";
		mTrackInfoDescription = track.description;
	}

	/**
	 * Package-visible route into showTrackInfo.
	 */
	void populateTrackInfo(AudioItem track, ShoutcastInfo result) {
		showTrackInfo(track, result);
	}

	/**
	 * Drops the lookup references without touching any dialog.
	 */
	void setCurrentAudio() {
		mTrackInfoTask = null;
		mGettingTrackInfo = null;
	}

	/** The dialog shows the new fields from the top. */
	void loadAlbumArt() {
		mTrackInfoScrollY = 0;
	}

	/**
	 * Removing the dialog makes the next showDialog rebuild it through onCreateDialog with a fresh
	 * view.
	 */
	void prepareDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * A null path gives false, so a track without a url is treated like a known failing address.
	 */
	private boolean differsFromLastBadHtml(String path) {
		return path != null && !path.equals(lastBadHtml);
	}

	/**
	 * Feature switches read by the context menu builder and its handlers; each starts enabled.
	 */
	private boolean mRingtoneEnabled = true;
	private boolean mNotificationSoundEnabled = true;
	private boolean mAlarmSoundEnabled = true;
	private boolean mShareTrackEnabled = true;
	private boolean mShowShareOption = true;

	/**
	 * One Toast is reused so a new message replaces the one showing instead of queueing behind it.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Explains, then opens the system screen that grants this package write-settings access; the
	 * return lands in onActivityResult under REQUEST_PERMISSION_WRITE_SETTINGS, which continues
	 * with the stored code and index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		mPendingPermissionRequestCode = requestCode;
		mPendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int buttonId) {
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev445584.app453630"));
								startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
								break;

							default:
								mPendingPermissionRequestCode = -1;
								mPendingItemIndex = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						mPendingPermissionRequestCode = -1;
						mPendingItemIndex = -1;
					}
				});
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, persists it and
	 * optionally toasts. When both refer to the same playlist, the first shuffle makes
	 * hasSameOrder true, so the service copy is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (mPlaylist != null) {
			mPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				mPlaylist.shuffle();
			}
		}
		Playlist playlist = null;
		if (mService != null) {
			playlist = mService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (mPlaylist != null ? !playlist.hasSameOrder(mPlaylist) : true)) {
				playlist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// commit writes synchronously, so getShuffleMode called right after reads the new value.
		SharedPreferences prefs = getSharedPreferences(PREFS, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Initial icon colors, used until applyThemeColors runs at the end of onCreate and replaces
	 * both.
	 */
	private int mActiveIconColor = -536870913;
	private int mInactiveIconColor = -536870913;

	/**
	 * OFF and unknown modes show the plain icon in the inactive color; ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(mInactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(mActiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The SRC_IN filter on the next line replaces this one, so the active icon
					// color is what shows.
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(mActiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(mInactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service through its setter and to the activity's playlist directly,
	 * updates the icon, persists the name to PREFS and optionally toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (mService != null) {
			mService.setRepeatMode(mode);
		}
		if (mPlaylist != null) {
			mPlaylist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS, 0);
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

	/**
	 * Reads both modes back from preferences, so the icons match what was last persisted.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Bound flips only on connection, while requested flips as soon as bindService is called;
	 * onStop unbinds when either is set, so a bind still in flight is released too.
	 */
	private boolean mAudioServiceBound = false;
	private boolean mAudioBindRequested = false;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is a ServiceBinder whose service reference is read and cast to
			// AudioService.
			mService = (AudioService) ((ServiceBinder) binder).service.get();
			mAudioServiceBound = true;
			// Connecting is the first moment seek state is available; setupSeekBar enables the bar
			// only if the service's playlist matches this one.
			setupSeekBar();
			if (mService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Reconciles playlists: a non-empty service playlist that matches this one replaces
			// the activity's instance so both share one object and its state, and the adapter is
			// pointed at it; an empty service receives this activity's list. Autoplay is turned
			// off in both cases.
			if (mPlaylist != null && mService != null) {
				Playlist pl = mService.getPlaylist();
				if (pl != null && pl.size() != 0) {
					if (mPlaylist.matches(pl)) {
						mPlaylist = pl;
						mService.startPosition = 0;
						mService.setAutoPlay(false);

						// Update the adapter
						TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
						if (trackListAdapter != null) {
							trackListAdapter.setPlaylist(pl);
						}
					}
				}
				else {
					mService.setPlaylist(mPlaylist);
					mService.startPosition = 0;
					mService.setAutoPlay(false);
				}
				if (mNeedsListRefresh) {
					startTrack(0);
					mNeedsListRefresh = false;
				}
			}
			// Runs even when no playlist was reconciled, so the icons always show the persisted
			// modes after connecting.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			mAudioServiceBound = false;
		}
	};

	private boolean mCacheServiceBound = false;

	private ServiceConnection mCacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Loads the cache index from CACHE_FILENAME, then starts CacheSyncTask to reconcile
			// each cached entry with the playlist and the player.
			mCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			mCacheServiceBound = true;
			mCacheService.loadCache(CACHE_FILENAME);
			mCacheSyncTask = new CacheSyncTask();
			mCacheSyncTask.host = Audio59310.this;
			mCacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			mCacheServiceBound = false;
			mCacheService = null;
			mCacheLoader = null;
		}
	};

	/**
	 * Pause shows only when playing and the service's playlist matches this one, otherwise Play.
	 * Example: the service playing another screen's playlist gives isCurrent false, so Play stays
	 * visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Show the Pause button only while the current playlist is playing.
		boolean isCurrent = isPlaying && isPlayingCurrentPlaylist();

		if (mPlay == null) {
			mPlay = (ImageButton) findViewById(R.id.play);
		}
		if (mPlay != null) {
			if (isCurrent) {
				mPlay.setVisibility(View.GONE);
			}
			else {
				mPlay.setVisibility(View.VISIBLE);
			}
		}
		if (mPause == null) {
			mPause = (ImageButton) findViewById(R.id.pause);
		}
		if (mPause != null) {
			if (isCurrent) {
				mPause.setVisibility(View.VISIBLE);
			}
			else {
				mPause.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each run flips the current-time text between visible and invisible, so repeated runs make it
	 * blink while playback is paused.
	 */
	private BlinkController mBlinkController = new BlinkController(new Runnable() {

		@Override
		public final void run() {
			if (mTimeCurrentTextView != null) {
				if (mBlinkVisible) {
					mTimeCurrentTextView.setVisibility(View.VISIBLE);
				}
				else {
					mTimeCurrentTextView.setVisibility(View.INVISIBLE);
				}
				mBlinkVisible = !mBlinkVisible;
			}
		}

	});

	private boolean mBlinkVisible = false;

	private void startBlinking() {
		if (mBlinkController != null) {
			mBlinkController.start();
		}
	}

	/**
	 * Forces the text visible after stopping, so it never stays hidden halfway through a blink.
	 */
	private void stopBlinking() {
		if (mBlinkController != null && mTimeCurrentTextView != null) {
			mBlinkController.stop();
			mTimeCurrentTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when the service exists and its playlist matches this activity's, whether or not audio
	 * is actually playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return mService != null && mPlaylist != null && mPlaylist.matches(mService.getPlaylist());
	}

	//<editor-fold desc="Updating Views and Menus">
	private void setCurrentTimeText(String text) {
		// The view is looked up once and cached; onStop clears the title and seek bar caches but
		// not this one.
		if (mTimeCurrentTextView == null) {
			mTimeCurrentTextView = (TextView) findViewById(R.id.time_current);
		}
		if (mTimeCurrentTextView != null) {
			mTimeCurrentTextView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (mTimeTotalTextView == null) {
			mTimeTotalTextView = (TextView) findViewById(R.id.time_total);
		}
		if (mTimeTotalTextView != null) {
			mTimeTotalTextView.setText(text);
		}
	}

	/**
	 * Zeroes the bar and shows "0:00" without touching the total time.
	 */
	private void resetProgress() {
		if (mSeekBar == null) {
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (mSeekBar != null) {
			mSeekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * colorOverride -1 means take the toolbar theme's text color; any other value, such as the
	 * swatch color from onToolbarSwatchReady, is used directly. The inactive color is derived from
	 * the active one when the theme attribute exists, otherwise the two are equal.
	 */
	private void applyThemeColors(int colorOverride) {
		// Compute the colors of things.
		if (colorOverride == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				mActiveIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			mActiveIconColor = colorOverride;
		}
		mInactiveIconColor = mActiveIconColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			mInactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					mActiveIconColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(mActiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(mActiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(mActiveIconColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(mActiveIconColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(mActiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(mActiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		// The mode indicators start in the inactive color; updateShuffleIndicator and
		// updateRepeatIndicator switch them to active when a mode is on.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(mInactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(mInactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(mActiveIconColor);
		}
	}
	//</editor-fold>

	private void setRingtone(int index, int type) {
		// Verify that the device has an external storage card
		String state = Environment.getExternalStorageState();
		// Requires mounted external storage, a playlist, a valid index, a non-live track and, for
		// the ringtone type, a telephony radio; each failed check shows its own long toast.
		// Passing all of them hands item, folder and type to SetRingtoneService, whose outcome
		// comes back to SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (mPlaylist != null) {
				AudioItem item = null;
				if (mPlaylist.isValidIndex(index)) {
					item = mPlaylist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast toast = Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG);
						toast.show();
					}
					else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG);
						toast.show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_FOLDER",
								mPlaylist.folder);
						intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Created during field initialisation, so it posts to the thread that constructs the activity,
	 * which is the main thread.
	 */
	private final Handler handler = new Handler();

	private static String getEventKey() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int type) {
		String typeName;
		// Only the three RingtoneManager types are accepted; any other value throws, and every
		// caller in this class passes one of the three.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it active; the other modes reset the
	 * drawable and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(mInactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(mActiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(mInactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setTrackTitle(String text) {
		// The text is recorded even when the view is missing, so onSaveInstanceState can still
		// keep it.
		mStatusText = text;
		if (mTrackTitleView == null) {
			mTrackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (mTrackTitleView != null) {
			mTrackTitleView.setText(text);
		}
	}

	/**
	 * Registers an empty playlist shell (path, modes and owner class) as the manager's current
	 * playlist, then asks the manager to fill it from the four resource arrays and save it. The
	 * PLAYLIST_EXPANDED broadcast brings the result, and the refresh spinner runs until then or
	 * until an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio59310_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio59310/playlist_453630_445584_59310";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Audio59310_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio59310_track_files);
		intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio59310_track_titles);
		intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio59310_track_descriptions);
		intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio59310_track_types);
		intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/** Create playlistView */
	private void refreshPlaylistView() {
		// Creates the adapter on first use and otherwise only swaps its playlist, then scrolls to
		// the row saved by saveListPosition in the activity's private preferences.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				TrackListAdapter trackListAdapter = new TrackListAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio59310);
				recyclerView.setAdapter(trackListAdapter);
			}
			else {
				// Just update the adapter
				TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
				if (trackListAdapter != null) {
					trackListAdapter.setPlaylist(mPlaylist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int playlistPos = prefs.getInt(PREF_LIST_POSITION, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(playlistPos);
				}
			}

			// Starts track 0 when the service is stopped, or paused on a different playlist; a
			// playing service, or one paused on this list, is left alone.
			if (mNeedsListRefresh && mPlaylist != null && mService != null) {
				boolean isMatchingPlaylistPlaying = mPlaylist.matches(mService.getPlaylist());
				if (mService.isStopped()) {
					startTrack(0);
				}
				else if (mService.isPaused() && !isMatchingPlaylistPlaying) {
					startTrack(0);
				}
				mNeedsListRefresh = false;
			}
		}
	}

	/**
	 * Moves the playlist cursor, then plays only if the adapter has an item at that index and the
	 * service is known. The play intent is sent with startService before binding, so the service
	 * runs as a started service, not only while bound.
	 */
	private void startTrack(int index) {
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && mService != null) {
			mService.setPlaylist(mPlaylist);
			mService.startPosition = 0;
			mService.setAutoPlay(false);
			Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
			intent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes setupSeekBar fetch the now-playing text again,
			// because it sets the title only when this field is null.
			mTrackTitleView = null;
			// When not yet bound, the same intent is used to bind and onServiceConnected calls
			// setupSeekBar; otherwise the bar is refreshed at once.
			if (!mAudioServiceBound) {
				mAudioBindRequested = true;
				bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				setupSeekBar();
			}
		}
	}

	/**
	 * The stored name is parsed with valueOf, which throws for an unknown name; nothing stored
	 * gives "OFF" and so OFF. The playlist and service fallbacks run only when the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS, 0);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (mPlaylist != null) {
				mode = mPlaylist.repeatMode;
			}
			else if (mService != null) {
				mode = mService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
	 * resort.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS, 0);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (mPlaylist != null) {
				mode = mPlaylist.shuffleMode;
			}
			else if (mService != null) {
				mode = mService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible such as with an empty
	 * list, together with the player state and current index. Called from onPause and before a
	 * manual refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int savedListPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (savedListPosition == RecyclerView.NO_POSITION) {
				savedListPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_POSITION, savedListPosition);
					if (mPlaylist != null) {
						editor.putString(STATE_PLAYER, mPlaylist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK_INDEX, mPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	//</editor-fold>

	//<editor-fold desc="Lifecycle Overrides">
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the music controls stub, wires every control to this activity's onClick, sets
		// up the list, restores state and then starts or builds the playlist.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio59310_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id written in its own layout instead of
			// assigning one.
			musicControls.setInflatedId(ViewStub.NO_ID);
			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (mPlay == null) {
			mPlay = (ImageButton) findViewById(R.id.play);
		}
		if (mPlay != null) {
			mPlay.setOnClickListener(this);
		}
		if (mPause == null) {
			mPause = (ImageButton) findViewById(R.id.pause);
		}
		if (mPause != null) {
			mPause.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// recyclerView is assumed present from here on; startTrack and the list refresh calls
		// dereference it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (mDefaultTint == -1) {
			mDefaultTint = AppColors.getDefaultColor(this);
		}
		boolean restoringTrackInfo;
		// Restores the dialog, lookup, title, spinner and expandability state saved by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			mGettingTrackInfo = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// Track info counts as being restored when either a lookup was running or the info
			// dialog was up.
			restoringTrackInfo = mGettingTrackInfo != null ? true : showingTrackInfo;
			mTrackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			mTrackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			mTrackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			mTrackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			mTrackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			mTrackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			mTrackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			mStatusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// Putting the title back through setTrackTitle restores the text on screen as well as
			// the field.
			if (mStatusText != null) {
				setTrackTitle(mStatusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			mPlaylistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		else {
			restoringTrackInfo = false;
		}
		// Cleared here, so only code that later sets it asks for track 0 to start.
		mNeedsListRefresh = false;

		// With the manager idle, an expandable playlist is loaded from the saved file and arrives
		// later by broadcast; a fixed one is built at once from the resource arrays and shown.
		if (!Audio59310_PlaylistManager.isLoadingOrExpanding(this)) {
			mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio59310_track_types,
					R.array.Audio59310_track_files);
			if (mPlaylistExpandable) {
				needRefreshAction = true;
				// A maximum age of 24 hours normally, 0 while track info is shown or being
				// restored.
				long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? PLAYLIST_MAX_AGE : 0L;
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio59310/playlist_453630_445584_59310";
				Playlist.PlaylistExpander populated = expander.addTracks(this,
						R.array.Audio59310_track_files,
						R.array.Audio59310_track_titles,
						R.array.Audio59310_track_descriptions,
						R.array.Audio59310_track_types);
				populated.expandMode = Playlist.ExpandMode.AUTOMATIC;
				populated.shuffleMode = getShuffleMode();
				populated.repeatMode = getRepeatMode();
				populated.ownerClassName = this.getClass().getName();
				mPlaylist = populated.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				needRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this,
						R.array.Audio59310_track_types, R.array.Audio59310_track_files);
			}
			if (Audio59310_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Force volume to music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, banner);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			mDisplayRotation = display.getRotation();
		}
		// Theme default colors for the controls; the toolbar swatch may replace them later through
		// onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	private int mDisplayRotation = -1;

	@Override
	protected void onStart() {
		super.onStart();
		// Binds the audio service with a START intent unless it is already bound or a bind is
		// pending, binds the cache service, registers receivers that are null, and sets up the
		// seek bar.
		mPlayerType = PodcastPreferences.getPlayerType(this);
		if (!mAudioServiceBound && !mAudioBindRequested) {
			mAudioBindRequested = true;

			Intent intent = new Intent("net.mivorio.dev445584.app453630.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
		if (!mCacheServiceBound) {
			// Unlike the audio flag, this is taken from bindService's return value, so it means
			// the bind was accepted rather than that it has connected.
			mCacheServiceBound = bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered only when null, and onStop nulls them after unregistering, so
		// repeated start and stop never double-register.
		if (mAudioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev445584.app453630.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null) {
				registerLocalReceiver(this, mAudioServiceReceiver, filter);
			}
		}
		if (mSetRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev445584.app453630.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (mSetRingtoneReceiver != null) {
				registerLocalReceiver(this, mSetRingtoneReceiver, filter);
			}
		}
		if (mPlaylistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null) {
				registerLocalReceiver(this, mPlaylistManagerReceiver, filter);
			}
		}
		// Before any connection this leaves the bar disabled, because setupSeekBar needs a service
		// on the current playlist.
		setupSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
		// expansion, and a SAVED status reloads the file with the 24-hour limit.
		if (mPlaylistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio59310_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Storing the list position here means it is kept before stop, configuration changes or
		// process death.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// The lookup track is stored only when present; the scroll offset is captured only while
		// the info dialog and its view exist.
		super.onSaveInstanceState(state);
		if (mGettingTrackInfo != null) {
			state.putParcelable(STATE_GETTING_TRACK_INFO, mGettingTrackInfo);
		}
		state.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && mTrackInfoView != null) {
			View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				mTrackInfoScrollY = scrollView.getScrollY();
				state.putInt(STATE_TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
			}
		}
		state.putString(STATE_TRACK_INFO_TITLE, mTrackInfoTitle);
		state.putString(STATE_TRACK_INFO_ALBUM, mTrackInfoAlbum);
		state.putString(STATE_TRACK_INFO_ARTIST, mTrackInfoArtist);
		state.putString(STATE_TRACK_INFO_YEAR, mTrackInfoYear);
		state.putString(STATE_TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
		state.putString(STATE_TRACK_INFO_DESCRIPTION, mTrackInfoDescription);
		state.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, mPlaylistExpandable);
		state.putString(STATE_STATUS_TEXT, mStatusText);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves only when the manager is neither saving nor expanding, so a save cannot overlap
		// the manager's own pending write.
		if (mPlaylistExpandable && !Audio59310_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling stops the background loop at its next isCancelled check and suppresses
		// onPostExecute's list refresh.
		if (mCacheSyncTask != null) {
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}
		// Unbinding happens once a bind was requested, connected or not.
		if (mAudioServiceBound || mAudioBindRequested) {
			unbindService(mConnection);
			mAudioServiceBound = false;
			mAudioBindRequested = false;
		}
		if (mCacheServiceBound) {
			unbindService(mCacheConnection);
			mCacheServiceBound = false;
			mCacheService = null;
		}
		if (mAudioServiceReceiver != null) {
			unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
		if (mSetRingtoneReceiver != null) {
			unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}
		if (mPlaylistManagerReceiver != null) {
			unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}
		// The cached views are dropped so the next onStart looks them up again.
		mTrackTitleView = null;
		mSeekBar = null;
		// Also clears startProgressWhenReady, so a spinner request does not outlive this stop.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
		// A background of -1 leaves the controls' background alone; the text color always goes to
		// applyThemeColors, where -1 again means the theme default.
		if (backgroundColor != -1) {
			mToolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(mToolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio59310_activity_title);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && mTrackInfoView != null) {
					TextView titleView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
							titleView.setText(mTrackInfoTitle);
						}
						else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
					View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
					if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(mTrackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
					View albumLine = mTrackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
					if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(mTrackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
					View yearLine = mTrackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
					if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(mTrackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
					if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(mTrackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
					if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(mTrackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text is laid out; an
								// earlier scrollTo could be limited by the old content height.
								scrollView.post(new Runnable() {

									@Override
									public final void run() {
										scrollView.scrollTo(0, mTrackInfoScrollY);
									}

								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Showing the progress dialog is what starts the lookup. Live streams use
			// MetadataFetchTask unless the url matches lastBadHtml, in which case an empty result
			// is posted; other tracks read an asset file descriptor or fetch remotely, and a
			// failed asset open also posts an empty result.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem track = mGettingTrackInfo;
				if (track != null) {
					if (track.type.isLiveStream()) {
						if (differsFromLastBadHtml(track.url)) {
							mGettingTrackInfo = track;
							MetadataFetchTask task = new MetadataFetchTask(new TrackLookupListener(this, track));
							mTrackInfoTask = task;
							task.execute(new String[]{track.url});
						}
						else {
							handler.post(new EmptyTrackInfoTask(this, track));
						}
					}
					else {
						mGettingTrackInfo = track;
						TrackInfoListener callback = new TrackInfoCallback(this, track);
						if (track.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
							mTrackInfoTask = task;
							try {
								String path = track.url;
								String folderName = mPlaylist != null ? mPlaylist.folder : null;
								// Assets live under the playlist folder when one is set; folder
								// "music" and url "a.mp3" open "music/a.mp3", and a null or empty
								// folder opens "a.mp3".
								String assetPath = folderName != null && !"".equals(folderName)
										? folderName + "/" + path : path;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							}
							catch (IOException e) {
								e.printStackTrace();
								mTrackInfoTask = null;
								mGettingTrackInfo = null;
								if (handler != null) {
									handler.post(new EmptyTrackInfoTask(this, track));
								}
							}
						}
						else {
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
							mTrackInfoTask = task;
							task.execute(new String[]{track.url});
						}
					}
				}
				else if (handler != null) {
					// With no track to look up, the removal is posted rather than done inside
					// onPrepareDialog, so the dialog is already on screen when it goes away.
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}

					});
				}
				break;
			}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept for onPrepareDialog and for saving the scroll offset;
				// both the OK button and cancelling clear showingTrackInfo.
				mTrackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(mTrackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int buttonId) {
								showingTrackInfo = false;
							}

						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling cancels the task, clears the lookup fields and removes the dialog;
				// with no task running, cancelling only dismisses it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						if (mTrackInfoTask != null) {
							mTrackInfoTask.cancel(true);
							mTrackInfoTask = null;
							mGettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// mShowShareOption starts true, so by default the share item is pinned to the toolbar with
		// the share icon.
		if (mShowShareOption) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set; a spinner requested before
		// the menu existed starts once the item is found.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the parent class's three-argument overload, not the platform method.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any running lookup so it does not report into a destroyed activity; the service
		// reference is dropped as well.
		if (mTrackInfoTask != null) {
			mTrackInfoTask.cancel(true);
			mTrackInfoTask = null;
		}
		mGettingTrackInfo = null;
		mService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Shuffle items report false, so the parent class also sees them after the mode is
		// changed.
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				handled = true;
				break;
			}

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share: {
				// Prefers the service's now-playing text when it is prepared and the text is not
				// the no_track placeholder, adding the url for url items; otherwise formats the
				// playlist's current item; failing both, shares a message naming the app.
				String songName = "";
				if (mService != null && mService.isPrepared()) {
					String nowPlaying = mService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						songName = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = mService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (songName.length() > 0) {
							songName += " ";
						}
						songName += currentItem.url;
					}
				}
				else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
					songName = formatNowPlaying(mPlaylist.getCurrentItem());
				}
				if (songName.length() == 0) {
					songName = getString(R.string.listening_to, AppColors.getName(this, mDefaultTint));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, songName);
				this.startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (mService != null) {
					startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		// Items handled here never reach the parent class.
		return handled || super.onOptionsItemSelected(item);
	}
	//</editor-fold>

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio item that matches each persisted mode, so the submenus open showing the
		// current choice.
		MenuItem mode = menu.findItem(R.id.shuffle_mode);
		if (mode != null) {
			SubMenu submenu = mode.getSubMenu();
			if (submenu != null) {
				MenuItem item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu submenu = repeatMode.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode2 = getRepeatMode();
				int itemId;
				switch (mode2) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// A grant calls setRingtone with the stored index; a refusal or an empty result array does
		// nothing further.
		switch (requestCode) {
			case REQUEST_PERMISSIONS_READ_SETTINGS_FOR_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted.
					setRingtone(mPendingItemIndex, RingtoneManager.TYPE_RINGTONE);

				}
				break;
			}

			case REQUEST_PERMISSIONS_READ_SETTINGS_FOR_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted.
					setRingtone(mPendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);

				}
				break;
			}
			case REQUEST_PERMISSIONS_READ_SETTINGS_FOR_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted.
					setRingtone(mPendingItemIndex, RingtoneManager.TYPE_ALARM);

				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending values are cleared for every code, including those passed to the parent
		// class.
		mPendingPermissionRequestCode = -1;
		mPendingItemIndex = -1;
	}

	//<editor-fold desc="Event Listeners">
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// The service receives this playlist before the play intent, so TRACK_INDEX (the
			// current index, or 0 with no playlist) refers to this list.
			if (id == R.id.play) {
				if (mService != null) {
					mService.setPlaylist(mPlaylist);
					mService.startPosition = 0;
					Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
					intent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX",
							mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (mService != null) {
					startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (mService != null) {
					startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service is on this playlist it steps tracks itself; otherwise only the
				// activity's cursor moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(mService.getPreviousAction(), null, this, mService.getClass()));
				}
				else if (mPlaylist != null) {
					mPlaylist.previous();
					// Refresh track list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(mService.getNextAction(), null, this, mService.getClass()));
				}
				else if (mPlaylist != null) {
					mPlaylist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle based on the persisted mode and toasts
				// the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}
	//</editor-fold>

	// Whether the track at the given path has a cached local file.
	private boolean isTrackSet(final String path) {
		// Reads mCacheService once into a local so a concurrent disconnect cannot null it between
		// the checks; true only when a cache path exists on disk for a non-empty path.
		final AudioCacheService cacheService = mCacheService;
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getPath(path)).exists();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
		boolean handled;
		// An item id of -1 is passed to the parent class; otherwise the item id is the track index
		// and the group id picks the action.
		if (menuItemId != -1) {
			switch (item.getGroupId()) {
				case MENU_GROUP_RINGTONE:
					if (mRingtoneEnabled) {
						// The write-settings grant is checked first, then storage; without the
						// grant the user is sent to the system settings screen and the request
						// continues in onActivityResult.
						if (canWriteSettings()) {
							requestStorageAndSet(REQUEST_PERMISSIONS_READ_SETTINGS_FOR_RINGTONE, menuItemId);
							break;
						}
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_READ_SETTINGS_FOR_RINGTONE, menuItemId);
					}
					break;

				case MENU_GROUP_NOTIFICATION:
					if (mNotificationSoundEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(REQUEST_PERMISSIONS_READ_SETTINGS_FOR_NOTIFICATION_SOUND, menuItemId);
							break;
						}
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_READ_SETTINGS_FOR_NOTIFICATION_SOUND,
								menuItemId);
					}
					break;

				case MENU_GROUP_ALARM:
					if (mAlarmSoundEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(REQUEST_PERMISSIONS_READ_SETTINGS_FOR_ALARM_SOUND, menuItemId);
							break;
						}
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_READ_SETTINGS_FOR_ALARM_SOUND, menuItemId);
					}
					break;

				case MENU_GROUP_SHARE:
					if (mShareTrackEnabled) {
						Intent intent;
						// Shares the formatted track text, falling back to the app name; a missing
						// playlist or item shows an error toast instead.
						if (mPlaylist != null) {
							AudioItem track = mPlaylist.getItem(menuItemId);
							if (track != null) {
								String songName = formatNowPlaying(track);
								if (songName.length() == 0) {
									songName = getString(R.string.listening_to,
											AppColors.getName(this, mDefaultTint));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, songName);
							}
							else {
								Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG);
								toast.show();
								intent = null;
							}
						}
						else {
							Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
							intent = null;
						}
						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;

				case MENU_GROUP_INFO:
					if (mPlaylist != null) {
						AudioItem track = mPlaylist.getItem(menuItemId);
						if (track != null) {
							track.type.isLiveStream();
							// The track is recorded before showDialog because onPrepareDialog
							// reads it to start the lookup.
							mGettingTrackInfo = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					// Only cacheable, non-live tracks are downloaded; with the cache service bound
					// the download is started directly, otherwise through a DOWNLOAD intent with
					// AUTOPLAY true.
					if (mPlaylist != null) {
						AudioItem track = mPlaylist.getItem(menuItemId);
						if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
							if (mCacheService != null) {
								mCacheService.download(track.url, false, true);
							}
							else {
								Intent intent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", track.url);
								intent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case MENU_GROUP_DOWNLOAD:
					// Same as the previous case, with autoplay off in both the direct call and the
					// intent.
					if (mPlaylist != null) {
						AudioItem track = mPlaylist.getItem(menuItemId);
						if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
							if (mCacheService != null) {
								mCacheService.download(track.url, false, false);
								break;
							}
							Intent intent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", track.url);
							intent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;

				case MENU_GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if (mPlaylist != null && mCacheService != null) {
						AudioItem track = mPlaylist.getItem(menuItemId);
						if (track != null) {
							mCacheService.cancelDownload(track.url);
						}
					}
					break;

				case MENU_GROUP_START_FROM:
					startTrack(menuItemId);
					getEventKey();
					getActivityTitleForAnalytics();
					break;

				case MENU_GROUP_PLAY:
					startTrack(menuItemId);
					getEventKey();
					getActivityTitleForAnalytics();
					break;

				case MENU_GROUP_PAUSE:
					// Pause and stop act only when the service is on this playlist and the chosen
					// row is its current track.
					if (mService != null && mPlaylist != null
							&& mPlaylist.matches(mService.getPlaylist())
							&& mPlaylist.isCurrentIndex(menuItemId)) {
						mService.startPosition = 0;
						mService.setAutoPlay(false);
						startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
					}
					break;

				case MENU_GROUP_STOP:
					if (mService != null && mPlaylist != null
							&& mPlaylist.matches(mService.getPlaylist())
							&& mPlaylist.isCurrentIndex(menuItemId)) {
						mService.startPosition = 0;
						mService.setAutoPlay(false);
						startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
					}
					break;

				case MENU_GROUP_RESTART:
					// Rewinds the current track of a matching playlist and resets its cache limit;
					// for any other track only the cache limit is reset, which needs the cache
					// service. The rows are redrawn only when something changed.
					if (mService != null && mPlaylist != null) {
						boolean updated;
						if (mPlaylist.matches(mService.getPlaylist()) && mPlaylist.isCurrentIndex(menuItemId)) {
							mService.startPosition = 0;
							mService.setAutoPlay(false);
							mService.seekTo(0);
							if (mCacheService != null) {
								mCacheService.setLimit(mPlaylist.getUri(menuItemId), 0);
							}
							updated = true;
						}
						else if (mCacheService != null) {
							mCacheService.setLimit(mPlaylist.getUri(menuItemId), 0);
							updated = true;
						}
						else {
							updated = false;
						}
						if (updated) {
							// Refresh track list
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case MENU_GROUP_DELETE:
					// Deletes through the bound cache service when available, otherwise through a
					// DELETE intent to the same service.
					if (mPlaylist != null) {
						AudioItem track = mPlaylist.getItem(menuItemId);
						if (track != null) {
							if (mCacheService != null) {
								mCacheService.deleteItem(track.url);
								break;
							}
							Intent intent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", track.url);
							startService(intent);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			// Any recognised group counts as handled even when its checks stopped it from doing
			// anything.
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings;
		// From API 23 write-settings access is a separate grant read with
		// Settings.System.canWrite; below that this returns true without asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_PERMISSION_WRITE_SETTINGS: {
				// The result code is not used; the grant is read again, and if present the stored
				// request moves on to the storage permission step.
				if (canWriteSettings()) {
					if (mPendingPermissionRequestCode != -1 && mPendingItemIndex != -1) {
						requestStorageAndSet(mPendingPermissionRequestCode, mPendingItemIndex);
					}
				}
				else {
					mPendingPermissionRequestCode = -1;
					mPendingItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// No TelephonyManager counts as capable; PHONE_TYPE_NONE, as on devices without a cellular
		// radio, does not.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
		// Swaps the refresh item for a progress view when it exists; otherwise the request is
		// remembered for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the bar up again each time and disables it unless the service is on this playlist.
	 * With a prepared sound it sets the range, position and time texts, treating -1 as "0:00", and
	 * starts the progress loop if playing; the listener and the Play/Pause buttons are set on
	 * every enabled call.
	 */
	private void setupSeekBar() {
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar != null) {
			if (mService != null && isPlayingCurrentPlaylist()) {
				mSeekBar.setEnabled(true);
			}
			else {
				mSeekBar.setEnabled(false);
				return;
			}

			boolean hasSound = mService.isPrepared();
			// If we have something to play set up the seekbar for playback
			// already in progress.
			if (hasSound) {
				// set range
				mSeekBar.setMax(mService.getDuration());
				// The title is filled only when the cached view is null, which is how startTrack
				// forces a refresh.
				if (mTrackTitleView == null) {
					setTrackTitle(mService.getNowPlayingText());
				}
				// Set initial progress.
				int currentPosition = mService.getPosition();
				if (currentPosition != -1) {
					mSeekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else {
					mSeekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int totalTime = mService.getDuration();
				if (totalTime != -1) {
					setTotalTimeText(TimeFormatter.format(totalTime));
				}
				else {
					setTotalTimeText("0:00");
				}
				// Start the seekbar update cycle.
				if (mService.isPlaying()) {
					// The first tick comes one interval later; progressUpdater then reposts itself
					// while playing.
					mSeekBar.postDelayed(progressUpdater, REFRESH_INTERVAL);
				}
			}
			else {
				mSeekBar.setProgress(0);
			}

			// Add listener for seekbar events.
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act: playback seeks only when the service is on this
					// playlist, while the time text follows the thumb either way.
					if (fromUser && mService != null) {
						// Move playback only when the service is running the current playlist...
						if (isPlayingCurrentPlaylist()) {
							mService.seekTo(progress);
						}
						// ...and in any case, update the track position display.
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}

			});
			updatePlayPauseButtons(mService.isPlaying());
		}
	}

	private CacheSyncTask mCacheSyncTask;

	/**
	 * Puts mPlaylist in the manager's current-playlist slot before sending SAVE, so the service
	 * has the list to write when it handles the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.action.SAVE", null,
				this, Audio59310_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio59310_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(intent);
	}

	//<editor-fold desc="Service Listener and Receivers">
	final class CacheSyncTask extends AsyncTask {

		Audio59310 host;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needToUpdateList;
			final AudioCacheService cacheService = host.mCacheService;
			if (host.mPlaylist != null && cacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCachingEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				AudioService service = host.mService;
				if (service != null) {
					boolean checkCurrent = host.mPlaylist.matches(service.getPlaylist());
					// When the service is on another playlist, current items are compared against
					// an empty item.
					AudioItem currentItem = checkCurrent ? service.getCurrentItem() : AudioItem.empty();
					int listSize = host.mPlaylist.size();
					needToUpdateList = false;
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem track = host.mPlaylist.getItem(i);
						if (track != null) {
							String path = track.url;
							boolean isCurrentTrack = track.isSameAs(currentItem);
							if (cacheService.isCached(path)) {
								CacheItem cacheItem = cacheService.getItem(path);
								// Enabled entries are disabled unless caching is on and their file
								// exists. Example: with caching off, every enabled cached entry is
								// disabled and the list is marked for redraw.
								if (cacheItem.enabled && !(cacheEnabled && host.isTrackSet(path))) {
									cacheService.setEnabled(path, false);
									needToUpdateList = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued entries for cacheable non-live
								// tracks start downloading without autoplay.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										cacheService.download(track.url, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!checkCurrent || !isCurrentTrack)) {
									cacheService.putItem(path, CacheItem.CacheState.STOPPED);
									needToUpdateList = true;
								}
							}
							// The current track's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (checkCurrent && isCurrentTrack) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										cacheService.putItem(path, CacheItem.CacheState.STREAMING);
										needToUpdateList = true;
									}
									else {
										cacheService.putItem(path, CacheItem.CacheState.PLAYING);
										needToUpdateList = true;
									}
								}
								else if (service.isPaused()) {
									cacheService.putItem(path, CacheItem.CacheState.PAUSED);
									needToUpdateList = true;
								}
							}
						}
					}
				}
				else {
					int listSize = host.mPlaylist.size();
					needToUpdateList = false;
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem track = host.mPlaylist.getItem(i);
						if (track != null) {
							final String path = track.url;
							if (cacheService.isCached(path) && cacheService.getItem(path).enabled
									&& !(cacheEnabled && host.isTrackSet(path))) {
								cacheService.setEnabled(path, false);
								needToUpdateList = true;
							}
						}
					}
				}
			}
			else {
				needToUpdateList = false;
			}
			return new Boolean(needToUpdateList);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needToUpdateList = (Boolean) result;
			if (!isCancelled() && needToUpdateList && host.recyclerView != null) {
				// Refresh the playlist adapter
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service's playlist matches this one, so another
			// screen's playback never changes these controls.
			if (isPlayingCurrentPlaylist()) {
				if ("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.STATE");
					intent.getIntExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
					// The state extra is parsed with valueOf, so its value must be a PlaybackState
					// name.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Preparing shows the new title and Pause, stops blinking and zeroes the
						// progress.
						case Preparing: {
							if (mService != null) {
								setTrackTitle(mService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (mSeekBar != null) {
								mSeekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}

						// Stopped resets progress, shows Play and blanks the title unless it
						// already reads no_track.
						case Stopped: {
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (mStatusText != null
									&& !mStatusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}

						// Playing calls setupSeekBar, which restarts the progress loop for the new
						// track.
						case Playing: {
							setupSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}

						case Paused: {
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						}

						default:
							break;
					}
					// Update the adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED".equals(action)) {
					// The service's reported position moves the bar and the time text; 0 is used
					// when the extra is missing.
					if (mSeekBar != null) {
						int currentPosition = intent.getIntExtra("net.mivorio.dev445584.app453630.extra.SEEK_POSITION", 0);
						mSeekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
				}
				else if ("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackName = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; while the service is stopped a non-empty text
					// is blanked unless the title already reads no_track.
					if (trackName != null && trackName.length() != 0) {
						if (mService != null && mService.getState() == AudioService.PlaybackState.Stopped
								&& mStatusText != null
								&& !mStatusText.equals(getString(R.string.no_track))) {
							trackName = "";
						}
					}
					else {
						trackName = getString(R.string.no_track);
					}
					setTrackTitle(trackName);
				}
				else if ("net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("net.mivorio.dev445584.app453630.broadcast.ERROR".equals(action)) {
					// Playback errors replace the title so the message is visible.
					String errorMessage = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before mPlaylist is replaced, so it reflects whether the service had no
				// playlist or one matching the old list.
				boolean isMatchingPlaylistPlaying = mService != null
						&& (mService.getPlaylist() == null || mService.getPlaylist().matches(mPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio59310_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					// The loaded playlist is adopted with the persisted modes written over
					// whatever the file held, reconciled with the service, shown and saved again.
					mPlaylist = pl;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					checkPlaylistAgainstService(mPlaylist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();
					// The service gets the newer instance only if it was empty or already on this
					// list, so another screen's playback is not replaced.
					if (isMatchingPlaylistPlaying) {
						// Update current service with possibly newer play list.
						mService.setPlaylist(mPlaylist);
						mService.startPosition = 0;
					}
					setupSeekBar();
					// Resumes blinking when the service is paused on this list after the reload.
					if (mService != null && isPlayingCurrentPlaylist()
							&& mService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand and save fresh playlist from default resources.
				expandPlaylist();
			}
			else if ("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption as for a loaded list but without saving here, since expandPlaylist
				// asked the manager to save after expanding; the spinner stops even when no
				// playlist came back.
				boolean isMatchingPlaylistPlaying = mService != null
						&& (mService.getPlaylist() == null || mService.getPlaylist().matches(mPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio59310_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					mPlaylist = pl;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					checkPlaylistAgainstService(mPlaylist);
					refreshPlaylistView();
					updateModeIndicators();
					if (isMatchingPlaylistPlaying) {
						// Update current service with possibly newer play list.
						mService.setPlaylist(mPlaylist);
						mService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			else if ("net.mivorio.dev445584.app453630.Audio59310.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is parsed with valueOf; only ERROR_EXPANDING stops the spinner.
				String result = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS");
				if (result != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(result);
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

	// Hands the playlist to the service, keeping the service's current track selected when possible.
	private void checkPlaylistAgainstService(Playlist playlist) {
		// Both callers pass mPlaylist. If the service holds a different instance with matching
		// content, its current track is carried into this list, using the service list's index
		// when it still points at the service's current item, else searching this list by item and
		// then by url. A non-matching service playlist returns without handing anything over.
		if (mService != null && playlist != null) {
			Playlist servicePlaylist = mService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.sameAs(mPlaylist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mService.getCurrentItem())) {
						AudioItem currentItem = mService.getCurrentItem();
						if (currentItem != null) {
							// Example: the service list's index is -1 and its current item has url
							// "u"; this list holds "u" at index 5, so its cursor moves to 5.
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state into the playlist so the rows can show it.
				playlist.playerState = mService.getState();
			}
			// A service with no playlist receives this one directly.
			mService.setPlaylist(playlist);
			mService.startPosition = 0;
		}
	}

	/**
	 * Polls the position every REFRESH_INTERVAL and reposts only while playing, so the loop ends
	 * on pause or stop; a later Playing broadcast restarts it through setupSeekBar. A position of
	 * -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (mService != null) {
				if (mSeekBar != null) {
					int currentPosition = mService.getPosition();
					if (currentPosition != -1) {
						mSeekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						mSeekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (mService.isPlaying()) {
						mSeekBar.postDelayed(progressUpdater, REFRESH_INTERVAL);
					}
				}
			}
		}

	};
	//</editor-fold>

}
