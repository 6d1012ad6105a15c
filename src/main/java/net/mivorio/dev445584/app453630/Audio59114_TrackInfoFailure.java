/*
 * On a failed track-info lookup, this removes the owner's dialog 3 and shows a long toast; no info
 * dialog opens.
 */
package net.mivorio.dev445584.app453630;

import android.widget.Toast;

final class Audio59114_TrackInfoFailure
  implements Runnable
{
  Audio59114_TrackInfoFailure(Audio59114 outer1)
  {
    this.owner = outer1;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio59114 owner;
}
