/*
 * Checks AudioCacheMap on its own, with no service around it. Each test builds a map, changes it
 * through its item setters, and asserts on the map's state, on files in the map's directory or on
 * a second map. The capacity test depends on the eviction callback given to the constructor. The
 * write/read test depends on writeTo and readFrom agreeing on one stream format.
 */
package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.tornetor.mynabirdsound.Notification.Music.Ringtones.CacheItem.CacheItemStatus.DOWNLOADED;
import static com.tornetor.mynabirdsound.Notification.Music.Ringtones.CacheItem.CacheItemStatus.ERROR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the cache rests on: eviction, fresh paths, merging and the file form.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Makes an empty file in the map's directory so the map has a real file to delete or to avoid;
     * the directory is created first in case it does not exist yet.
     */
    private static File createFile(File folder, String name) throws Exception {

        folder.mkdirs();
        File file = new File(folder, name);
        // createNewFile returns false when the name is already taken, so each call needs a name
        // that is new in that folder.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void capacityDropsTheLeastRecentlyUsedUnpinnedItemAndPassesOverPinnedOnes() throws Exception {

        List<String> deleted = new ArrayList<>();
        // Capacity is 2, and every eviction is recorded as "key success" so the assertion can also
        // check that the file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File folder = new File(map.getDirectory());
        File pinned = createFile(folder, "pinned.mp3");
        File unpinned = createFile(folder, "unpinned.mp3");
        map.setItemPath("pinned", pinned.getPath());
        map.setPinned("pinned", true);
        map.setItemPath("unpinned", unpinned.getPath());

        // Setting a status on an unknown key creates a third item, one more than the capacity of
        // 2, so one item must go; the pinned one is passed over.
        map.setStatus("third", DOWNLOADED);

        assertEquals(Arrays.asList("unpinned true"), deleted);
        assertFalse(unpinned.exists());
        assertFalse(map.containsItem("unpinned"));
        assertTrue(pinned.exists());
        assertTrue(map.isCached("pinned"));
        assertTrue(map.containsItem("third"));
    }

    @Test
    public void createItemPathNamesNeitherAnExistingFileNorAnotherItemsPath() throws Exception {

        AudioCacheMap map = new AudioCacheMap(10, null);
        File folder = new File(map.getDirectory());
        createFile(folder, "song.mp3");

        // song.mp3 already exists on disk, so the first path is expected to become song-1.mp3.
        String first = map.createItemPath("http://127.0.0.1/a/song.mp3");
        map.setItemPath("http://127.0.0.1/a/song.mp3", first);
        // song-1.mp3 has not been created, yet it is now another item's path, so the second URI
        // with the same last segment is expected to get song-2.mp3.
        String second = map.createItemPath("http://127.0.0.1/b/song.mp3");

        assertEquals(new File(folder, "song-1.mp3").getPath(), first);
        assertEquals(new File(folder, "song-2.mp3").getPath(), second);
        assertEquals("song-1.mp3", map.getItemFileName("http://127.0.0.1/a/song.mp3"));
    }

    @Test
    public void mergeFromTakesTheOtherMapsEntryUnderTheSameKey() {

        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemPath("shared", "/old.mp3");
        map.setItemPath("own", "/own.mp3");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemPath("shared", "/new.mp3");
        other.setItemPath("theirs", "/theirs.mp3");

        // Both maps hold "shared"; the merged map must keep the other map's "/new.mp3" and must
        // still hold the keys that only one side had.
        map.mergeFrom(other);

        assertEquals("/new.mp3", map.getItemPath("shared"));
        assertEquals("/own.mp3", map.getItemPath("own"));
        assertEquals("/theirs.mp3", map.getItemPath("theirs"));
    }

    @Test
    public void whatWriteToWritesReadFromReadsBack() throws Exception {

        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemPath("a", "/a.mp3");
        map.setPinned("a", true);
        map.setPriorityStatus("a", 3, DOWNLOADED);
        map.setStatus("b", ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The path, pinned flag, priority and status of each item must all come back through
        // writeTo and readFrom.
        map.writeTo(out);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.readFrom(new ByteArrayInputStream(out.toByteArray()));

        CacheItem a = read.getCacheItem("a");
        assertEquals("/a.mp3", a.path);
        assertTrue(a.pinned);
        assertEquals(3, a.priority);
        assertEquals(DOWNLOADED, a.status);
        assertEquals(ERROR, read.getCacheItem("b").status);
        // An item in ERROR with no path must not count as cached.
        assertFalse(read.isCached("b"));
    }
}
