/*
 * Dismisses the pending track-info dialog on owner and shows a long toast with the
 * unable_to_get_track_info message; the track-info fields are left untouched.
 */
package com.mivorio.dev455392.app978224;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
    final Audio537098 owner;

    TrackInfoFailureRunnable(Audio537098 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio537098.DIALOG_GET_TRACK_INFO);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
