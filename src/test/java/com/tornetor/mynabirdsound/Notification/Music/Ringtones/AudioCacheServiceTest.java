/*
 * Runs AudioCacheService as Robolectric creates it and drives it the way a client would: through
 * the binder, through onStartCommand intents and through the item setters. Host.Recorder catches
 * the local broadcasts, and Host.idle or idleUntil delivers them before the asserts run. The tests
 * give the map a file path directly through the package-visible cacheMap field, so no download is
 * needed. Host.reset in tearDown drops the receivers each test registered.
 */
package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.tornetor.mynabirdsound.Notification.Music.Ringtones.CacheItem.CacheItemStatus.DOWNLOADED;
import static com.tornetor.mynabirdsound.Notification.Music.Ringtones.CacheItem.CacheItemStatus.DOWNLOADING;
import static com.tornetor.mynabirdsound.Notification.Music.Ringtones.CacheItem.CacheItemStatus.QUEUED;
import static com.tornetor.mynabirdsound.Notification.Music.Ringtones.CacheItem.CacheItemStatus.READY;
import static com.tornetor.mynabirdsound.Notification.Music.Ringtones.Host.EXTRA;
import static com.tornetor.mynabirdsound.Notification.Music.Ringtones.Host.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The bound service's item calls, DELETE and the map's own evictions, through AudioCacheService
 * as Robolectric creates it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * All broadcast actions share this prefix; a suffix such as "DELETED" or "STATUS_CHANGE"
     * completes the action.
     */
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    private static final String KEY = "http://127.0.0.1/birds/robin.mp3";

    /**
     * Writes three bytes so that a real, non-empty file sits under the service's cache directory;
     * a name with a slash also creates the subfolder.
     */
    private static File cachedFile(AudioCacheService service, String name) throws Exception {

        File file = new File(service.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    @After
    public void tearDown() throws Exception {

        // Clears the LocalBroadcastManager so that this test's Recorders cannot receive the next
        // test's broadcasts.
        Host.reset();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bindHandsOverTheServiceWhoseItemCallsReportEachStatusChange() {

        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder must hand back the very instance Robolectric created, not a copy.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        assertSame(controller.get(), service);
        // The START action is answered with START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(PREFIX + "AudioCache.action.START"), 0, 1));
        Host.Recorder changes = new Host.Recorder(BROADCAST + "STATUS_CHANGE");
        List<String> seen = new ArrayList<>();
        service.setStatusListener((key, status) -> seen.add(key + " " + status));

        // Two status changes and one pin change; the assertions below expect only the two status
        // changes to reach the listener and the broadcast.
        service.setItemStatus(KEY, QUEUED);
        service.setItemPriorityStatus(KEY, 5, DOWNLOADING);
        service.setItemPinned(KEY, true);
        // Delivers the STATUS_CHANGE broadcasts queued on the main looper.
        Host.idle();

        assertEquals(Arrays.asList(KEY + " QUEUED", KEY + " DOWNLOADING"), seen);
        assertEquals(2, changes.received.size());
        assertEquals("DOWNLOADING", changes.last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(KEY, changes.last().getStringExtra(EXTRA + "FILE"));
        assertTrue(service.isItemPresent(KEY));
        // The item counts as cached here although no path has been set; getItemPath and
        // getItemFileName then give an empty string.
        assertTrue(service.isItemCached(KEY));
        assertEquals(5, service.getCacheItem(KEY).priority);
        service.setItemPriority(KEY, 7);
        assertEquals(7, service.getCacheItem(KEY).priority);
        assertEquals("", service.getItemPath(KEY));
        assertEquals("", service.getItemFileName(KEY));
        assertFalse(service.isItemPresent("http://127.0.0.1/other.mp3"));
        assertTrue(service.getCacheDirectory().endsWith("AudioCache"));
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyItCannot() throws Exception {

        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        Host.Recorder results = new Host.Recorder(BROADCAST + "DELETED", BROADCAST + "ERROR");
        File file = cachedFile(service, "robin.mp3");
        // Setting the path straight on the map stands in for a finished download.
        service.cacheMap.setItemPath(KEY, file.getPath());
        service.setItemPinned(KEY, true);
        service.setItemStatus(KEY, DOWNLOADED);

        // DELETE names its item with the FROM_URI extra.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", KEY), 0, 1);
        // The deletion runs off the main thread, so the looper is idled until a result broadcast
        // arrives.
        Host.idleUntil(() -> !results.received.isEmpty());

        // On success one DELETED broadcast carries the URI and the deleted path, the file is gone,
        // and the item stays in the map with status READY but is no longer cached.
        assertEquals(Arrays.asList("DELETED"), results.actions());
        assertEquals(KEY, results.last().getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), results.last().getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isItemCached(KEY));
        assertEquals(READY, service.getCacheItem(KEY).status);

        // A folder that is not empty cannot be deleted.
        File folder = cachedFile(service, "folder/inside.mp3").getParentFile();
        // The path now names a folder that holds a file, so the delete fails.
        service.cacheMap.setItemPath(KEY, folder.getPath());
        service.setItemPinned(KEY, true);
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", KEY), 0, 1);
        // Waits for a second broadcast, since the DELETED one from above is still in the list.
        Host.idleUntil(() -> results.received.size() > 1);

        assertEquals(Arrays.asList("DELETED", "ERROR"), results.actions());
        // The error message is the unable_to_delete_file string with the path filled in, and the
        // item keeps its cached state.
        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()),
                results.last().getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(folder.exists());
        assertTrue(service.isItemCached(KEY));
    }

    @Test
    public void anItemEvictedPastTheCapacityLosesItsFileAndIsReportedDeleted() throws Exception {

        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        Host.Recorder deleted = new Host.Recorder(BROADCAST + "DELETED");
        File file = cachedFile(service, "oldest.mp3");
        service.cacheMap.setItemPath(KEY, file.getPath());

        // Adds as many new items as the default capacity; with KEY that makes capacity + 1
        // entries, so KEY, the oldest and unpinned, must be evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) service.setItemStatus(KEY + i, QUEUED);
        Host.idle();

        assertFalse(file.exists());
        assertFalse(service.isItemPresent(KEY));
        // An eviction by the map is reported with the same DELETED broadcast as a DELETE action,
        // carrying FROM_URI and TO_PATH.
        assertEquals(1, deleted.received.size());
        assertEquals(KEY, deleted.last().getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.last().getStringExtra(EXTRA + "TO_PATH"));
    }
}
