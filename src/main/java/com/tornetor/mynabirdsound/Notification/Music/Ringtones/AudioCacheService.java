/*
 * Runs an Android service that keeps a cache of downloaded audio files keyed by URI in an
 * AudioCacheMap, and drives separate worker services for downloading, saving, loading and updating
 * cache files through intents. Each worker reports back by local broadcast to one of four inner
 * receivers registered in onCreate; these update item status, the set of pending URIs and the
 * foreground-notification count, then rebroadcast results under this service's own actions. Every
 * status change passes through cacheStatusCallback, which stamps lastChangeTime, so a save starts
 * when the last tracked download ends or the service is destroyed, if the map changed since the
 * last confirmed save. Maps are shared with the workers through a static registry keyed by cache
 * file name, and savingFileName, loadingFileName and pendingLoadFileName order saves and loads on
 * the same file.
 */
package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheStatusListener only through setStatusListener, which stores one outside callback
 * that cacheStatusCallback forwards every status change to.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Name of the selected cache file; empty means none is selected. SAVE_CACHE and LOAD_CACHE
     * fall back to it, and the loader and downloader receivers compare incoming file names against
     * it.
     */
    String currentFileName = "";
    /**
     * Turns the map's delete results into this service's DELETED or ERROR broadcasts; it is
     * attached to every map the service adopts, whether new, selected or merged.
     */
    private AudioCacheMap.MapEventListener mapEventListener = new AudioCacheMap.MapEventListener() {

        @Override
        public void onItemDeleted(String key, String path, boolean success) {

            if (success) broadcastDeleted(key, path);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Field initializers run in textual order, so mapEventListener above is already set here, but
     * cacheStatusCallback, declared at the end of the class, is still null; onCreate attaches it
     * afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapEventListener);
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private CacheStatusCallback externalStatusListener;
    /**
     * URIs with a download in flight. Created lazily and set back to null whenever it empties, so
     * null and empty both mean none pending.
     */
    private Set<String> pendingUrls;
    /**
     * Number of startForegroundNotification calls not yet given back; the service leaves the
     * foreground only when it reaches zero.
     */
    private int activeDownloadCount;
    /**
     * Empty when no save is in flight; otherwise the file being saved, which blocks a second save
     * of that file and defers loads of it.
     */
    private String savingFileName;
    /**
     * Empty when no load is in flight; loadCache ignores a repeat request for the file named here.
     */
    private String loadingFileName;
    /**
     * Milliseconds of the last status change or merge; compared with lastSaveTime to decide
     * whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms a save, not when one starts, so a cancelled or failed save
     * leaves the changes pending.
     */
    private long lastSaveTime;
    /**
     * A load requested while that same file was being saved; the saver receiver starts it once the
     * save ends in any way.
     */
    private String pendingLoadFileName = "";
    /**
     * Static, so it outlives any one service instance; maps are registered by file name before a
     * saver is started, and the saver intent carries only that name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager broadcastManager;

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {

        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // A new binder wrapping this service is returned on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Must be set before any receiver is registered or broadcast sent below, since all of them
        // go through this local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; the id "audio_cache" must match the channel id
        // used in getNotificationBuilder, and the channel is low importance, hidden on the lock
        // screen and silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationChannel = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", notificationChannel, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a map cleared by an earlier onDestroy or left as the shared EMPTY_MAP sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapEventListener);
        // Attached here because cacheStatusCallback was still null when the field initializer
        // built the map.
        cacheMap.statusCallback = cacheStatusCallback;
        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same instance never registers twice; onDestroy nulls the fields again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tornetor.mynabirdsound.Notification.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.FileDownloader.broadcast.ERROR");
            // The broadcasts must carry the default category to match this filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Reset to empty so startSaver and loadCache compare against "" rather than null.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Reset to empty for the same reason as savingFileName above.
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so worker results that arrive after this point are not
        // handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap and currentFileName are still set; savingFileName was just reset to
        // "", so the duplicate-save guard in startSaver cannot block this final save.
        saveCacheIfChanged();
        // The map may stay reachable through the static registry, so its callbacks are cut to stop
        // it calling into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.eventListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START and SET_ITEM do nothing beyond starting the service, and an unknown action falls
        // through to the return.
        String action = intent.getAction();
        if (action.equals("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCache.action.START")) {
        } else if (action.equals("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FILENAME");
            // An empty FILENAME extra falls back to currentFileName; when both are empty,
            // startSaver returns without saving.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the
            // last confirmed save.
            if (!onlyIfChanged || hasPendingChanges())  saveCache(fileName);
        } else if (action.equals("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;
            // Same fallback as SAVE_CACHE; an empty result makes loadCache return at once.
            loadCache(fileName);
        } else if (action.equals("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; outcomes reach listeners only through the broadcasts.
            requestDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FROM_URI");
            // The FROM_URI extra is used as the cache key.
            deleteCacheItem(uri);
        }
        // START_NOT_STICKY: the system does not recreate the service to redeliver a start after it
        // is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind, not onBind, when a client binds again
        // later.
        return true;
    }

    private boolean hasPendingChanges() {

        // Example: a change at 5000 and a save confirmed at 4000 gives true; both start at 0,
        // which gives false.
        return lastChangeTime > lastSaveTime;
    }

    private void saveCacheIfChanged() {

        if (hasPendingChanges())  {
            // Saves under currentFileName; when no file is selected, startSaver returns without
            // doing anything.
            startSaver(currentFileName, cacheMap);
        }
    }

    private void startForegroundNotification(Notification notification) {

        // Every call takes one count; the same notification id is reused, so repeated calls
        // replace one notification rather than adding more.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Gives back one count taken in startForegroundNotification. At zero, pending changes are
     * saved first, and stopForeground(true) then also removes the notification.
     */
    private void stopForegroundNotification() {

        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            // Clamps extra releases: a count of 0 released once becomes -1 and is reset to 0, so a
            // later start counts from one again.
            activeDownloadCount = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {

        // Built once and shared: requestDownload and PROGRESS both call setContentText on this
        // same builder, so the text of the last call stays on it.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addActiveDownload(String url) {

        // A set, so a URI added again by DOWNLOADING after requestDownload has no further effect.
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }
    
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {

        // An empty name is ignored; a null map removes the entry for that name instead of storing
        // it.
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMap != null) cacheMaps.put(fileName, cacheMap);
        else cacheMaps.remove(fileName);
    }

    public static AudioCacheMap getCacheMap(String filename) {

        // Returns null for an empty name or before anything was registered, so callers must check
        // for null.
        return (filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null);
    }

    private static void markNotFound(Context context, String fileName) {

        if (fileName == null || fileName.length() <= 0) return;
        // Records a "notfound_" flag per file name in this service's private preferences; apply
        // writes it in the background.
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + fileName, true);
            editor.apply();
        }
    }

    // asks the updater to mark the item as downloaded in a cache file other than the current one
    private static void updateAudioCacheMap(AudioCacheService service, String fileName, String key, String path, Intent sourceIntent) {

        // Nothing is sent if the file name, key or path is missing or empty.
        if (fileName == null || fileName.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) return;
        Intent operationIntent = new Intent("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, service.getApplicationContext(), AudioCacheUpdater.class);
        // Extras of the download broadcast, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first
        // so the three extras set below override any of the same name.
        if (sourceIntent != null) operationIntent.putExtras(sourceIntent.getExtras());
        operationIntent.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", fileName);
        operationIntent.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.KEY", key);
        operationIntent.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.PATH", path);
        ContextCompat.startForegroundService(service, operationIntent);
    }

    // merges a loaded cache into the current one, then deletes its file
    private boolean mergeAndDelete(String fileName) {

        // Refuses to merge the selected file into itself.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName)) return false;
        AudioCacheMap savedCacheMap = getCacheMap(fileName);
        // The loader must have registered the loaded map under this name, or nothing is merged.
        if (savedCacheMap == null) return false;
        savedCacheMap.eventListener = mapEventListener;
        savedCacheMap.statusCallback = cacheStatusCallback;
        // Entries of the current map are merged into the loaded one, which then becomes the
        // current map.
        if (savedCacheMap != cacheMap && cacheMap != null) savedCacheMap.mergeFrom(cacheMap);
        cacheMap = savedCacheMap;
        // Registered under the current file name, so the next save of that file writes the merged
        // map.
        registerCacheMap(currentFileName, cacheMap);
        // The merged file's name is resolved in the app's private files directory, where
        // getFileStreamPath looks.
        File file = getFileStreamPath(fileName);
        String absolutePath = file.getAbsolutePath();
        if (file.exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean success) {
                    // the result of deleting the merged file is ignored
                }
            });
            // The delete runs as a background task; the merge is reported right away and does not
            // wait for the delete.
            deleteTask.execute(absolutePath);
        }
        // The merged file is flagged not found and dropped from the registry, so its name no
        // longer resolves to a map.
        markNotFound(this, fileName);
        if (cacheMaps != null) cacheMaps.remove(fileName);
        return true;
    }
    
    private void startSaver(String fileName, AudioCacheMap cacheMap) {

        // A second save of a file whose save is in flight is dropped; savingFileName is cleared
        // only by the saver's SAVED, CANCELLED or ERROR broadcast.
        if (fileName == null || fileName.length() <= 0 || (cacheMap == null) || fileName.equals(savingFileName)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The map must be in the registry before the intent is sent, because the intent carries
        // only the file name.
        registerCacheMap(fileName, cacheMap);
        intent.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Started as a foreground service, so the worker can run while the app is in the
        // background.
        ContextCompat.startForegroundService(this, intent);
    }
    
    public final boolean deleteCacheItem(String key) {

        // Returns false when there is no map, no key or the key is not cached; returns true even
        // when the item has no path and nothing is done.
        if (cacheMap == null || key == null || key.length() <= 0) return false;
        if (!cacheMap.isCached(key)) return false;
        String path = cacheMap.getItemPath(key);
        if (path != null && path.length() > 0) {
            // An existing file is deleted in the background and the item is reset only on success;
            // a file already gone resets the item at once with no DELETED broadcast.
            if (new File(path).exists()) {
                FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {

                        if (success) {
                            // Unpinning and setting READY leaves the key in the map so it can be
                            // downloaded again.
                            cacheMap.setPinned(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                            broadcastDeleted(key, path);
                        } else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                };
                FileDeleteTask deleteTask = new FileDeleteTask(callback);
                deleteTask.execute(path);
            } else {
                cacheMap.setPinned(key, false);
                cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
            }
        }
        return true;
    }

    @Override
    public void setStatusListener(CacheStatusCallback listener) {

        externalStatusListener = listener;
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {

        // Each of these delegates does nothing once onDestroy has cleared cacheMap.
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    public final void setItemPinned(String key, boolean pinned) {

        if (cacheMap != null) cacheMap.setPinned(key, pinned);
    }

    public final void setItemPriorityStatus(String uri, int priority, CacheItem.CacheItemStatus status) {

        if (cacheMap != null) cacheMap.setPriorityStatus(uri, priority, status);
    }

    public final void setItemPriority(String key, int priority) {

        if (cacheMap != null) cacheMap.setPriority(key, priority);
    }

    public final String getItemPath(String key) {

        // These getters give "", false or CacheItem.empty() instead of null when no map is
        // present.
        return cacheMap != null ? cacheMap.getItemPath(key) : "";
    }

    public final boolean isItemCached(String key) {

        return cacheMap != null && cacheMap.isCached(key);
    }

    public final boolean isItemPresent(String key) {

        return cacheMap != null && cacheMap.containsItem(key);
    }

    public final CacheItem getCacheItem(String key) {

        return cacheMap != null ? cacheMap.getCacheItem(key) : CacheItem.empty();
    }

    public final String getItemFileName(String key) {

        return cacheMap != null ? cacheMap.getItemFileName(key) : "";
    }

    /**
     * Returns true at once, with no second download, when the URI is already pending. A cached
     * item is reused only if its file still exists; otherwise the item is queued, given a fresh
     * path and sent to FileDownloader. Returns false with no network. A request that starts no
     * download gives back the count it took in startForegroundNotification.
     */
    public final boolean requestDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isDownloadPending(uri)) return true;
        // The count is taken before the input checks, so each path below that starts no download
        // must give it back with stopForegroundNotification.
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            stopForegroundNotification();
            return false;
        }
        // With overwrite set, an existing cached copy is never reused.
        if (!overwrite && cacheMap.isCached(uri)) {
            String path = cacheMap.getItemPath(uri);
            // A cached entry whose file is gone falls through to a fresh download.
            if (new File(path).exists()) {
                cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                broadcastAlreadyInCache(uri, path);
                stopForegroundNotification();
                return true;
            }
        }
        if (NetworkChecker.isAvailable()) {
            // QUEUED goes through the status callback, which stamps lastChangeTime, so the new
            // item will be saved.
            cacheMap.setStatus(uri, CacheItem.CacheItemStatus.QUEUED);
            // Creates the cache directory if needed; the result is not checked.
            new File(cacheMap.getDirectory()).mkdirs();
            // A new path replaces any old one, and the downloader is given that stored path.
            String path = cacheMap.createItemPath(uri);
            cacheMap.setItemPath(uri, path);
            Intent operationIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            operationIntent.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FROM_URI", uri);
            operationIntent.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.TO_PATH", cacheMap.getItemPath(uri));
            operationIntent.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
            operationIntent.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.AUTOPLAY", autoplay);
            // Tags the download with the file selected now, so the receiver can tell whether the
            // selection changed before the result arrived.
            operationIntent.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFileName);
            operationIntent.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) operationIntent.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The downloader always receives false here; the overwrite argument only governs the
            // reuse check above.
            operationIntent.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.OVERWRITE", false);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            // text/html responses are listed as unacceptable for an audio download.
            unacceptableMimeTypes.add("text/html");
            operationIntent.putStringArrayListExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // Started with startService; the count taken above is held until DOWNLOADED, CANCELLED
            // or ERROR for this URI gives it back.
            startService(operationIntent);
            // Marks the URI pending, so a repeat request returns true at the first check without a
            // second download.
            addActiveDownload(uri);
            return true;
        }
        stopForegroundNotification();
        return false;
    }

    public final boolean download(String uri) {

        // Reuses a cached copy when its file exists, with no autoplay.
        return requestDownload(uri, false, false, null);
    }

    public final String getCacheDirectory() {

        return (cacheMap != null ? cacheMap.getDirectory() : "");
    }

    final void broadcastDownloaded(String uri, String path) {

        // Every broadcast goes out through the local manager and carries the default category, so
        // only in-process receivers see it.
        Intent localBroadcast = new Intent();
        localBroadcast.setAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcast.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FROM_URI", uri);
        localBroadcast.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(localBroadcast);
    }

    final void broadcastDeleted(String key, String path) {

        Intent localBroadcast = new Intent();
        localBroadcast.setAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCache.broadcast.DELETED");
        localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcast.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FROM_URI", key);
        localBroadcast.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(localBroadcast);
    }

    private void broadcastAlreadyInCache(String key, String path) {

        Intent localBroadcast = new Intent();
        localBroadcast.setAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcast.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FROM_URI", key);
        localBroadcast.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(localBroadcast);
    }

    final void broadcastError() {

        Intent localBroadcast = new Intent();
        localBroadcast.setAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCache.broadcast.ERROR");
        localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This variant carries an empty FILE and no ERROR_MESSAGE, so listeners cannot tell which
        // item failed.
        localBroadcast.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FILE", "");
        broadcastManager.sendBroadcast(localBroadcast);
    }

    final void broadcastErrorMessage(String key, String message) {

        Intent localBroadcast = new Intent();
        localBroadcast.setAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCache.broadcast.ERROR");
        localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcast.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.ERROR_MESSAGE", message);
        localBroadcast.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FILE", key);
        broadcastManager.sendBroadcast(localBroadcast);
    }

    final void broadcastCancelled(String key) {

        Intent localBroadcast = new Intent();
        localBroadcast.setAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Cancel and load results name the cache file under FILENAME, while item broadcasts use
        // FROM_URI or FILE.
        localBroadcast.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FILENAME", key);
        broadcastManager.sendBroadcast(localBroadcast);
    }

    final void broadcastLoaded(String key) {

        Intent localBroadcast = new Intent();
        localBroadcast.setAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCache.broadcast.LOADED");
        localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcast.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FILENAME", key);
        broadcastManager.sendBroadcast(localBroadcast);
    }

    final boolean isDownloadPending(String uri) {

        // True only while the URI is in the pending set; false for null or when nothing is
        // pending.
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    final void saveCache(String fileName) {

        startSaver(fileName, cacheMap);
    }

    /**
     * Skips a file that is already loading, and defers a file whose save is in flight until that
     * save ends. loadingFileName is cleared again by LOADED (non-merging), CANCELLED,
     * FILE_NOT_FOUND or ERROR for that file.
     */
    final void loadCache(final String fileName) {

        if (fileName == null || fileName.length() <= 0) return;
        if (fileName.equals(loadingFileName)) return;
        // Example: while "a" is saving, loadCache("a") only stores "a" as pending; the saver
        // receiver calls loadCache("a") again when that save ends.
        if (fileName.equals(savingFileName)) {
            pendingLoadFileName = fileName;
            return;
        }
        Intent operationIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        operationIntent.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FILENAME", fileName);
        // Set before the loader starts, so a repeat request made before the result arrives is
        // ignored.
        loadingFileName = fileName;
        startService(operationIntent);
        // A deferred load of this same file is now under way and is no longer pending.
        if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
    }

    /**
     * With no registered map, an empty map is registered and a load is started, and its contents
     * arrive through the LOADED broadcast. With a registered map, that map is adopted, after first
     * taking in the current entries when merge is set. currentFileName is set last, and the
     * receivers compare against it.
     */
    final void selectCache(String fileName, boolean merge) {

        AudioCacheMap savedCacheMap = getCacheMap(fileName);
        if (savedCacheMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapEventListener);
            // A new map is empty until the loader's LOADED broadcast arrives and this method runs
            // again for the same file.
            cacheMap.statusCallback = cacheStatusCallback;
            registerCacheMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            savedCacheMap.eventListener = mapEventListener;
            savedCacheMap.statusCallback = cacheStatusCallback;
            // Merging copies the current entries into the saved map; without merge they are left
            // behind when the saved map is adopted.
            if (merge && cacheMap != null && savedCacheMap != cacheMap) savedCacheMap.mergeFrom(cacheMap);
            cacheMap = savedCacheMap;
        }
        // For a new map the load is already started when this is set, but LOADED arrives later by
        // broadcast and finds the new name.
        currentFileName = fileName;
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FILENAME");
                // Results for any file other than the one being saved are ignored.
                if (fileName == null || !fileName.equals(savingFileName)) return;
                // Confirms the save, so hasPendingChanges stays false until the next status
                // change.
                lastSaveTime = System.currentTimeMillis();
                Intent localBroadcast = new Intent();
                localBroadcast.setAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCache.broadcast.SAVED");
                localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                localBroadcast.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(localBroadcast);
                // Must be cleared before loadCache below, or loadCache would see the same file
                // still saving and only defer it again.
                savingFileName = "";
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            } else if ("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Unlike SAVED, lastSaveTime is left unchanged here, so the changes still count as
                // unsaved.
                String fileName = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;
                broadcastCancelled(fileName);
                savingFileName = "";
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            } else if ("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;
                // A failed save reports a generic error with no file named, and also leaves the
                // changes pending.
                broadcastError();
                savingFileName = "";
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) return;
                // Set when the loaded file is to be merged into the current cache rather than
                // selected.
                boolean merge = intent.getBooleanExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // The merge counts as a change and is announced only if mergeAndDelete
                    // accepted it; loadingFileName is left as it was.
                    if (mergeAndDelete(fileName)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else {
                    // A load result for a file that is no longer selected is dropped.
                    if (!fileName.equals(currentFileName)) return;
                    // Adopts the map the loader registered for this file, first merging in entries
                    // gathered while it was loading.
                    selectCache(fileName, true);
                    if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
                    // Stamped as changed, so the merged result is written at the next save.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
            } else if ("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FILENAME");
                // Only the load in flight can be cancelled; a stale cancel is ignored.
                if (fileName == null || !fileName.equals(loadingFileName)) return;
                broadcastCancelled(fileName);
                loadingFileName = "";
            } else if ("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // A missing merge source is flagged in preferences and not reported to
                    // listeners.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName == null || !fileName.equals(loadingFileName)) return;
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // A failed merge is ignored; the current cache stays as it is.
                    return;
                }
                if (fileName == null || !fileName.equals(loadingFileName)) return;
                broadcastError();
                loadingFileName = "";
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested for the cache file that is selected now.
            // Events for another file are still applied when the current map happens to hold the
            // URI, and a tracked download for another file is still released when it ends.
            boolean currentCache = filename != null && filename.equals(currentFileName);
            if ("com.tornetor.mynabirdsound.Notification.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FROM_URI");
                // Events for another cache file are skipped unless the current map holds the URI.
                if (uri == null || uri.length() <= 0 || (!currentCache && !cacheMap.containsItem(uri))) return;
                String path = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.TO_PATH");
                cacheMap.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADING);
                // Also tracks downloads started outside requestDownload, though no count is taken
                // for them here.
                addActiveDownload(uri);
                Intent localBroadcast = new Intent();
                localBroadcast.setAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                localBroadcast.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FROM_URI", uri);
                localBroadcast.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(localBroadcast);
            }
            if ("com.tornetor.mynabirdsound.Notification.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                if (currentCache || cacheMap.containsItem(uri)) {
                    String path = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.TO_PATH");
                    // A finished download is pinned and marked DOWNLOADED in the current map.
                    cacheMap.setPinned(uri, true);
                    cacheMap.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A cancelled autoplay target is skipped; the download is still
                            // recorded and announced.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // Read before the URI is removed below; after removal isDownloadPending would
                    // always return false.
                    boolean wasPending = currentCache || isDownloadPending(uri);
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    broadcastDownloaded(uri, path);
                    // Every finished download that was tracked gives back one count.
                    if (wasPending) stopForegroundNotification();
                }
                // A result for another cache file is also forwarded to the updater so that file
                // records it, even when the current map holds the URI too.
                if (!currentCache) {
                    String path = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.TO_PATH");
                    updateAudioCacheMap(AudioCacheService.this, filename, uri, path, intent);
                }
            } else if ("com.tornetor.mynabirdsound.Notification.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!currentCache && !cacheMap.containsItem(uri))) return;
                // Missing sizes default to 0.
                long progressBytes = intent.getLongExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.TO_PATH");
                String filenameText = "";
                if (path != null) {
                    filenameText = path;
                    // Keeps only the last path segment: "/data/app/cache/a1.mp3" becomes "a1.mp3";
                    // backslash is tried only when no forward slash is found.
                    int slashIndex = filenameText.lastIndexOf('/');
                    if (slashIndex < 0) slashIndex = filenameText.lastIndexOf('\\');
                    if (slashIndex >= 0) filenameText = filenameText.substring(slashIndex + 1);
                }
                // Both sizes are cast to int for setProgress; the shared builder keeps this text
                // and progress for later builds.
                Notification notification = getNotificationBuilder().setContentText(filenameText).setProgress((int) totalBytes, (int) progressBytes, false).build();
                // Uses the foreground notification's id, so the progress replaces its content
                // without changing the count.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.tornetor.mynabirdsound.Notification.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FROM_URI");
                // Kept when the file is current, the map holds the URI, or the URI is pending; any
                // other cancel is ignored.
                if (uri == null || uri.length() <= 0 || (!currentCache && !cacheMap.containsItem(uri) && !isDownloadPending(uri))) return;
                // Status is set only when the map can hold the item; a pending URI for another
                // file only releases its count.
                if (currentCache || cacheMap.containsItem(uri)) cacheMap.setStatus(uri, CacheItem.CacheItemStatus.CANCELLED);
                if (currentCache || isDownloadPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    stopForegroundNotification();
                }
            } else if ("com.tornetor.mynabirdsound.Notification.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!currentCache && !cacheMap.containsItem(uri) && !isDownloadPending(uri))) return;
                if (currentCache || cacheMap.containsItem(uri)) cacheMap.setStatus(uri, CacheItem.CacheItemStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.ERROR_MESSAGE");
                // The downloader's own message is passed on when given; otherwise a generic error
                // with no file named.
                if (errorMessage != null && errorMessage.length() > 0) broadcastErrorMessage(uri, errorMessage);
                else broadcastError();
                // Releases the count for a tracked download, in the same way as CANCELLED.
                if (currentCache || isDownloadPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    stopForegroundNotification();
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater reports the item under KEY and PATH rather than FROM_URI and
                // TO_PATH.
                String uri = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.KEY");
                if (uri == null || uri.length() <= 0) return;
                String path = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.AUTOPLAY", false);
                // Autoplay fires here for downloads that finished under another cache file and
                // were forwarded to the updater.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {}
                    }
                }
                // Listeners get DOWNLOADED either way; only a pending URI also gives back its
                // foreground count.
                if (isDownloadPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    broadcastDownloaded(uri, path);
                    stopForegroundNotification();
                } else broadcastDownloaded(uri, path);
            } else if ("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.KEY");
                // Cancel and error only release a pending URI; they send no broadcast of their
                // own.
                if (uri == null || uri.length() <= 0 || !isDownloadPending(uri)) return;
                if (pendingUrls != null) {
                    pendingUrls.remove(uri);
                    if (pendingUrls.isEmpty()) pendingUrls = null;
                }
                stopForegroundNotification();
            } else if ("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.KEY");
                if (uri == null || uri.length() <= 0 || !isDownloadPending(uri)) return;
                if (pendingUrls != null) {
                    pendingUrls.remove(uri);
                    if (pendingUrls.isEmpty()) pendingUrls = null;
                }
                stopForegroundNotification();
            }
        }
    }
    
    /**
     * Declared after the map initializer, so it is attached in onCreate, selectCache and
     * mergeAndDelete rather than at construction.
     */
    private CacheStatusCallback cacheStatusCallback = new CacheStatusCallback() {

        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {

            // Every status change stamps lastChangeTime, which is what makes hasPendingChanges
            // true and triggers later saves.
            lastChangeTime = System.currentTimeMillis();
            Intent localBroadcast = new Intent();
            localBroadcast.setAction("com.tornetor.mynabirdsound.Notification.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
            localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status goes out by its enum name under STATUS, and the key under FILE.
            localBroadcast.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.STATUS", status.name());
            localBroadcast.putExtra("com.tornetor.mynabirdsound.Notification.Music.Ringtones.extra.FILE", key);
            broadcastManager.sendBroadcast(localBroadcast);
            // The outside listener is called after the broadcast, on the same thread.
            if (externalStatusListener != null) externalStatusListener.onStatusChanged(key, status);
        }
    };
}
