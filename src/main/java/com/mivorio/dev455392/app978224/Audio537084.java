package com.mivorio.dev455392.app978224;

import android.view.View;
import android.widget.TextView;

/**
 * Screen 084's track-info part: the fields its track-info callbacks (Audio537084StreamInfoListener,
 * Audio537084TrackInfoReadyListener, Audio537084ShowTrackInfoRunnable and
 * Audio537084TrackInfoFailureRunnable) fill, shown in the track-info dialog.
 */
public class Audio537084 extends TrackInfoActivity
{
    /**
     * The fields hold "" after resetTrackInfo, never null, unless a callback copies a null value
     * in.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoLocation;
    /**
     * True while the track-info dialog is up; onTrackInfoClosed clears it.
     */
    boolean trackInfoRequested;
    /**
     * Written only by the stream-info listener, for the failure codes it checks.
     */
    String lastFailedLocation;
    /**
     * Null until createTrackInfoView runs, and updateTrackInfo and clearTrackViews do nothing
     * while it is null.
     */
    TextView trackInfoView;

    /** Shows a live stream's statistics, as its stream-info listener hands them over. */
    static void handleLoadedItem(Audio537084 audio, AudioItem item, LoadedItem loadedItem)
    {
        audio.removeDialog(DIALOG_GET_TRACK_INFO);
        resetTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // Compared by reference, so only the object LoadedItem.empty() returns counts as no data.
        if ((loadedItem != null) && (loadedItem != LoadedItem.empty()))
        {
            // For example, "Radio" and a stream title "Song" give "Radio", a blank line, then
            // "Song".
            String crlf = System.getProperty("line.separator");
            // getTitle() must not return null here.
            if (loadedItem.getTitle().length() > 0)
                audio.trackInfoTitle = item.title + crlf + crlf + loadedItem.getTitle();
            audio.trackInfoComment = audio.describeStream(loadedItem);
        }
        audio.trackInfoLocation = item.location;
        // Set before the dialog is shown, so onTrackInfoClosed can clear it when the dialog
        // closes.
        audio.trackInfoRequested = true;
        updateTrackInfo(audio);
        audio.showDialog(DIALOG_TRACK_INFO);
    }

    /** Empties the fields, so nothing of the previous track is shown. */
    static void resetTrackInfo(Audio537084 audio)
    {
        audio.trackInfoTitle = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoLocation = "";
    }

    /** Writes the non-empty fields into the dialog, one headed line each. */
    static void updateTrackInfo(Audio537084 audio)
    {
        // With no view yet, the fields are only kept until the view is built.
        if (audio.trackInfoView == null)
            return;
        // The title leads without a heading; StringBuilder throws on a null title.
        StringBuilder text = new StringBuilder(audio.trackInfoTitle);
        appendLine(audio, text, R.string.heading_artist, audio.trackInfoArtist);
        appendLine(audio, text, R.string.heading_album, audio.trackInfoAlbum);
        appendLine(audio, text, R.string.heading_genre, audio.trackInfoGenre);
        // The comment field carries the stream description from describeStream.
        appendLine(audio, text, R.string.heading_shoutcast, audio.trackInfoComment);
        appendLine(audio, text, R.string.heading_location, audio.trackInfoLocation);
        audio.trackInfoView.setText(text);
    }

    /** Blanks the dialog's text; showing the dialog fills it again from the fields. */
    static void clearTrackViews(Audio537084 audio)
    {
        if (audio.trackInfoView != null)
            audio.trackInfoView.setText("");
    }

    private static void appendLine(Audio537084 audio, StringBuilder text, int headingId, String value)
    {
        // Null or empty values add no line, so for example only "Song\n<artist heading>: A" is
        // shown when artist alone is set.
        if ((value != null) && (value.length() > 0))
            text.append('\n').append(audio.getString(headingId)).append(": ").append(value);
    }

    @Override
    View createTrackInfoView()
    {
        trackInfoView = new TextView(this);
        // 16 dp in pixels, truncated; density 2.0 gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        trackInfoView.setPadding(padding, padding, padding, padding);
        return trackInfoView;
    }

    @Override
    void updateTrackInfoViews()
    {
        updateTrackInfo(this);
    }

    @Override
    void onTrackInfoClosed()
    {
        trackInfoRequested = false;
    }
}
