package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR. Each result
 * carries the request's extras, FILENAME and MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {

        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;
        String fileName = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.FILENAME");
        String result;
        try (InputStream in = openFileInput(fileName)) {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cacheMap.readFrom(in);
            AudioCacheService.registerCacheMap(fileName, cacheMap);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "AudioCacheLoader.broadcast." + result, intent.getExtras());
    }
}
