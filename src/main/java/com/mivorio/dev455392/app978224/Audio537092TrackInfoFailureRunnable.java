package com.mivorio.dev455392.app978224;

import android.widget.Toast;

final class Audio537092TrackInfoFailureRunnable implements Runnable {
	final Audio537092 owner;

	Audio537092TrackInfoFailureRunnable(Audio537092 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports failure with a toast; 1 is Toast.LENGTH_LONG.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
