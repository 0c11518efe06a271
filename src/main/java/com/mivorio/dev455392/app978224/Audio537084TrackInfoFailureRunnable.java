/*
 * A Runnable that dismisses the track-info progress dialog and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev455392.app978224;

import android.widget.Toast;

final class Audio537084TrackInfoFailureRunnable implements Runnable
{
    final Audio537084 audio;

    Audio537084TrackInfoFailureRunnable(Audio537084 audio)
    {

        super();
        this.audio = audio;
    }

    @Override
    public void run()
    {
        audio.removeDialog(TrackInfoActivity.DIALOG_GET_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
