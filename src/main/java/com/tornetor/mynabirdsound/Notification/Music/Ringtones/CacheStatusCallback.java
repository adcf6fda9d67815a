package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

public interface CacheStatusCallback {

    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
