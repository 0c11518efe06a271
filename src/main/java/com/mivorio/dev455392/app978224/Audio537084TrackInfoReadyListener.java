/*
 * A TrackInfoListener that fills the activity's track-info fields for one AudioItem and shows the
 * track-info dialog. A null TrackInfo still opens the dialog, with blank artist, album and genre.
 */
package com.mivorio.dev455392.app978224;

final class Audio537084TrackInfoReadyListener implements TrackInfoListener
{
    final AudioItem item;
    final Audio537084 audio;

    Audio537084TrackInfoReadyListener(Audio537084 audio, AudioItem item)
    {

        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog is removed first, so the result dialog never stacks on top of it.
        audio.removeDialog(TrackInfoActivity.DIALOG_GET_TRACK_INFO);
        Audio537084.resetTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoGenre = trackInfo.genre;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoLocation = item.location;
        Audio537084.updateTrackInfo(audio);
        audio.trackInfoRequested = true;
        // Unlike Audio537084ShowTrackInfoRunnable, views are cleared after updateTrackInfo here.
        Audio537084.clearTrackViews(audio);
        audio.showDialog(TrackInfoActivity.DIALOG_TRACK_INFO);
    }
}
