package net.mivorio.dev445584.app453630;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Lists the page's tracks, expanded by Audio59285_PlaylistManager, plays the tapped one through
 * AudioService and shows a track's info: its tags, or a live stream's Shoutcast status.
 */
public class Audio59285 extends MivorioActivity
		implements TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
	private static final int MENU_TRACK_INFO = 6;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	final Handler handler = new Handler();
	AudioService audioService;
	Playlist playlist;
	TrackListAdapter adapter;
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoLoader trackInfoTask;
	/** Last stream URL whose lookup failed; asking again shows the item without a lookup. */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	ServiceConnection playbackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
		}

		public void onServiceDisconnected(ComponentName className) {
			audioService = null;
		}
	};

	BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			playlist = Audio59285_PlaylistManager.getLoadedPlaylist();
			adapter.setPlaylist(playlist);
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio59285_activity_title);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio59285_activity_title);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio59285);
		recyclerView.setAdapter(adapter);
		registerReceiver(playlistManagerReceiver,
				new IntentFilter("net.mivorio.dev445584.app453630.Audio59285.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));

		// The manager expands the resource arrays into the playlist it holds and broadcasts the result.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio59285/playlist_453630_445584_59285";
		expander.ownerClassName = getClass().getName();
		Audio59285_PlaylistManager.setLoadedPlaylist(expander.build());
		Intent expandIntent = new Intent("net.mivorio.dev445584.app453630.Audio59285.PlaylistManager.action.EXPAND", null,
				this, Audio59285_PlaylistManager.class);
		expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59285_track_files);
		expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59285_track_titles);
		expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio59285_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev445584.app453630.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59285_track_types);
		startService(expandIntent);

		bindService(new Intent("net.mivorio.dev445584.app453630.audio.action.START", null, this, AudioService.class),
				playbackConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(playlistManagerReceiver);
		unbindService(playbackConnection);
		super.onDestroy();
	}

	@Override
	public void onTrackClick(int trackIndex) {
		if (trackIndex >= 0 && audioService != null) {
			playlist.setCurrentIndex(trackIndex);
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			startIntent.putExtra("net.mivorio.dev445584.app453630.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group is the action and the item id the track index.
		if (item.getGroupId() == MENU_TRACK_INFO && playlist.getItem(item.getItemId()) != null) {
			trackInfoItem = playlist.getItem(item.getItemId());
			showDialog(DIALOG_GETTING_TRACK_INFO);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			};
			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, closed)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling aborts the lookup.
					clearTrackInfo();
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
					? trackInfoTitle : getString(R.string.track_has_no_title));
			setTrackInfoText(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			setTrackInfoText(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			setTrackInfoText(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			setTrackInfoText(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			setTrackInfoText(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
		} else if (id == DIALOG_GETTING_TRACK_INFO && trackInfoItem != null) {
			// Showing the progress dialog starts the lookup; its helper opens the info dialog.
			AudioItem item = trackInfoItem;
			if (item.type.isLiveStream()) {
				if (item.url.equals(lastBadHtml)) {
					handler.post(new Audio59285$18(this, item));
				} else {
					MetadataFetchTask task = new MetadataFetchTask(new Audio59285$16(this, item));
					trackInfoTask = task;
					task.execute(item.url);
				}
			} else if (item.isAsset()) {
				AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio59285$17(this, item));
				trackInfoTask = task;
				try {
					task.execute(getAssets().openFd(playlist.folder + "/" + item.url));
				} catch (IOException e) {
					clearTrackInfo();
					handler.post(new Audio59285$19(this));
				}
			} else {
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio59285$17(this, item));
				trackInfoTask = task;
				task.execute(item.url);
			}
		}
	}

	private void setTrackInfoText(int headingId, int lineId, int textId, String text) {
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/** A stream's info: its title under the item's, and its status, listeners and bitrate. */
	void showTrackInfo(AudioItem item, ShoutcastInfo info) {
		removeDialog(DIALOG_GETTING_TRACK_INFO);
		clearTrackInfo();
		String lineSeparator = System.getProperty("line.separator");
		trackInfoTitle = info.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getTitle() : item.title;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = info == ShoutcastInfo.empty() ? ""
				: getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				+ lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
				+ lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
				+ lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
		trackInfoDescription = item.description;
		updateTrackInfoFields();
		showingTrackInfo = true;
		refreshTrackInfoView();
		showDialog(DIALOG_TRACK_INFO);
	}

	/** Stops a running lookup and forgets it. */
	void clearTrackInfo() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** The dialog shows the new fields from the top. */
	void updateTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	/** Dropped, so the next show builds and fills it anew. */
	void refreshTrackInfoView() {
		removeDialog(DIALOG_TRACK_INFO);
	}
}
