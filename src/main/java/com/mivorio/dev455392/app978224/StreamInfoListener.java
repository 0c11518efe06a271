package com.mivorio.dev455392.app978224;

final class StreamInfoListener implements StreamInfoTask.DataListener
{
    final Audio537098 owner;
    final AudioItem item;

    StreamInfoListener(Audio537098 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDataLoaded(LoadedItem info)
    {
        owner.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onLoadStatus(String location, int statusCode)
    {
        // Keeps the stream location only for status codes -3 and -1; any other code leaves
        // lastFailedLocation as it was.
        if (statusCode == StreamInfoTask.STATUS_NOT_STATISTICS || statusCode == StreamInfoTask.STATUS_FETCH_FAILED)
            owner.lastFailedLocation = location;
    }
}
