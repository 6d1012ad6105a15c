/*
 * Drives a playlist screen that lists tracks in a RecyclerView, binds to AudioService for playback
 * and AudioCacheService for downloads, and mirrors their broadcasts into the play and pause
 * buttons, seek bar, time labels and title line. The playlist is built at once from resource
 * arrays when it is not expandable; otherwise Audio59278_PlaylistManager loads, expands and saves
 * it in the background and reports back through PlaylistManagerReceiver. Shuffle and repeat modes
 * are kept in shared preferences and pushed both to the local playlist and to the service's copy.
 * isPlayingCurrentPlaylist gates most playback UI on whether the service holds a matching
 * playlist. A per-track context menu leads to track-info dialogs, cache actions and setting a
 * track as ringtone, notification or alarm sound, with pendingRingtoneType and pendingTrackIndex
 * carrying that choice across permission dialogs. Service bindings and receivers are set up in
 * onStart and torn down in onStop.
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
 * Listens to its own transport buttons and to TrackListAdapter's row-tap and context-menu
 * callbacks, so taps and long-presses on rows come back here as playlist indexes.
 */
public class Audio59278 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    private static boolean firstStart = true;

    /**
     * -1 means no accent chosen yet; onCreate replaces it with AppColors' default, and both share
     * paths pass it to AppColors.getName for the fallback text when a track yields no label.
     */
    int accentThemeId = -1;

    /**
     * Request code for the system write-settings screen; it is kept apart from 1, 2 and 3 so
     * onActivityResult cannot mistake it for one of the storage-permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Storage-permission request codes, one per sound type. applyRingtoneAction passes its type, a
     * menu group id, straight to requestPermissions, which works because the three group ids below
     * are defined as these same values; onRequestPermissionsResult then maps the code back to a
     * RingtoneManager type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_ALARM = 3;

    // Menu groupIds.
    private static final int MENU_GROUP_CONTEXT_RINGTONE = REQUEST_WRITE_EXTERNAL_RINGTONE;
    private static final int MENU_GROUP_CONTEXT_NOTIFICATION = REQUEST_WRITE_EXTERNAL_NOTIFICATION;
    private static final int MENU_GROUP_CONTEXT_ALARM = REQUEST_WRITE_EXTERNAL_ALARM;
    /**
     * The remaining group ids only need to differ from each other and from 1 to 3, because
     * onContextItemSelected switches on the group id while the item id carries the track index.
     */
    private static final int MENU_GROUP_CONTEXT_SHARE = 4;
    private static final int MENU_GROUP_CONTEXT_TRACK_INFO = 6;
    private static final int MENU_GROUP_CONTEXT_DOWNLOAD = 11;
    private static final int MENU_GROUP_CONTEXT_SAVE = 12;
    private static final int MENU_GROUP_CONTEXT_REMOVE = 13;
    private static final int MENU_GROUP_CONTEXT_PLAY_NOW = 14;
    private static final int MENU_GROUP_CONTEXT_PLAY_NEXT = 15;
    private static final int MENU_GROUP_CONTEXT_PAUSE_NOW = 16;
    private static final int MENU_GROUP_CONTEXT_STOP_NOW = 17;
    private static final int MENU_GROUP_CONTEXT_RESTART = 18;
    private static final int MENU_GROUP_CONTEXT_DELETE = 19;

    /**
     * Sound type and track index stored while a permission dialog or the system settings screen is
     * in front. -1 in either means nothing is pending; the paths that finish, refuse or abandon
     * the request reset both, so a late callback does not set a stale track.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stream URL that live-stream lookups are compared against in differsFromLastBad; it is saved
     * to and restored from instance state. volatile makes a write on one thread visible to reads
     * on another.
     */
    volatile String lastBadHtml;

    /**
     * Stores the request, then applies it at once if storage permission is held. Otherwise, when
     * the system says a rationale should be shown, a confirm dialog comes first: OK issues the
     * request, while cancel, back or any other button clears the pending state. Without a
     * rationale the request goes out directly. In both request paths onRequestPermissionsResult
     * finishes the job using pendingTrackIndex.
     */
    private void applyRingtoneAction(int type, int itemNum) {
        pendingRingtoneType = type;
        pendingTrackIndex = itemNum;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored type rather than the parameter because
                                        // this runs later, when the dialog closes; the two are
                                        // equal unless another request replaced the pending one in
                                        // between.
                                        ActivityCompat.requestPermissions(Audio59278.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: apply now and clear the pending values here, since no
            // permission callback will follow.
            switch (type) {
                case MENU_GROUP_CONTEXT_RINGTONE:
                    setAsSound(itemNum, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_CONTEXT_NOTIFICATION:
                    setAsSound(itemNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_CONTEXT_ALARM:
                    setAsSound(itemNum, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds share text: the title, then any of artist, album and year in parentheses joined by
     * commas. Example: title "Song", artist "Band", album "Live", no year gives "Song (Band,
     * Live)"; title "Song" with only album "Live" gives "Song (Live)". A URL item gets its url
     * appended after a space. With no title the url alone is used. A null item or nothing to show
     * returns "", otherwise the text is wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String subStatus = "";
        if (item != null) {
            subStatus = item.title;
            if (subStatus != null && subStatus.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis opens only when at least one detail exists, so a bare title
                // never gets an empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    subStatus += " (";
                    if (hasArtist) {
                        subStatus += artist;
                        if (hasAlbum) {
                            subStatus += ", " + album;
                        }
                        if (hasYear) {
                            subStatus += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            subStatus += album;
                            if (hasYear) {
                                subStatus += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                subStatus += year;
                            }
                        }
                    }
                    subStatus += ")";
                }
                if (item.isUrl()) {
                    if (subStatus.length() > 0) subStatus += " ";
                    subStatus += item.url;
                }
            } else {
                // No title: fall back to the url alone, or to an empty label when the item has no
                // url either.
                String source = item.url;
                if (source == null || source.length() <= 0) {
                    subStatus = "";
                } else {
                    subStatus = item.url;
                }
            }
        }

        // An empty label stays empty instead of being wrapped, letting callers test its length and
        // substitute their own fallback text.
        return subStatus.length() > 0 ? getString(R.string.listening_to, subStatus) : "";
    }

    /**
     * Asks Audio59278_PlaylistManager to read the saved playlist file, passing maxAgeMillis
     * through as the allowed age; onCreate passes 0 when a track-info dialog has to be restored
     * and the one-day value otherwise. The outcome arrives as a broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio59278_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the separate
     * cancel listener covers back-press and outside touches, so callers can clear pending state on
     * those dismissals too.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Static package-level entry points that let helper classes holding an Audio59278 reach its
     * private lookup state and dialogs: deliver a stream result, clear the running lookup, reset
     * the dialog scroll, or close the info dialog.
     */
    static void showTrackInfo(Audio59278 audio, AudioItem item, ShoutcastInfo shoutcast) {
        audio.showTrackInfo(item, shoutcast);
    }

    static void resetLookupState(Audio59278 audio) {
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
    }

    /** The dialog shows the new fields from the top. */
    static void updateTrackInfoFields(Audio59278 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void dismissTrackInfoDialog(Audio59278 audio) {
        audio.removeDialog(DID_SHOW_TRACK_INFO);
    }

    /**
     * Completes a stream lookup: the task and pending item are cleared at once, then on the UI
     * thread the progress dialog is removed, the trackInfo fields are filled and the info dialog
     * is shown, whose onPrepareDialog copies those fields into views. With a null or empty result
     * only the item title is shown; otherwise the stream title is added below two line separators
     * and the status, listener counts, peak, maximum and bitrate lines form the stream section.
     * Artist, album and year are cleared so onPrepareDialog hides those sections. Nothing happens
     * when handler is null.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DID_GET_TRACK_INFO);
                    // Compared with == against ShoutcastInfo.empty(), so only the object that
                    // method returns counts as the empty result here.
                    if (result == null || result == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineSep
                                    + lineSep
                                    + result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A streamStatus of 0 is shown as offline and any other value as online;
                        // the remaining lines are filled from the result's counters through
                        // formatted string resources.
                        trackInfoShoutcast = (result.streamStatus == 0 ? getString(R.string.metadata_status_offline)
                                : getString(R.string.metadata_status_online))
                                + lineSep
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll is reset so the dialog opens at its top, and showingTrackInfo is set
                    // so a rotation restores it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DID_SHOW_TRACK_INFO);

                    differsFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the inactive tint; SHUFFLE only
     * switches the tint to the active color and keeps whatever drawable the button has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Active and inactive tints for the control bar; applyThemeColors replaces these starting
     * values from the toolbar theme or from the toolbar swatch's text color.
     */
    private int primaryColor = -536870913;

    private int secondaryColor = -536870913;

    /**
     * Shared-preferences file holding shuffle and repeat modes under the two keys below, stored as
     * enum names so getShuffleMode and getRepeatMode can read them back with valueOf.
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev445584.app453630.AudioActivity";

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
     * stores it and optionally toasts. For SHUFFLE the local list is reshuffled first; the
     * service's list is reshuffled only when hasSameOrder with the local one is false, so a
     * service list already in the local order keeps it. commit writes synchronously, so a
     * getShuffleMode call right afterwards reads the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean hasSameTracks = playlist != null ? audioServicePlaylist.hasSameOrder(playlist) : false;
                if (!hasSameTracks) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service through its setter but is assigned directly on the local
     * playlist; the indicator, stored preference and optional toast follow the same order as
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Looked up lazily and cached; updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * visible means playback is running. Pause is shown and play hidden only when it is true and
     * the service holds this screen's playlist; otherwise play is shown, so playback of another
     * playlist leaves this screen offering play.
     */
    private void updatePlayPauseButtons(boolean visible) {
        visible = visible && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL gives false, which sends
     * onPrepareDialog to the fallback path for live streams instead of a metadata fetch.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * One Toast reused for every showToast call, so a new message replaces the text of one still
     * on screen instead of queueing behind it.
     */
    private Toast toast = null;

    private void showToast(String message) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playback-service broadcasts into UI updates. It is registered in onStart and
     * unregistered in onStop, and it returns early while the service is on another playlist, so
     * playback started elsewhere does not move this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("net.mivorio.dev445584.app453630.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.STATE");
                intent.getIntExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);

                // valueOf needs the state extra to be exactly the name of a PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the now-playing text and the pause button, resets the seek
                    // bar and time label to 0:00 and starts the time blink before audio begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // The seek bar may have been cleared in onStop, so it is looked up again. The
                    // title is blanked unless it already shows the no-track string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing reloads duration, position and seek listener through syncPlaybackUi,
                    // which also schedules the one-second progress updater.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused swaps in the play button and stops the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are rebound after every state change so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev445584.app453630.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as 0, which shows the start of the track.
                    int seekPos = intent.getIntExtra("net.mivorio.dev445584.app453630.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("net.mivorio.dev445584.app453630.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local shadows the statusText field; Audio59278.this.statusText below is the
                // title currently on screen.
                String statusText = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Non-empty text while the service is
                // stopped becomes blank unless the screen already shows no-track, matching what
                // the Stopped case does.
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (Audio59278.this.statusText != null && !Audio59278.this.statusText.equals(getString(R.string.no_track))) {
                                statusText = "";
                            }
                        }
                    }
                }
                setTrackTitle(statusText);
            } else if (!"net.mivorio.dev445584.app453630.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev445584.app453630.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev445584.app453630.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Called on return from the system screen that grants the write-settings permission.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Resumes the stored request only if the write-settings permission is now held and both
        // pending values are set; applyRingtoneAction then handles the storage-permission step.
        // When the permission is still missing the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    applyRingtoneAction(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Hands this screen's playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist, from position 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // With the service on this playlist the service changes track; otherwise only the
                // local cursor moves and rows are redrawn, without starting playback. Without a
                // playlist an error toast is shown.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // A two-way toggle: SEQUENTIAL switches to SHUFFLE, and any other mode switches
                // back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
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
            }
        }
    }

    /**
     * Static, so one checker is shared by all instances; isParentReachable passes it this activity
     * and a fixed key.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Before Android 6.0 (API 23) write-settings access is granted at install, so true is
     * returned; from API 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
     * returns false, which hides the ringtone menu entry and makes setAsSound refuse ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Refresh action item, kept only while refreshNeeded and null until the options menu is built.
     * progressWhenReady records a spinner requested before the item existed; refreshNeeded says
     * whether the playlist can be refreshed at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index put there by onCreateTrackContextMenu and the group id
        // picks the action. Ringtone, notification and alarm need the write-settings permission
        // first; without it the user is asked and sent to system settings, and the choice resumes
        // in onActivityResult. Unknown groups and item id -1 go to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_CONTEXT_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneAction(MENU_GROUP_CONTEXT_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_CONTEXT_RINGTONE, itemId);
                        }
                    }
                    break;

                case MENU_GROUP_CONTEXT_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneAction(MENU_GROUP_CONTEXT_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_CONTEXT_NOTIFICATION, itemId);
                        }
                    }
                    break;

                case MENU_GROUP_CONTEXT_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneAction(MENU_GROUP_CONTEXT_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_CONTEXT_ALARM, itemId);
                        }
                    }
                    break;

                // Share text is the track label, or the listening_to text with the accent name
                // when the label is empty; a missing item or playlist shows an error toast
                // instead.
                case MENU_GROUP_CONTEXT_SHARE:
                    if (shareMenuEnabled) {
                        Intent getContentIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String status = buildTrackLabel(audioItem);
                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to, AppColors.getName(this, accentThemeId));
                                }
                                getContentIntent = new Intent(android.content.Intent.ACTION_SEND);
                                getContentIntent.setType("text/plain");
                                getContentIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (getContentIntent != null) {
                            startActivity(getContentIntent);
                        }
                    }
                    break;

                // Stores the item and opens the progress dialog; onPrepareDialog starts the actual
                // lookup from pendingTrackInfoItem.
                case MENU_GROUP_CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DID_GET_TRACK_INFO);
                        }
                    }
                    break;

                // Only cacheable, non-live items are fetched. With the cache service bound the
                // call is direct; otherwise an intent starts the service. DOWNLOAD passes autoplay
                // true and SAVE below passes false, both in the call's third argument and in the
                // AUTOPLAY extra.
                case MENU_GROUP_CONTEXT_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", audioItem.url);
                                intent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case MENU_GROUP_CONTEXT_SAVE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", audioItem.url);
                                intent.putExtra("net.mivorio.dev445584.app453630.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; unlike download and delete there is no
                // intent path when it is unbound.
                case MENU_GROUP_CONTEXT_REMOVE:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Both entries start the chosen track at once through playTrack.
                case MENU_GROUP_CONTEXT_PLAY_NOW:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_CONTEXT_PLAY_NEXT:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Acts only when the service holds this playlist and the index is valid; the index
                // gates the action but the service pauses whatever it is playing.
                case MENU_GROUP_CONTEXT_PAUSE_NOW: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case MENU_GROUP_CONTEXT_STOP_NOW: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // On the service's playlist the player seeks to 0 and the track's cache limit is
                // reset; otherwise only the cache limit is reset, and only if the cache service is
                // bound. Rows are redrawn when either change was made.
                case MENU_GROUP_CONTEXT_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean needsUpdate;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setLimit(playlist.getUri(itemId), 0);
                            }
                            needsUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setLimit(playlist.getUri(itemId), 0);
                            needsUpdate = true;
                        } else {
                            needsUpdate = false;
                        }
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy through the bound service or, when unbound, through a
                // DELETE intent to AudioCacheService.
                case MENU_GROUP_CONTEXT_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev445584.app453630.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev445584.app453630.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        // Item id -1 is not one of the track entries, so the superclass handles it.
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the control bar, buttons and list, restores dialog and refresh state, then gets the
     * playlist: built at once from resource arrays when not expandable, or through the playlist
     * manager when expandable. Service binding and receivers come later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio59278_activity_title);

        // The control bar is inflated from its stub; setInflatedId(NO_ID) lets the inflated layout
        // keep its own id, which onToolbarSwatchReady looks up, and a failed inflate hides the
        // stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip relayout of the list view itself.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentThemeId == -1) {
            accentThemeId = AppColors.getDefaultColor(this);
        }

        boolean needsLoading = false;
        // needsLoading is true when a lookup was running or the info dialog was open; the playlist
        // is then loaded with max age 0 so the restored dialog has a playlist to work with.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            needsLoading = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // Reset on each creation; the autoplay branches in refreshList and the service connection
        // run only while this is true.
        autoPlayPending = false;
        // When the manager is idle: expandable playlists are loaded from the saved file, with
        // refreshNeeded set so the refresh action appears; others are built from the resource
        // arrays with the stored modes and shown at once.
        if (!Audio59278_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio59278_track_types,
                    R.array.Audio59278_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = showingTrackInfo || needsLoading ? 0 : PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_CACHE_KEY;
                Playlist.PlaylistExpander work = expander.addTracks(this,
                        R.array.Audio59278_track_files,
                        R.array.Audio59278_track_titles,
                        R.array.Audio59278_track_descriptions,
                        R.array.Audio59278_track_types);
                work.expandMode = Playlist.ExpandMode.AUTOMATIC;
                work.shuffleMode = getShuffleMode();
                work.repeatMode = getRepeatMode();
                work.ownerClassName = getClass().getName();
                playlist = work.build();
                refreshList();
            }
        } else {
            // Manager already busy: its result arrives at PlaylistManagerReceiver. Expandability
            // is recomputed only on a fresh start, since a restore already read it, and the
            // spinner is shown if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio59278_track_types,
                        R.array.Audio59278_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio59278_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotationIndex = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the tints from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs. DID_SHOW_TRACK_INFO inflates trackInfoView for the dialog, filled later
        // by onPrepareDialog; closing it clears showingTrackInfo so it is not restored after
        // rotation. DID_GET_TRACK_INFO is an indeterminate progress dialog whose cancel stops the
        // running lookup and removes the dialog so it is rebuilt next time.
        switch (id) {
            case DID_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DID_GET_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DID_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is shown as an icon action when enabled and removed otherwise. Refresh stays only
        // while refreshNeeded; a spinner requested before the menu existed is shown now through
        // showRefreshProgress.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class's three-argument overload with the inflater and the prepared
        // menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup with interruption and drops the service reference; the
        // binding itself ends in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Prefers the service's now-playing text when it is prepared, ignoring the no-track
            // placeholder, plus the URL for URL items; otherwise the label of the playlist's
            // current item. An empty result falls back to the accent name text.
            case R.id.share: {
                String status = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += audioItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        status = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppColors.getName(this, accentThemeId));
                }
                Intent getContentIntent = new Intent(android.content.Intent.ACTION_SEND);
                getContentIntent.setType("text/plain");
                getContentIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                startActivity(getContentIntent);
                handled = true;
                break;
            }

            // Handled with a fixed toast only; no scrolling takes place.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves scroll position and current track first, then asks the manager to expand the
            // playlist again with a spinner in the action bar.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them; the repeat items count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Stores list position and current track each time the screen leaves the foreground, and
        // clears configChanging.
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DID_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the no-title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View subHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (subHeaderView != null) subHeaderView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subHeaderView != null) subHeaderView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                subHeaderView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (subHeaderView != null) subHeaderView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subHeaderView != null) subHeaderView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                subHeaderView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (subHeaderView != null) subHeaderView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subHeaderView != null) subHeaderView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                subHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (subHeaderView != null) subHeaderView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subHeaderView != null) subHeaderView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                subHeaderView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (subHeaderView != null) subHeaderView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout, when the ScrollView knows
                        // the content height and can honour the restored trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (subHeaderView != null) subHeaderView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DID_GET_TRACK_INFO) {
            // Live streams use MetadataFetchTask unless differsFromLastBad is false, in which case
            // a fallback runnable is posted instead. Other items use AssetTrackInfoTask on an
            // asset file descriptor or RemoteTrackInfoTask on the URL. The running task is kept in
            // trackInfoTask so the cancel listener and onDestroy can stop it.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    if (differsFromLastBad(item.url)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask listener = new MetadataFetchTask(new Audio59278_StreamInfoCallback(this, item));
                        trackInfoTask = listener;
                        listener.execute(item.url);
                    } else {
                        handler.post(new Audio59278_StreamInfoFallback(this, item));
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new Audio59278_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Path is folder/uri, or the uri alone when the playlist has no
                            // folder. Example: folder "sounds" and uri "a.mp3" open
                            // "sounds/a.mp3".
                            String fullPath = folder == null || "".equals(folder) ? uri : folder + "/" + uri;
                            assetTask.execute(getAssets().openFd(fullPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio59278_TrackInfoFailure(this));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // No item to look up: the dialog is removed in a later message rather than during
                // its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DID_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the checked items for menu items with radio or checkbox options
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(menuId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                // Unknown repeat modes check the OFF item.
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(menuId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type chosen in applyRingtoneAction; on grant the pending
        // track becomes that sound. A denial or empty result does nothing beyond clearing the
        // pending values below, which happens for every code, including those passed to the
        // superclass.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_RINGTONE:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case REQUEST_WRITE_EXTERNAL_NOTIFICATION:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case REQUEST_WRITE_EXTERNAL_ALARM:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // For expandable playlists, returning to the screen refreshes the ad and repeats what the
        // manager last reached: an expanded playlist is expanded again and a saved one is reloaded
        // with the one-day max age.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio59278_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is going away for a configuration change; onPause clears the
        // flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate restores: lookup item, last bad URL, dialog fields and scroll,
        // refresh flags and title. The scroll offset is read from the live dialog only while it is
        // open; otherwise it is not written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        // Reads the player type, binds the playback and cache services if not yet bound, registers
        // the three receivers once each and syncs the UI. serviceBinding marks a bind in flight,
        // so a second onStart before onServiceConnected does not bind again.
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev445584.app453630.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev445584.app453630.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a bind that fails is attempted again
            // on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerLocalReceiver(this, ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_SAVED);
            filter.addAction(ACTION_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerLocalReceiver(this, playlistReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Reverses onStart: saves an expandable playlist unless the manager is already saving,
        // cancels the cache sync task, unbinds both services, unregisters and nulls the receivers
        // so onStart registers fresh ones, and forgets cached views. The playback connection is
        // unbound even when only a bind is in flight, since it was already passed to bindService.
        super.onStop();
        if (playlistExpandable && !Audio59278_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // titleView and seekBar are looked up again on next use, since the views may differ when
        // the screen returns.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none was found: the control bar keeps its background, while the
        // text color is applied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * On connect takes the service from the binder and syncs the UI. If the service already has a
     * non-empty playlist matching this one, the screen adopts the service's instance, with its
     * current index, and hands it to the adapter; if the service has none or an empty one, it
     * receives this screen's playlist. Indicators are redrawn from the stored modes at the end.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            syncPlaybackUi();

            // Playback is paused, so the time label blink is stopped.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist pendingPlaylist = audioService.getPlaylist();
                if (pendingPlaylist != null && pendingPlaylist.size() != 0) {
                    if (playlist.matches(pendingPlaylist)) {
                        playlist = pendingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pendingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is reset; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Returns the fixed string "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toast messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Moves the playlist cursor, then, if the adapter has an item at that position and the service
     * is known, hands the playlist to the service and starts that index. titleView is cleared so
     * the next syncPlaybackUi reloads the title. If the service is not bound the same intent is
     * used to bind; otherwise the UI syncs at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private TextView titleView;

    private String statusText;

    /**
     * The text is kept in statusText so it survives in instance state and can be compared with the
     * no-track string, then shown if the title view exists.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age for normal playlist loads.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    private static final String PLAYLIST_FILENAME = "Audio59278_playlist.json";

    private static final String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev445584.app453630.Audio59278.PlaylistManager.action.EXPAND";

    private static final String PLAYLIST_CACHE_KEY = "Audio59278/playlist_453630_445584_59278";

    private static final String ACTION_SAVE_PLAYLIST = "net.mivorio.dev445584.app453630.Audio59278.PlaylistManager.action.SAVE";

    private static final String ACTION_LOAD_PLAYLIST = "net.mivorio.dev445584.app453630.Audio59278.PlaylistManager.action.LOAD";

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String STATUS_TEXT = "StatusText";

    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Managed dialog ids, which only need to differ from each other.
     */
    private static final int DID_GET_TRACK_INFO = 3;

    /**
     * Phase of the blink, flipped on each run so the time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    // Toggles the current time display on each tick while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTime has looked up the time view.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Menu feature switches, all starting true; they are checked both when the context menu is
     * built and when its items are handled.
     */
    private boolean notificationMenuEnabled = true;

    private boolean playlistExpandable;

    private static final int DID_SHOW_TRACK_INFO = 2;

    private boolean shareMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareActionVisible = true;

    /**
     * Stores in the manager a playlist built with path, modes and owner but no tracks, then sends
     * the resource array ids so the manager fills it; SAVE_AFTER_EXPANDING asks it to write the
     * file as well. The result returns as ACTION_EXPANDED, whose handler hides the spinner shown
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio59278_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_CACHE_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio59278_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59278_track_files);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59278_track_titles);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59278_track_descriptions);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59278_track_types);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private boolean ringtoneMenuEnabled = true;

    /**
     * Package-visible so updateTrackInfoFields can reset it from outside an instance method.
     */
    int trackInfoScrollY;

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private AudioCacheService cacheService;

    private boolean cacheBound;

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private int rotationIndex = -1;

    private SeekBar seekBar;

    /**
     * Creates the adapter on the first call and afterwards points the existing one at the current
     * playlist. Restores the scroll position stored by savePlaylistState. With autoplay pending,
     * track 0 starts when the service is stopped or paused on another playlist, and the flag is
     * cleared either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                TrackListAdapter adapter = new TrackListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio59278);
                recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private static final String LAST_BAD_HTML = "LastBad7Html";

    private int toolbarColor;

    AudioItem pendingTrackInfoItem;

    /**
     * Last checks before handing the work to SetRingtoneService: external storage must be mounted,
     * the index valid, the item not a live stream, and ringtones need telephony. Each failure
     * shows a toast, naming the sound type where it applies.
     */
    private void setAsSound(int itemNum, int type) {
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        }
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem playlistItem = playlist.isValidIndex(itemNum) ? playlist.getItem(itemNum) : null;
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean configChanging;

    private View trackInfoView;

    protected LinearLayoutManager layoutManager;

    String trackInfoTitle;

    /**
     * Stores the first fully visible row, using 0 when none is fully visible and the layout
     * manager reports -1, plus player state and current track, in the activity's private
     * preferences; refreshList reads the row back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int completeIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = completeIndex == -1 ? 0 : completeIndex;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    String trackInfoAlbum;

    private static final String LIST_INDEX = "listIndex";

    /**
     * Reconciles a newly loaded playlist with the service. When sameAs says the service's list
     * differs from the field playlist but matches says it is the same playlist, the current index
     * is carried over; a list matching neither way returns without touching the service. The
     * player state is then copied and the service receives the new list from position 0.
     */
    private void syncServicePlaylist(Playlist current) {
        if (audioService != null && current != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkState();
                if (!audioServicePlaylist.sameAs(playlist)) {
                    if (!audioServicePlaylist.matches(current)) {
                        return;
                    }
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's index is kept only if its item is the one now playing;
                    // otherwise the now-playing item is searched in the new list by item, then by
                    // URL. Example: the service sits at index 4 but plays an item found at 2 in
                    // the new list, so 2 becomes current.
                    if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingTrack = audioService.getCurrentItem();
                        if (nowPlayingTrack != null) {
                            currentIndex = current.indexOf(nowPlayingTrack);
                            if (currentIndex == -1) {
                                currentIndex = current.indexOfUri(nowPlayingTrack.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own cursor unchanged.
                    if (current.isValidIndex(currentIndex)) {
                        current.setCurrentIndex(currentIndex);
                    }
                }
                current.playerState = audioService.getState();
            }
            audioService.setPlaylist(current);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED both adopt the manager's playlist, reapply the
     * stored modes, reconcile with the service and refresh the list; LOADED also saves the list
     * and resyncs the playback UI, while EXPANDED hides the spinner. NOT_LOADED falls back to
     * expanding from resources. ERROR hides the spinner only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Evaluated before playlist is replaced, so it compares with the old list; a
                // service with no playlist counts as playing this one.
                boolean isPlayingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio59278_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    syncPlaybackUi();

                    // Playback is paused on this playlist, so the time blink is stopped after the
                    // sync above.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (ACTION_EXPANDED.equals(action)) {
                boolean isPlayingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio59278_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!ACTION_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf needs the status extra to be exactly the name of a PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Removes the spinner action view and drops any spinner request deferred until the menu
     * exists.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    String trackInfoShoutcast;

    private static final String PLAYER_STATE = "playerState";

    private CacheStore cacheLoader;

    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it update
     * views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service position into the seek bar and time label, then posts itself again after
     * 1000 ms while the service is playing; it stops once playback stops or the service or seek
     * bar is gone. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private Playlist playlist;

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * On connect names the cache file and starts a PlaylistSyncTask to reconcile cache entries
     * with the playlist; on disconnect drops the service and loader references.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            cacheService.setCacheFile("Audio59278_cache.dat");
            cacheTask = new PlaylistSyncTask();
            cacheTask.activity = Audio59278.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
            cacheLoader = null;
        }
    };

    /**
     * Refreshes the control bar from the service. The seek bar is enabled only while the service
     * holds this playlist; when the service is prepared, maximum, position and total time come
     * from it and the updater is scheduled if playing. The title is reloaded only when titleView
     * is null, which playTrack and onStop arrange. The seek listener seeks only if the service
     * still holds this playlist at the time of the drag.
     */
    private void syncPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int streamPosition = audioService.getPosition();
                    // A position of -1 shows 0:00 and an empty bar; the same holds for a duration
                    // of -1 below.
                    if (streamPosition != -1) {
                        seekBar.setProgress(streamPosition);
                        setCurrentTime(TimeFormatter.format(streamPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int streamLength = audioService.getDuration();
                    if (streamLength != -1) {
                        setTotalTime(TimeFormatter.format(streamLength));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTime(TimeFormatter.format(position));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager by static reference, then asks it to write the
     * file named by PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio59278_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio59278_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the service holds a playlist matching this one; it does not check whether audio is
     * actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean autoPlayPending;

    /**
     * Reconciles cache entries with the playlist on a background thread, reading the activity's
     * fields directly; it returns whether any entry changed so onPostExecute can redraw the list.
     * activity must be assigned before execute.
     */
    final class PlaylistSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio59278 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean changed = false;
            AudioCacheService cacheService = activity.cacheService;
            if (activity.playlist != null && cacheService != null) {
                boolean autoDelete = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in as the
                    // current item so no row is treated as current.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            // AudioItem.empty() is the current item when the service is on another
                            // playlist.
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            boolean cached = cacheService.isCached(uri);
                            if (cached) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // An enabled entry stays enabled only when caching is on and its
                                // file exists on disk; otherwise it is disabled.
                                if (cacheItem.enabled) {
                                    boolean exists = false;
                                    if (autoDelete) {
                                        if (cacheService != null && uri != null && uri.length() > 0) {
                                            String fileName = cacheService.getPath(uri);
                                            File cachedFile = new File(fileName);
                                            if (cachedFile.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        cacheService.setEnabled(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded without autoplay when
                                // auto-download is on; entries marked playing or streaming that
                                // are not the service's current item are reset to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || isCurrentItem == false) {
                                        cacheService.putItem(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.putItem(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.putItem(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.putItem(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean cached = cacheService.isCached(uri);
                            if (cached) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.enabled) {
                                    boolean exists = false;
                                    if (autoDelete) {
                                        if (cacheService != null && uri != null && uri.length() > 0) {
                                            String fileName = cacheService.getPath(uri);
                                            File cachedFile = new File(fileName);
                                            if (cachedFile.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        cacheService.setEnabled(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when entries changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private PlaylistSyncTask cacheTask;

    private TextView totalTimeView;

    private TextView currentTimeView;

    String trackInfoYear;

    private static final String CURRENT_TRACK = "currentTrack";

    boolean showingTrackInfo;

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemNum) {
        if (playlist != null && playlist.isValidIndex(itemNum)) {
            AudioItem item = playlist.getItem(itemNum);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_CONTEXT_TRACK_INFO, itemNum, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_CONTEXT_RINGTONE, itemNum, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_CONTEXT_NOTIFICATION, itemNum, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_CONTEXT_ALARM, itemNum, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_CONTEXT_SHARE, itemNum, 0, R.string.audio_context_menu_share);
            }
        }
    }

    protected RecyclerView recyclerView;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static final String ACTION_RINGTONE_SET = "net.mivorio.dev445584.app453630.SetRingtoneService.RINGTONE_SET";

    private static final String ACTION_ERROR = "net.mivorio.dev445584.app453630.SetRingtoneService.ERROR";

    private static final String ACTION_EXPANDED = "net.mivorio.dev445584.app453630.Audio59278.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_SAVED = "net.mivorio.dev445584.app453630.Audio59278.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev445584.app453630.Audio59278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev445584.app453630.Audio59278.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_ERROR = "net.mivorio.dev445584.app453630.Audio59278.PlaylistManager.broadcast.ERROR";

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
            }
        }
    }

    private AudioService audioService;

    private TrackInfoLoader trackInfoTask;

    /**
     * Looks the view up once and caches it; nothing is shown while the layout has no time view.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    String trackInfoArtist;

    String trackInfoDescription;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio59278_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public final void onTrackClick(int checkedItemPosition) {
        if (checkedItemPosition >= 0) {
            playTrack(checkedItemPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The stored preference wins, defaulting to OFF when nothing is saved; valueOf throws on a
     * name that matches no constant. The playlist, service and OFF fallbacks apply only if the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * A color of -1 takes the active tint from the toolbar theme's text color; any other value is
     * used directly. The inactive tint is derived from the active one through the theme, or equals
     * it when the theme attribute resolves to 0. Transport buttons and time and title text get the
     * active tint, shuffle and repeat the inactive one until their indicator methods recolor them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resolveAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resolveAttr != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolveAttr));
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int resolveAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resolveAttr != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resolveAttr), this.primaryColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * With the refresh item present the spinner layout replaces its icon; otherwise
     * progressWhenReady defers the spinner to onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Stores the pending request and asks the user. OK opens the system write-settings screen for
     * this package with REQUEST_WRITE_SETTINGS, so onActivityResult resumes the request; cancel,
     * back or any other button clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int itemNum) {
        pendingRingtoneType = type;
        pendingTrackIndex = itemNum;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev445584.app453630"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
}
