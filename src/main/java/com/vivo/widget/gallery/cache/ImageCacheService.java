/*
 * Caches image bytes in a shared disk blob cache, keyed by the crc64 of a string's bytes, and
 * decodes them back into bitmaps. putImageData stores each record as the key bytes followed by the
 * image bytes. getImageData looks up the crc64, confirms that the stored prefix equals the key,
 * and points the buffer past it. getImageBmp borrows a pooled buffer for that read and returns it
 * afterwards. One instance, made on the first getInstance call, owns the cache; every cache access
 * locks on it.
 */
package com.vivo.widget.gallery.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.vivo.widget.gallery.utils.BitmapUtils;
import com.vivo.widget.gallery.utils.LogUtil;
import com.vivo.widget.gallery.utils.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ImageCacheService {
    private static final String TAG = "ImageCacheService";

    private static final String IMAGE_CACHE_FILE = "imgcache";
    /**
     * Limits passed to CacheManager: at most 100 entries and 25 MB (1024 * 1024 * 25 bytes).
     */
    private static final int IMAGE_CACHE_MAX_ENTRIES = 100;
    private static final int IMAGE_CACHE_MAX_BYTES = 1024 * 1024 * 25;
    private static final int IMAGE_CACHE_VERSION = 1;

    private static final int BYTESBUFFER_SIZE = 200 * 1024;
    private static final int BYTESBUFFE_POOL_SIZE = 2;

    private BlobCache mCache;
    /**
     * Pool of two reusable 200 KB buffers for reads, so each decode does not allocate a fresh
     * array.
     */
    private BytesBufferPool sThumbBufferPool = new BytesBufferPool(BYTESBUFFE_POOL_SIZE, BYTESBUFFER_SIZE);
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile ImageCacheService instance;

    private ImageCacheService(Context context) {
        mCache = CacheManager.getCache(context,
                IMAGE_CACHE_FILE, IMAGE_CACHE_MAX_ENTRIES, IMAGE_CACHE_MAX_BYTES,
                IMAGE_CACHE_VERSION);
        // A null cache is kept rather than thrown; each public method checks for it and reports a
        // miss or skips the write.
        if (mCache == null) {
            LogUtil.w(TAG, "cache file " + IMAGE_CACHE_FILE + " create failed!!");
        }
    }

    /**
     * Only the context from the first call is used; later calls return the same instance whatever
     * context they pass.
     */
    public static ImageCacheService getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageCacheService.class) {
                if (instance == null) {
                    instance = new ImageCacheService(context);
                }
            }
        }
        return instance;
    }

    /**
     * Compares the key with the leading bytes of the stored record, e.g. a 3-byte key against the
     * first 3 of 10 bytes; a record shorter than the key is a mismatch.
     */
    private static boolean isSameKey(byte[] key, byte[] buffer) {
        int n = key.length;
        if (buffer.length < n) {
            return false;
        }
        for (int i = 0; i < n; ++i) {
            if (key[i] != buffer[i]) {
                return false;
            }
        }
        return true;
    }

    // buffer offset equal key.length
    public Bitmap getImageBmp(String key) {
        // The buffer must go back to the pool after decoding, so recycle runs after the try block
        // whether the lookup hits, misses or throws.
        BytesBufferPool.BytesBuffer buffer = sThumbBufferPool.get();
        Bitmap bmp = null;
        // Returns null on a miss, on a failed decode or on any Throwable.
        try {
            if (getImageData(buffer, key)) {
                bmp = BitmapUtils.decode(buffer.data, buffer.offset, buffer.length);
            }
        } catch (Throwable t) {
        }
        sThumbBufferPool.recycle(buffer);
        return bmp;
    }

    public boolean getImageData(BytesBufferPool.BytesBuffer buffer, String key) {
        if (mCache == null) {
            LogUtil.e(TAG, "getImageData : cache is null, storage not writable");
            return false;
        }

        // crc64 alone can map different strings to the same key, so the full key bytes are stored
        // in the record and compared after lookup.
        byte[] k = makeKey(key);
        long crc64 = Utils.crc64Long(k);
        try {
            BlobCache.LookupRequest request = new BlobCache.LookupRequest();
            request.key = crc64;
            // The lookup reads into the caller's pooled array; the array the request holds
            // afterwards is copied back at step 94.
            request.buffer = buffer.data;
            // Locked on the cache so lookups and inserts from different threads do not interleave.
            synchronized (mCache) {
                if (!mCache.lookup(request)) {
                    return false;
                }
            }
            if (isSameKey(k, request.buffer)) {
                buffer.data = request.buffer;
                buffer.offset = k.length;
                // The image is the record minus its key prefix: a 1020-byte record with a 20-byte
                // key gives offset 20 and length 1000.
                buffer.length = request.length - buffer.offset;
                return true;
            } else {
                LogUtil.d(TAG, "getImageData : key not match, key=" + k
                        + ",  request.key=" + request.key);
            }
        } catch (IOException e) {
            // ignore.
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike getImageData, it only asks whether the crc64 is present, reading no data and not
     * comparing the stored key prefix.
     */
    public boolean checkImageData(String key) {
        if (mCache == null) {
            LogUtil.w(TAG, "checkImageData : cache is null, storage not writable");
            return false;
        }
        byte[] k = makeKey(key);
        long crc64 = Utils.crc64Long(k);
        try {
            BlobCache.LookupRequest request = new BlobCache.LookupRequest();
            request.key = crc64;
            synchronized (mCache) {
                return mCache.findKey(request);
            }
        } catch (IOException e) {
            // ignore.
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void putImageData(byte[] data, String key) {
        if (mCache == null) {
            LogUtil.e(TAG, "putImageData : cache is null, storage not writable");
            return;
        }

        byte[] k = makeKey(key);
        long crc64 = Utils.crc64Long(k);
        // The record layout is key bytes then image bytes; getImageData relies on this order to
        // skip the prefix.
        ByteBuffer buffer = ByteBuffer.allocate(k.length + data.length);
        buffer.put(k);
        buffer.put(data);
        synchronized (mCache) {
            try {
                mCache.insert(crc64, buffer.array());
            } catch (IOException e) {
                LogUtil.e(TAG, "putImageData failed, " + e);
            }
        }
    }

    private static byte[] makeKey(String url) {
        return Utils.getBytes(url);
    }
}
