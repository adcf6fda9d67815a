package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

/**
 * Takes an external callback that is told of every status change in the cache.
 */
public interface CacheStatusListener {

    void setStatusListener(CacheStatusCallback listener);
}
