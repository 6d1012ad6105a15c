/*
 * Fills the activity's track info fields for one item and shows dialog 2 in place of dialog 3.
 * Title and description come from the item, and artist, album and year come from the lookup
 * result.
 */
package net.mivorio.dev445584.app453630;

final class Audio59286_TrackInfoListener
	implements TrackInfoListener
{

	Audio59286_TrackInfoListener(Audio59286 audio59286, AudioItem audioitem)
	{
		activity = audio59286;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audio59286.resetLookupState(activity);
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year with empty strings instead of leaving them
		// null.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio59286.updateTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		Audio59286.dismissTrackInfoDialog(activity);
		// Activity.showDialog runs onPrepareDialog on every call, so all fields are set before it.
		activity.showDialog(2);
	}

	final Audio59286 activity;
	final AudioItem item;
}
