/*
 * Handles a finished TrackInfo lookup for one AudioItem. It closes dialog 3, resets the lookup
 * state, copies the item and TrackInfo values into Audio59114's trackInfo fields, and then shows
 * dialog 2.
 */
package net.mivorio.dev445584.app453630;

final class Audio59114_TrackInfoListener
  implements TrackInfoListener
{
  Audio59114_TrackInfoListener(Audio59114 outer1, AudioItem outer2)
  {
    super();
    this.owner = outer1;
    this.item = outer2;
  }

  @Override
  public final void onTrackInfo(TrackInfo currentTrackInfo)
  {
    this.owner.removeDialog(3);
    Audio59114.resetLookupState(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // A null TrackInfo means artist, album and year are shown empty, while the title and
    // description still come from the item.
    if (currentTrackInfo != null)
    {
      this.owner.trackInfoArtist = currentTrackInfo.artist;
      this.owner.trackInfoAlbum = currentTrackInfo.album;
      this.owner.trackInfoYear = currentTrackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Called after all six fields are assigned, so it works on the new values. showingTrackInfo is
    // set only after this call.
    Audio59114.updateTrackInfoFields(this.owner);
    this.owner.showingTrackInfo = true;
    Audio59114.dismissTrackInfoDialog(this.owner);
    this.owner.showDialog(2);
  }

  final Audio59114 owner;

  final AudioItem item;
}
