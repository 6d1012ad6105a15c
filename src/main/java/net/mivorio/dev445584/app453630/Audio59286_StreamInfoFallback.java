/*
 * Fallback Runnable for an Audio59286 activity and one item. When run, it rebuilds the track-info
 * display from the item alone and opens dialog 2.
 */
package net.mivorio.dev445584.app453630;

final class Audio59286_StreamInfoFallback
	implements Runnable
{

	Audio59286_StreamInfoFallback(Audio59286 audio59286, AudioItem audioitem)
	{
		activity = audio59286;
		item = audioitem;
	}

	/**
	 * Shows dialog 2 with only the item's title and description; all other fields are blanked.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Lookup state is reset and the info dialog dismissed before any field is assigned.
		Audio59286.resetLookupState(activity);
		Audio59286.dismissTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Runs only after all six track-info fields are assigned.
		Audio59286.updateTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio59286 activity;
	final AudioItem item;
}
