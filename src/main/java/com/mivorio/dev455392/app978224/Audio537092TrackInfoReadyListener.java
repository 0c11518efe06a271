/*
 * Receives the track-info result, closes the progress dialog and finishes the request. It then
 * fills the owner's track fields from the item and the optional info, and shows the info dialog. A
 * null info leaves artist, album and year empty, and the shoutcast field is always cleared. All
 * fields are set before prepareTrackInfoDialog runs.
 */
package com.mivorio.dev455392.app978224;

final class Audio537092TrackInfoReadyListener implements TrackInfoListener {
	final Audio537092 owner;
	final AudioItem item;

	Audio537092TrackInfoReadyListener(Audio537092 audio,
			AudioItem audioItem) {
		owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(Audio537092.PROGRESS_DIALOG_ID);
		Audio537092.finishTrackInfoRequest(owner);
		owner.trackTitle = item.title;
		owner.trackDescription = item.description;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		Audio537092.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio537092.prepareTrackInfoDialog(owner);
		owner.showDialog(Audio537092.TRACK_INFO_DIALOG_ID);
	}
}
