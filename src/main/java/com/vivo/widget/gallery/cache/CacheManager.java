package com.vivo.widget.gallery.cache;

import android.content.Context;

import com.vivo.widget.gallery.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Opens each named BlobCache once per process, as one file in the app's cache directory.
 */
public class CacheManager {
    private static final String TAG = "CacheManager";
    private static final HashMap<String, BlobCache> sCacheMap = new HashMap<>();

    /**
     * Returns null when the cache file can't be opened.
     */
    public static BlobCache getCache(Context context, String filename, int maxEntries, int maxBytes,
            int version) {
        synchronized (sCacheMap) {
            BlobCache cache = sCacheMap.get(filename);
            if (cache == null) {
                try {
                    String path = new File(context.getCacheDir(), filename).getAbsolutePath();
                    cache = new BlobCache(path, maxEntries, maxBytes, version);
                    sCacheMap.put(filename, cache);
                } catch (IOException e) {
                    LogUtil.e(TAG, "Cannot instantiate cache! " + e);
                }
            }
            return cache;
        }
    }
}
