package com.melrovo.sholawatremik.albumremikterpoular;

import android.os.Environment;

/**
 * When the cache may be used. The app has no settings screen, so these follow the device alone.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * The cache folder lives on external storage (AudioCacheMap.getDirectory), so it needs that
     * storage mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether downloads left queued are started again when a screen syncs its cache entries.
     */
    public static boolean isAutoDownloadEnabled() {
        return isStorageAvailable();
    }
}
