package com.mivorio.dev455392.app978224;

/**
 * Fallback for one item when no details come: title and description from the item, other fields
 * blank.
 */
final class Audio537092ShowTrackInfoRunnable implements Runnable {
	final Audio537092 owner;
	final AudioItem item;

	Audio537092ShowTrackInfoRunnable(Audio537092 audio,
			AudioItem audioItem) {
		owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback that shows only the title and description from the item and clears the other
		// fields.
		owner.removeDialog(Audio537092.PROGRESS_DIALOG_ID);
		Audio537092.finishTrackInfoRequest(owner);
		// Unlike the listener path, the dialog is prepared before the fields are filled in;
		// showDialog below builds it with the new values.
		Audio537092.prepareTrackInfoDialog(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		// The description comes from the item, so it still shows while the other fields are blank.
		owner.trackDescription = item.description;
		Audio537092.resetTrackInfoScroll(owner);
		// Set only after every field holds this item's values.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio537092.TRACK_INFO_DIALOG_ID);
	}
}
