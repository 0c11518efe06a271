package com.mivorio.dev455392.app978224;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by key (the track's URL), and the directory their audio
 * files go in. Status changes are reported to statusListener; a file replaced by a new path for
 * the same key is deleted, and the delete is reported to deleteListener.
 */
public class AudioCacheMap
{
    /**
     * Told the key, the old path and whether deleting that file succeeded.
     */
    public interface DeleteListener
    {
        void onFileDeleted(String from, String path, boolean success);
    }

    /**
     * A map that holds nothing, shared; it is never written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public InfoLoader.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * ConcurrentHashMap rejects null keys, so the setters throw NullPointerException for a null
     * key, unlike the getters.
     */
    private final Map<String, CacheItem> items;
    /**
     * Default location; read replaces it with the directory stored in the file.
     */
    private String directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "Mivorio").getAbsolutePath();

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.items = new ConcurrentHashMap<>(capacity);
        this.deleteListener = deleteListener;
    }

    public final String getDirectory()
    {
        return directory;
    }

    public final boolean contains(String key)
    {
        return (key != null) && items.containsKey(key);
    }

    public final CacheItem getItem(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        // A missing or null key gives CacheItem.empty(), never null.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * True when the key's file was downloaded and is still counted as present.
     */
    public final boolean hasFile(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        // Needs both the present flag and a non-empty name.
        return (item != null) && item.present && (item.fileName.length() > 0);
    }

    public final String getPath(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.fileName : "";
    }

    public final String getKey(String path)
    {
        // A linear scan over all items; if two keys share a path, which one is returned is not
        // fixed.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (entry.getValue().fileName.equals(path))
                return entry.getKey();
        }
        // "" means no key uses the path.
        return "";
    }

    public final CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    /**
     * A path in the directory for the key's file, named after the URL, that no file and no other
     * key uses yet ("track.mp3", then "track-1.mp3", ...).
     */
    public final String createPath(String key)
    {
        // A name taken from the URL, for example "track.mp3" from ".../track.mp3".
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".mp3" whole as the base, with no extension.
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(directory, name);
        // Each try scans every item; "track.mp3" taken on disk or by another key leads to
        // "track-1.mp3", then "track-2.mp3".
        for (int i = 1; file.exists() || isUsedByOther(key, file.getAbsolutePath()); i++)
            file = new File(directory, base + "-" + i + extension);
        return file.getAbsolutePath();
    }

    private boolean isUsedByOther(String key, String path)
    {
        String owner = getKey(path);
        // A path held by this same key does not count as used.
        return (owner.length() > 0) && !owner.equals(key);
    }

    /**
     * A new path clears the flag until its file is downloaded; the file at the old path, if any,
     * is deleted.
     */
    public final void setPath(final String key, String path)
    {
        // An unknown key gets a new item here.
        CacheItem item = getOrCreate(key);
        final String oldPath = item.fileName;
        // Setting the same path again changes nothing and keeps the present flag.
        if (!oldPath.equals(path))
        {
            item.fileName = path;
            item.present = false;
            // Only an existing, non-empty old path is deleted, and the delete runs in a
            // FileDeleteTask.
            if ((oldPath.length() > 0) && new File(oldPath).exists())
            {
                new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback()
                        {
                            @Override
                            public final void onDeleteFinished(boolean success)
                            {
                                // deleteListener is read when the delete finishes, not when it
                                // starts.
                                if (deleteListener != null)
                                    deleteListener.onFileDeleted(key, oldPath, success);
                            }
                        }).execute(oldPath);
            }
        }
    }

    public final void setPresent(String key, boolean present)
    {
        getOrCreate(key).present = present;
    }

    public final void setProgress(String key, int progress)
    {
        getOrCreate(key).progress = progress;
    }

    public final void setStatus(String key, CacheItem.Status status)
    {
        CacheItem item = getOrCreate(key);
        // Notifies only on a real change, so setting the same status twice reports once.
        if (item.status != status)
        {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status)
    {
        // Progress is stored first, so a status listener already sees the new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Takes in the other map's items for keys this map has no file for.
     */
    public final void merge(AudioCacheMap other)
    {
        // The other map's CacheItem objects are put in as they are, so both maps then hold the
        // same objects.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            // A key without a file here is replaced whole, including its status and progress.
            if (!hasFile(entry.getKey()))
                items.put(entry.getKey(), entry.getValue());
        }
    }

    private CacheItem getOrCreate(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Writes the directory and the items as JSON to the named file in the app's files folder.
     */
    final void write(Context context, String fileName) throws IOException
    {
        try
        {
            JSONObject entries = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                // These key names must match the ones read uses.
                entries.put(entry.getKey(), new JSONObject()
                        .put("fileName", item.fileName)
                        .put("flag", item.present)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
            // Listeners are not written; a map read back has none.
            String text = new JSONObject().put("directory", directory).put("items", entries).toString();
            // MODE_PRIVATE replaces any earlier file of this name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
            {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (JSONException e)
        {
            // JSON errors become IOException, so callers handle one exception type.
            throw new IOException(e);
        }
    }

    /**
     * Reads a map written by write; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException
    {
        // The whole file is read into memory before parsing.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName))
        {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
        }
        try
        {
            // Decoded as UTF-8, matching the bytes write produces.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            JSONObject entries = json.getJSONObject("items");
            // Capacity is at least defaultCapacity(); the new map starts without a deleteListener.
            AudioCacheMap map = new AudioCacheMap(Math.max(AudioCacheService.defaultCapacity(), entries.length()), null);
            map.directory = json.getString("directory");
            for (Iterator<String> keys = entries.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                JSONObject entry = entries.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = entry.getString("fileName");
                item.present = entry.getBoolean("flag");
                // An unknown status name makes valueOf throw IllegalArgumentException, caught
                // below.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                map.items.put(key, item);
            }
            return map;
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // Any malformed content reaches callers as IOException.
            throw new IOException(e);
        }
    }
}
