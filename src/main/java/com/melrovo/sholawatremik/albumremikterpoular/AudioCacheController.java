package com.melrovo.sholawatremik.albumremikterpoular;

/**
 * Implemented by AudioCacheService. Its listener hears of every state change in the cache map.
 */
public interface AudioCacheController {

    interface AudioCacheListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
