package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME that KEY is downloaded to PATH, for a download
 * that ended after another cache was selected. It broadcasts SAVED with the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {

        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null || !(AudioCacheSaver.PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) return;
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.foregroundNotification(this));
        String fileName = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(fileName)) {
                    cacheMap.readFrom(in);
                } catch (FileNotFoundException e) {
                    // no file yet: the new map starts it
                }
            }
            cacheMap.setItemPath(key, intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.PATH"));
            cacheMap.setPinned(key, true);
            cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cacheMap.writeTo(out);
            }
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.broadcast(this, "AudioCacheUpdater.broadcast." + result, intent.getExtras());
    }
}
