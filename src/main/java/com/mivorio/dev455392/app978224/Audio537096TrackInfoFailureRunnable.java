package com.mivorio.dev455392.app978224;

import android.widget.Toast;

final class Audio537096TrackInfoFailureRunnable
  implements Runnable
{
  final Audio537096 this$0;

  Audio537096TrackInfoFailureRunnable(Audio537096 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dialog 3 is closed before the toast so the message is not hidden behind it; 1 is
    // Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
