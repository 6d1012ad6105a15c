package net.mivorio.dev445584.app453630;

final class Audio59283_StreamInfoFallback
	implements Runnable
{

	final Audio59283 owner;
	final AudioItem item;

	Audio59283_StreamInfoFallback(Audio59283 audio59283, AudioItem audioitem)
	{
		owner = audio59283;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same outcome as a null TrackInfo in Audio59283_TrackInfoListener, except that refreshTrackInfoState
		// runs before showingTrackInfo is set to true.
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.refreshTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
