package com.mivorio.dev455392.app978224;

// callback from StreamInfoTask
final class Audio537092StreamInfoListener implements StreamInfoTask.DataListener {
	final Audio537092 owner;
	/**
	 * Fixed at creation, so a late result still maps to the track it was asked for.
	 */
	final AudioItem item;

	Audio537092StreamInfoListener(Audio537092 audio,
			AudioItem audioItem) {
		owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onDataLoaded(LoadedItem loadedItem) {
		// Passes the item from when the request started, not whatever track is current when the
		// data arrives.
		owner.showTrackInfo(this.item, loadedItem);
	}

	/**
	 * A status report changes no track field and opens no dialog.
	 */
	@Override
	public final void onLoadStatus(String location, int resultCode) {
		// Only results -3 and -1 keep the stream location; other codes leave lastFailedLocation as it
		// was.
		if ((resultCode == StreamInfoTask.STATUS_NOT_STATISTICS) || (resultCode == StreamInfoTask.STATUS_FETCH_FAILED)) {
			owner.lastFailedLocation = location;
		}
	}
}
