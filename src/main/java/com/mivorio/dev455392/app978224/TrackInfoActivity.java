/*
 * Supplies two managed dialogs by id for the screens built on it: a track-info dialog whose
 * content and fields the subclass provides, and an indeterminate progress dialog shown while info
 * is fetched. onCreateDialog builds a dialog the first time its id is shown, and onPrepareDialog
 * runs before every showing, so the track-info fields are rewritten each time while the view
 * itself is kept. describeStream turns a live stream's LoadedItem statistics into display text.
 */
package com.mivorio.dev455392.app978224;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Base of screens 084 and 096: the progress dialog shown while a track's info is fetched, and the
 * track-info dialog that shows it.
 */
abstract class TrackInfoActivity extends AppCompatActivity
{
    /**
     * Ids given to showDialog; Audio537098Test shows the progress dialog by the literal 3, so a
     * change here must reach that test too.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /** The track-info dialog's content. */
    abstract View createTrackInfoView();

    /** Writes the screen's track-info fields into the dialog's content. */
    abstract void updateTrackInfoViews();

    /** The track-info dialog was closed. */
    abstract void onTrackInfoClosed();

    /** A live stream's statistics, a line each. */
    final String describeStream(LoadedItem loadedItem)
    {
        // Every statistic after the status starts a new line, joined by the platform's line
        // separator.
        String crlf = System.getProperty("line.separator");
        // A non-zero status reads as online and zero as offline; the current-listeners line takes
        // two values, current then unique listeners.
        return getString((loadedItem.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + crlf + getString(R.string.metadata_current_listeners, loadedItem.currentListeners, loadedItem.uniqueListeners)
                + crlf + getString(R.string.metadata_peak_listeners, loadedItem.peakListeners)
                + crlf + getString(R.string.metadata_max_listeners, loadedItem.maxListeners)
                + crlf + getString(R.string.metadata_bitrate, loadedItem.bitrate);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == DIALOG_TRACK_INFO)
        {
            // The content view is made only when the dialog is first built; later showings reuse
            // it, which is why onPrepareDialog refreshes its fields.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(createTrackInfoView())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Only the OK button calls this; no cancel or dismiss listener is set,
                            // so closing the dialog another way does not.
                            onTrackInfoClosed();
                        }
                    }).create();
        }
        if (id == DIALOG_GET_TRACK_INFO)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            // Indeterminate because the fetch reports no progress amount, only that it is still
            // running.
            progressDialog.setIndeterminate(true);
            return progressDialog;
        }
        // Any other id goes to the base class, which returns null for ids it does not know.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before each showing, so the dialog reflects whichever track was asked for last, not
        // the one it was first built for.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
            updateTrackInfoViews();
    }
}
