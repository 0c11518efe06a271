/*
 * A Runnable that replaces the track-info progress dialog with the track-info dialog for one
 * AudioItem, filling in only the title and location and blanking the artist, album, genre and
 * comment fields.
 */
package com.mivorio.dev455392.app978224;

final class Audio537084ShowTrackInfoRunnable implements Runnable
{
    final AudioItem item;
    final Audio537084 audio;

    Audio537084ShowTrackInfoRunnable(Audio537084 audio, AudioItem item)
    {

        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run()
    {
        // Views are cleared before updateTrackInfo fills them, so nothing from a previously shown
        // track stays on screen.
        audio.removeDialog(TrackInfoActivity.DIALOG_GET_TRACK_INFO);
        Audio537084.resetTrackInfo(audio);
        Audio537084.clearTrackViews(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoLocation = item.location;
        Audio537084.updateTrackInfo(audio);
        audio.trackInfoRequested = true;
        audio.showDialog(TrackInfoActivity.DIALOG_TRACK_INFO);
    }
}
