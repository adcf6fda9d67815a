/*
 * Drives the DOWNLOAD action end to end. onStartCommand on AudioCacheService queues service
 * intents, Host runs them one at a time on the test thread, and a local HttpServer answers each
 * fetch. The server's path suffix picks the answer: "page.mp3" gets HTML, "missing.mp3" gets a
 * 404, and any other name gets AUDIO. The fetches counter shows whether the network was used
 * again. Every test reads the cache state, the broadcasts, the notifications and the foreground
 * state after each run.
 */
package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static com.tornetor.mynabirdsound.Notification.Music.Ringtones.CacheItem.CacheItemStatus.DOWNLOADED;
import static com.tornetor.mynabirdsound.Notification.Music.Ringtones.CacheItem.CacheItemStatus.ERROR;
import static com.tornetor.mynabirdsound.Notification.Music.Ringtones.Host.EXTRA;
import static com.tornetor.mynabirdsound.Notification.Music.Ringtones.Host.PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The DOWNLOAD action through AudioCacheService and the FileDownloader it starts, against a
 * small HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    /**
     * The payload every good fetch returns; setUp fills it with 7s, so byte-for-byte checks of the
     * saved file are meaningful.
     */
    private static final byte[] AUDIO = new byte[20000];

    private HttpServer server;
    /**
     * Counts the requests the server received, so a cache hit can be told apart from a second
     * download.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {

        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port; uri() reads the real port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith("page.mp3") ? "<html></html>".getBytes("UTF-8") : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 tells HttpServer that no body follows, which matches the 404 case
            // writing nothing.
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, path.endsWith("missing.mp3") ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!path.endsWith("missing.mp3")) out.write(body);
            }
        });
        server.start();
        // The service is created only after the server is up.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {

        server.stop(0);
        Host.reset();
    }

    private String uri(String name) {

        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Builds the DOWNLOAD intent for one URI; callers add the autoplay extras when needed.
     */
    private static Intent download(String uri) {

        return new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void downloadFetchesEachUriIntoTheCacheAndAutoplays() throws Exception {

        Host.Recorder results = new Host.Recorder(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED");
        // An immutable broadcast PendingIntent given as AUTOPLAY_INTENT; the service is expected
        // to send it once a.mp3 is downloaded.
        PendingIntent play = PendingIntent.getBroadcast(Host.app(), 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(download(uri("a.mp3")).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        service.onStartCommand(download(uri("b.mp3")), 0, 2);
        // Two downloads were asked for, but only the first queued service intent is taken and run
        // here.
        Intent first = Host.nextStarted();

        Host.run(first);
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress notification names the file being fetched.
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // While b.mp3 is still pending, the progress notification names a.mp3 and the service
        // stays in the foreground.
        assertEquals("a.mp3", String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("test.PLAY", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
        assertFalse(shadowOf(service).isForegroundStopped());
        // After the second fetch finishes, the service is expected to leave the foreground.
        Host.runNextStarted();

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), results.actions());
        assertTrue(shadowOf(service).isForegroundStopped());
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            File file = new File(service.getItemPath(uri(name)));
            // Each file is saved in the cache directory under the URI's last path segment.
            assertEquals(new File(service.getCacheDirectory(), name), file);
            assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
            assertTrue(service.isItemCached(uri(name)));
            assertEquals(DOWNLOADED, service.getCacheItem(uri(name)).status);
        }
    }

    @Test
    public void aCachedUriIsAnsweredFromTheCacheWithoutASecondFetch() throws Exception {

        Host.Recorder already = new Host.Recorder(BROADCAST + "ALREADY_IN_CACHE");
        service.onStartCommand(download(uri("a.mp3")), 0, 1);
        Host.runNextStarted();

        // The second request for the same URI is answered at once: nothing is started, the
        // foreground ends, and ALREADY_IN_CACHE arrives with the existing path.
        service.onStartCommand(download(uri("a.mp3")), 0, 2);

        assertNull(Host.nextStarted());
        assertTrue(shadowOf(service).isForegroundStopped());
        Host.idle();
        // One request on the server proves that the second answer came from the cache.
        assertEquals(1, fetches.get());
        assertEquals(service.getItemPath(uri("a.mp3")), already.last().getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void anHtmlAnswerOrAFailedFetchEndsInErrorWithNoFileKept() throws Exception {

        Host.Recorder errors = new Host.Recorder(BROADCAST + "ERROR");
        // The HTML body and the 404 each must end in an ERROR broadcast with a message, an ERROR
        // status, and no file left at the item's path.
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            service.onStartCommand(download(uri(name)), 0, 1);
            Host.runNextStarted();

            assertEquals(uri(name), errors.last().getStringExtra(EXTRA + "FILE"));
            assertTrue(errors.last().getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            assertEquals(ERROR, service.getCacheItem(uri(name)).status);
            assertFalse(new File(service.getItemPath(uri(name))).exists());
        }
        assertEquals(2, errors.received.size());
    }

    @Test
    public void aDownloadThatEndsAfterTheCacheWasSwitchedIsRecordedInItsOwnFile() throws Exception {

        Host.Recorder downloaded = new Host.Recorder(BROADCAST + "DOWNLOADED");
        // Registers two maps by file name so that selectCache can switch between them while a
        // fetch is still pending.
        AudioCacheService.registerCacheMap("one.json", new AudioCacheMap(10, null));
        AudioCacheService.registerCacheMap("two.json", new AudioCacheMap(10, null));
        service.selectCache("one.json", false);
        service.download(uri("a.mp3"));
        Intent fetch = Host.nextStarted();
        // The switch happens after the fetch is queued and before it runs.
        service.selectCache("two.json", false);

        Host.run(fetch);
        // Runs the fetch, then the service intent it started next, so the whole download finishes
        // under "two.json".
        Host.runNextStarted();

        assertEquals(uri("a.mp3"), downloaded.last().getStringExtra(EXTRA + "FROM_URI"));
        // The result does not go into the map now selected; reading "one.json" back shows the item
        // cached, DOWNLOADED, with AUDIO on disk.
        assertFalse(service.isItemPresent(uri("a.mp3")));
        AudioCacheMap one = new AudioCacheMap(10, null);
        try (InputStream in = Host.app().openFileInput("one.json")) {
            one.readFrom(in);
        }
        assertTrue(one.isCached(uri("a.mp3")));
        assertEquals(DOWNLOADED, one.getCacheItem(uri("a.mp3")).status);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(one.getItemPath(uri("a.mp3"))).toPath()));

        // A failed download for a cache no longer selected still ends the foreground.
        Host.runNextStarted();
        service.download(uri("missing.mp3"));
        fetch = Host.nextStarted();
        service.selectCache("one.json", false);
        Host.run(fetch);
        // Even when the failed fetch belongs to a cache that is no longer selected, the service is
        // expected to leave the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
