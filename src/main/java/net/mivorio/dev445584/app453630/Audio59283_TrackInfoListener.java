/*
 * Shows a TrackInfo for one AudioItem on Audio59283. It closes dialog 3, stops the refresh
 * animation, fills the trackInfo fields and opens dialog 2.
 */
package net.mivorio.dev445584.app453630;

final class Audio59283_TrackInfoListener
	implements TrackInfoListener
{

	final Audio59283 owner;
	final AudioItem item;

	Audio59283_TrackInfoListener(Audio59283 audio59283, AudioItem audioitem)
	{
		owner = audio59283;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		// With a null trackinfo, artist, album and year become empty strings, while title and
		// description come from the item.
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showTrackInfoViews();
		owner.showingTrackInfo = true;
		// This runs after showingTrackInfo is set to true, so it sees the flag already set.
		owner.refreshTrackInfoState();
		owner.showDialog(2);
	}
}
