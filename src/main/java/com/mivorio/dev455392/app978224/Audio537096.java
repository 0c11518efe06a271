package com.mivorio.dev455392.app978224;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Screen 096's track-info part: the fields its track-info callbacks (Audio537096StreamInfoListener,
 * Audio537096TrackInfoReadyListener, Audio537096ShowTrackInfoRunnable and
 * Audio537096TrackInfoFailureRunnable) fill, shown in the track-info dialog.
 */
public class Audio537096 extends TrackInfoActivity
{
  String trackTitle;
  String trackArtist;
  String trackAlbum;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * True while the track-info dialog is up; onTrackInfoClosed clears it.
   */
  boolean showingTrackInfo;
  /**
   * Volatile, so a write made on one thread is seen by reads on others.
   */
  volatile String lastFailedLocation;
  /**
   * The inflated audio_track_info layout; null until createTrackInfoView, and until then the
   * update methods do nothing.
   */
  View trackInfoView;

  /** Shows a live stream's statistics, as its stream-info listener hands them over. */
  static void handleLoadedItem(Audio537096 activity, AudioItem item, LoadedItem loadedItem)
  {
    activity.removeDialog(DIALOG_GET_TRACK_INFO);
    resetTrackInfo(activity);
    activity.trackTitle = item.title;
    // Compared by reference, so only the object LoadedItem.empty() returns counts as no data.
    if ((loadedItem != null) && (loadedItem != LoadedItem.empty()))
    {
      // For example, "Radio" and a stream title "Song" give "Radio", a blank line, then "Song".
      String crlf = System.getProperty("line.separator");
      if (loadedItem.getTitle().length() > 0)
        activity.trackTitle = item.title + crlf + crlf + loadedItem.getTitle();
      // The shoutcast row shows the stream description from describeStream.
      activity.trackShoutcast = activity.describeStream(loadedItem);
    }
    // The description comes from the item, so it shows even without stream data.
    activity.trackDescription = item.description;
    activity.showingTrackInfo = true;
    updateTrackInfo(activity);
    activity.showDialog(DIALOG_TRACK_INFO);
  }

  /** Empties the fields, so nothing of the previous track is shown. */
  static void resetTrackInfo(Audio537096 activity)
  {
    activity.trackTitle = "";
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";
    activity.trackDescription = "";
  }

  /** Writes the fields into the dialog's views; an empty field hides its row. */
  static void updateTrackInfo(Audio537096 activity)
  {
    View view = activity.trackInfoView;
    if (view == null)
      return;
    ((TextView) view.findViewById(R.id.title_text)).setText(activity.trackTitle);
    // Heading, divider line and text hide or show together per field.
    showRow(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackArtist);
    showRow(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackAlbum);
    showRow(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackYear);
    showRow(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackShoutcast);
    showRow(view, R.id.description_heading, R.id.description_line, R.id.description_text, activity.trackDescription);
  }

  /** Blanks the dialog's views; showing the dialog fills them again from the fields. */
  static void clearTrackViews(Audio537096 activity)
  {
    View view = activity.trackInfoView;
    if (view == null)
      return;
    // Only the texts are blanked; headings and lines keep their visibility until updateTrackInfo
    // runs again.
    int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
    for (int id : ids)
      ((TextView) view.findViewById(id)).setText("");
  }

  private static void showRow(View view, int headingId, int lineId, int textId, String text)
  {
    // Null or "" hides the row with GONE, so it takes no space in the layout.
    int visibility = ((text != null) && (text.length() > 0)) ? View.VISIBLE : View.GONE;
    view.findViewById(headingId).setVisibility(visibility);
    view.findViewById(lineId).setVisibility(visibility);
    TextView textView = (TextView) view.findViewById(textId);
    textView.setVisibility(visibility);
    textView.setText(text);
  }

  @Override
  View createTrackInfoView()
  {
    // With a null root, the layout's root layout parameters are not applied.
    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
    showingTrackInfo = false;
  }
}
