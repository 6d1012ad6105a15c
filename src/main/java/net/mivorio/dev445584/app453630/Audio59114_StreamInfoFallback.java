/*
 * Runnable that replaces dialog 3 with dialog 2 for an AudioItem and shows only its title and
 * description.
 */
package net.mivorio.dev445584.app453630;

final class Audio59114_StreamInfoFallback
  implements Runnable
{
  Audio59114_StreamInfoFallback(Audio59114 outer1, AudioItem outer2)
  {
    this.owner = outer1;
    this.item = outer2;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio59114.resetLookupState(this.owner);
    // Here the dismiss call comes before the fields are filled, the reverse of
    // Audio59114_TrackInfoListener. Artist, album, year and shoutcast are blanked.
    Audio59114.dismissTrackInfoDialog(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio59114.updateTrackInfoFields(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }

  final Audio59114 owner;

  final AudioItem item;
}
