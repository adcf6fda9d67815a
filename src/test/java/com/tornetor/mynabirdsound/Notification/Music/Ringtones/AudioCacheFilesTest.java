package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import static com.tornetor.mynabirdsound.Notification.Music.Ringtones.CacheItem.CacheItemStatus.DOWNLOADED;
import static com.tornetor.mynabirdsound.Notification.Music.Ringtones.CacheItem.CacheItemStatus.QUEUED;
import static com.tornetor.mynabirdsound.Notification.Music.Ringtones.Host.EXTRA;
import static com.tornetor.mynabirdsound.Notification.Music.Ringtones.Host.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * SAVE_CACHE, select and LOAD_CACHE, merge and delete, and the save on destroy, through
 * AudioCacheService and the savers and loaders it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";

    private static AudioCacheMap readFile(String name) throws Exception {

        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = Host.app().openFileInput(name)) {
            map.readFrom(in);
        }
        return map;
    }

    private static void writeFile(String name, String key, String path) throws Exception {

        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemPath(key, path);
        map.setPinned(key, true);
        try (OutputStream out = Host.app().openFileOutput(name, 0)) {
            map.writeTo(out);
        }
        AudioCacheService.registerCacheMap(name, null);
    }

    @After
    public void tearDown() throws Exception {

        Host.reset();
    }

    @Test
    public void saveCacheWritesTheItemsToTheNamedFile() throws Exception {

        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        Host.Recorder saved = new Host.Recorder(BROADCAST + "SAVED");
        service.setItemStatus("a", DOWNLOADED);
        service.setItemStatus("b", QUEUED);

        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 1);
        assertNull(Host.nextStarted());
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json"), 0, 1);
        Host.runNextStarted();

        assertEquals("saved.json", saved.last().getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap file = readFile("saved.json");
        assertEquals(DOWNLOADED, file.getCacheItem("a").status);
        assertEquals(QUEUED, file.getCacheItem("b").status);
    }

    @Test
    public void selectingACacheLoadsItsFileAndAMissingFileIsAnError() throws Exception {

        writeFile("load.json", "a", "/music/a.mp3");
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        Host.Recorder results = new Host.Recorder(BROADCAST + "LOADED", BROADCAST + "ERROR");

        service.selectCache("load.json", false);
        Host.runNextStarted();

        assertEquals(Arrays.asList("LOADED"), results.actions());
        assertTrue(service.isItemCached("a"));
        assertEquals("/music/a.mp3", service.getItemPath("a"));

        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.json"), 0, 1);
        Host.runNextStarted();

        assertEquals(Arrays.asList("LOADED", "ERROR"), results.actions());
    }

    @Test
    public void aLoadWithMergeAndDeleteFoldsTheFileIntoTheCurrentCache() throws Exception {

        writeFile("merge.json", "a", "/music/a.mp3");
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        Host.Recorder loaded = new Host.Recorder(BROADCAST + "LOADED");
        service.setItemStatus("b", DOWNLOADED);

        Host.run(new Intent(Host.app(), AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merge.json").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Host.idleUntil(() -> !Host.app().getFileStreamPath("merge.json").exists());

        assertEquals("merge.json", loaded.last().getStringExtra(EXTRA + "FILENAME"));
        assertEquals("/music/a.mp3", service.getItemPath("a"));
        assertEquals(DOWNLOADED, service.getCacheItem("b").status);
        assertFalse(Host.app().getFileStreamPath("merge.json").exists());
    }

    @Test
    public void destroyingTheServiceSavesPendingChanges() throws Exception {

        AudioCacheService.registerCacheMap("destroy.json", new AudioCacheMap(10, null));
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().selectCache("destroy.json", false);
        controller.get().setItemStatus("a", QUEUED);

        controller.destroy();
        Host.runNextStarted();

        assertEquals(QUEUED, readFile("destroy.json").getCacheItem("a").status);
    }
}
