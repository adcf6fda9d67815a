package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app's private file of
 * that name, and broadcasts SAVED or ERROR. It also holds the helpers that the cache's other
 * worker services share.
 */
public class AudioCacheSaver extends IntentService {

    static final String PREFIX = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.";

    public AudioCacheSaver() {

        super("AudioCacheSaver");
    }

    /**
     * The notification a worker started with startForegroundService shows while it works, on the
     * channel AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {

        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    /**
     * Sends the local broadcast PREFIX + action with CATEGORY_DEFAULT and the given extras.
     */
    static void broadcast(Context context, String action, Bundle extras) {

        Intent localBroadcast = new Intent(PREFIX + action);
        localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) localBroadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localBroadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;
        startForeground(R.id.audio_cache_file_notification, foregroundNotification(this));
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (cacheMap != null) {
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cacheMap.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, "AudioCacheSaver.broadcast." + result, intent.getExtras());
    }
}
