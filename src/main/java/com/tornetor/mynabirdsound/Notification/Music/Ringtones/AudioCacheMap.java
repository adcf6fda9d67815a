package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The cache items keyed by URI, least recently used first. An item is created by the first call
 * that sets something on it. Past its capacity the map drops its least recently used unpinned
 * items, deletes their files and reports each deletion to the eventListener.
 */
public class AudioCacheMap {

    public interface MapEventListener {

        void onItemDeleted(String key, String path, boolean success);
    }

    /**
     * Stands for "no map"; the service replaces it before writing any status.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    CacheStatusCallback statusCallback;
    MapEventListener eventListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, MapEventListener listener) {

        this.capacity = capacity;
        this.eventListener = listener;
    }

    private CacheItem item(String key) {

        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim(key);
        }
        return item;
    }

    /**
     * Drops the least recently used unpinned items, other than the one under keep, while the map
     * holds more than its capacity.
     */
    private void trim(String keep) {

        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (item.pinned || (keep != null && keep.equals(entry.getKey()))) continue;
            iterator.remove();
            File file = new File(item.path);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (eventListener != null) eventListener.onItemDeleted(entry.getKey(), item.path, deleted);
            }
        }
    }

    public synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {

        item(key).status = status;
        if (statusCallback != null) statusCallback.onStatusChanged(key, status);
    }

    public synchronized void setPinned(String key, boolean pinned) {

        item(key).pinned = pinned;
    }

    public synchronized void setPriority(String key, int priority) {

        item(key).priority = priority;
    }

    public synchronized void setPriorityStatus(String key, int priority, CacheItem.CacheItemStatus status) {

        item(key).priority = priority;
        setStatus(key, status);
    }

    public synchronized void setItemPath(String key, String path) {

        item(key).path = path != null ? path : "";
    }

    public synchronized boolean containsItem(String key) {

        return items.containsKey(key);
    }

    public synchronized CacheItem getCacheItem(String key) {

        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemPath(String key) {

        return getCacheItem(key).path;
    }

    public synchronized String getItemFileName(String key) {

        return new File(getItemPath(key)).getName();
    }

    /**
     * Pinned items are the cached ones; a delete unpins.
     */
    public synchronized boolean isCached(String key) {

        return getCacheItem(key).pinned;
    }

    public String getDirectory() {

        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the URI's last path segment, numbered where that name
     * is taken by an existing file or by another item.
     */
    public synchronized String createItemPath(String uri) {

        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() <= 0) name = "audio";
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || holdsPath(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean holdsPath(String path) {

        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) return true;
        }
        return false;
    }

    /**
     * Puts the other map's entries into this one; an entry of the other replaces one under the
     * same key.
     */
    public void mergeFrom(AudioCacheMap other) {

        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
            trim(null);
        }
    }

    public synchronized void writeTo(OutputStream out) throws IOException {

        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("status", item.status.name()).put("pinned", item.pinned).put("priority", item.priority));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes("UTF-8"));
    }

    /**
     * Adds the entries that writeTo wrote, in their order.
     */
    public synchronized void readFrom(InputStream in) throws IOException {

        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        try {
            JSONArray array = new JSONArray(scanner.hasNext() ? scanner.next() : "");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.getString("path");
                item.status = CacheItem.CacheItemStatus.valueOf(object.getString("status"));
                item.pinned = object.getBoolean("pinned");
                item.priority = object.getInt("priority");
                items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        trim(null);
    }
}
