package com.mivorio.dev455392.app978224;

final class Audio537092ShowTrackInfoRunnable implements Runnable {
	final Audio537092 this$0;
	final AudioItem item;

	Audio537092ShowTrackInfoRunnable(Audio537092 audio,
			AudioItem audioItem) {
		this.this$0 = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback that shows only the title and description from the item and clears the other
		// fields.
		this.this$0.removeDialog(3);
		Audio537092.resetTrackInfo(this.this$0);
		// Unlike the listener path, the dialog is prepared before the fields are filled in;
		// refreshTrackInfoViews below applies the new values.
		Audio537092.prepareTrackInfoDialog(this.this$0);
		this.this$0.trackTitle = item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = item.description;
		Audio537092.refreshTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
