package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH and broadcasts DOWNLOADING, PROGRESS, DOWNLOADED or ERROR, each
 * with the request's extras, which AudioCacheService reads back.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = AudioCacheSaver.PREFIX + "extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {

        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null || intent.getExtras() == null) return;
        Bundle extras = intent.getExtras();
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            AudioCacheSaver.broadcast(this, "FileDownloader.broadcast.DOWNLOADED", extras);
            return;
        }
        AudioCacheSaver.broadcast(this, "FileDownloader.broadcast.DOWNLOADING", extras);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS || progressBytes == totalBytes) {
                        lastProgressTime = now;
                        Bundle progress = new Bundle(extras);
                        progress.putLong(EXTRA + "PROGRESS_BYTES", progressBytes);
                        progress.putLong(EXTRA + "TOTAL_BYTES", totalBytes);
                        AudioCacheSaver.broadcast(this, "FileDownloader.broadcast.PROGRESS", progress);
                    }
                }
            }
            AudioCacheSaver.broadcast(this, "FileDownloader.broadcast.DOWNLOADED", extras);
        } catch (IOException e) {
            file.delete();
            Bundle error = new Bundle(extras);
            error.putString(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            AudioCacheSaver.broadcast(this, "FileDownloader.broadcast.ERROR", error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
