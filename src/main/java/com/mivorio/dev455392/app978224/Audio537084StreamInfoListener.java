/*
 * A StreamInfoTask.DataListener bound to one activity and AudioItem. Loaded data is passed to
 * Audio537084.handleLoadedItem, and the stream location is kept in lastFailedLocation for two
 * failure codes only.
 */
package com.mivorio.dev455392.app978224;

final class Audio537084StreamInfoListener implements StreamInfoTask.DataListener
{
    final AudioItem item;
    final Audio537084 audio;

    Audio537084StreamInfoListener(Audio537084 audio, AudioItem item)
    {

        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onDataLoaded(LoadedItem loadedItem)
    {
        Audio537084.handleLoadedItem(audio, item, loadedItem);
    }

    @Override
    public void onLoadStatus(String location, int statusCode)
    {
        // Only error codes -3 and -1 keep the stream location for the activity; other failures are
        // ignored.
        if(statusCode == StreamInfoTask.STATUS_NOT_STATISTICS || statusCode == StreamInfoTask.STATUS_FETCH_FAILED)
            audio.lastFailedLocation = location;
    }
}
