package com.mivorio.dev455392.app978224;

import android.widget.Toast;

/**
 * Failure path: only the get-track-info dialog closes; fields and showingTrackInfo keep their
 * values.
 */
final class Audio537096TrackInfoFailureRunnable
  implements Runnable
{
  final Audio537096 owner;

  Audio537096TrackInfoFailureRunnable(Audio537096 activity)
  {
    owner = activity;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(TrackInfoActivity.DIALOG_GET_TRACK_INFO);
    // Dialog 3 is closed before the toast so the message is not hidden behind it.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
