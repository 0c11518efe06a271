package com.mivorio.dev455392.app978224;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Screen 084's track-info part: the fields its track-info callbacks (Audio537084$16..$19) fill,
 * the track-info dialog that shows them and the progress dialog shown while they are fetched.
 */
public class Audio537084 extends AppCompatActivity
{
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoLocation;
    boolean trackInfoRequested;
    String streamErrorMessage;
    TextView trackInfoView;

    /** Shows a live stream's statistics, as its stream-info listener hands them over. */
    static void handleLoadedItem(Audio537084 audio, AudioItem item, LoadedItem loadedItem)
    {
        audio.removeDialog(DIALOG_GET_TRACK_INFO);
        resetTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        if ((loadedItem != null) && (loadedItem != LoadedItem.empty()))
        {
            String crlf = System.getProperty("line.separator");
            if (loadedItem.getTitle().length() > 0)
                audio.trackInfoTitle = item.title + crlf + crlf + loadedItem.getTitle();
            audio.trackInfoComment = audio.getString((loadedItem.status != 0)
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + crlf + audio.getString(R.string.metadata_current_listeners,
                    loadedItem.currentListeners, loadedItem.uniqueListeners) + crlf
                    + audio.getString(R.string.metadata_peak_listeners, loadedItem.peakListeners)
                    + crlf + audio.getString(R.string.metadata_max_listeners, loadedItem.maxListeners)
                    + crlf + audio.getString(R.string.metadata_bitrate, loadedItem.bitrate);
        }
        audio.trackInfoLocation = item.location;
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
        if (audio.trackInfoView == null)
            return;
        StringBuilder text = new StringBuilder(audio.trackInfoTitle);
        appendLine(audio, text, R.string.heading_artist, audio.trackInfoArtist);
        appendLine(audio, text, R.string.heading_album, audio.trackInfoAlbum);
        appendLine(audio, text, R.string.heading_genre, audio.trackInfoGenre);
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
        if ((value != null) && (value.length() > 0))
            text.append('\n').append(audio.getString(headingId)).append(": ").append(value);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == DIALOG_TRACK_INFO)
        {
            trackInfoView = new TextView(this);
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            trackInfoView.setPadding(padding, padding, padding, padding);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            trackInfoRequested = false;
                        }
                    }).create();
        }
        if (id == DIALOG_GET_TRACK_INFO)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
            updateTrackInfo(this);
    }
}
