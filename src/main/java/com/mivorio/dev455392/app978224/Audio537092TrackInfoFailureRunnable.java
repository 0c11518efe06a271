/*
 * Unlike the ready listener, this leaves the owner's track fields and request state untouched and
 * shows no info dialog. It only ends the progress display and reports the failure.
 */
package com.mivorio.dev455392.app978224;

import android.widget.Toast;

final class Audio537092TrackInfoFailureRunnable implements Runnable {
	final Audio537092 owner;

	Audio537092TrackInfoFailureRunnable(Audio537092 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports failure with a toast.
		owner.removeDialog(Audio537092.PROGRESS_DIALOG_ID);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
