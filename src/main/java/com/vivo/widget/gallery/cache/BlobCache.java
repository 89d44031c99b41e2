package com.vivo.widget.gallery.cache;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A persistent store of byte arrays keyed by a long, in one file: a header (magic, version), then
 * records of key, length and data appended in insertion order. Opening the file replays the
 * records under the same limits, so the same entries survive; a file of another version, or no
 * valid header, starts empty. When more than maxEntries entries or maxBytes data bytes are held,
 * the oldest entries are dropped, and the file is compacted once dropped bytes outweigh the kept
 * ones.
 */
public class BlobCache {
    private static final int MAGIC = 0xB10BCAC4;
    private static final int HEADER_SIZE = 8;
    private static final int RECORD_HEADER_SIZE = 12;

    private final RandomAccessFile mFile;
    private final int mMaxEntries;
    private final long mMaxBytes;
    // key -> {offset of the data in the file, length}, oldest first
    private final LinkedHashMap<Long, long[]> mIndex = new LinkedHashMap<>();
    private long mLiveBytes;
    private long mDeadBytes;

    public static class LookupRequest {
        public long key;
        public byte[] buffer;
        public int length;
    }

    public BlobCache(String path, int maxEntries, int maxBytes, int version) throws IOException {
        mFile = new RandomAccessFile(path, "rw");
        mMaxEntries = maxEntries;
        mMaxBytes = maxBytes;
        if (!loadIndex(version)) {
            mFile.setLength(0);
            mFile.writeInt(MAGIC);
            mFile.writeInt(version);
        }
    }

    private boolean loadIndex(int version) throws IOException {
        long end = mFile.length();
        if (end < HEADER_SIZE || mFile.readInt() != MAGIC || mFile.readInt() != version) {
            return false;
        }
        long pos = HEADER_SIZE;
        while (pos + RECORD_HEADER_SIZE <= end) {
            mFile.seek(pos);
            long key = mFile.readLong();
            int length = mFile.readInt();
            if (length < 0 || pos + RECORD_HEADER_SIZE + length > end) {
                break;
            }
            put(key, pos + RECORD_HEADER_SIZE, length);
            pos += RECORD_HEADER_SIZE + length;
        }
        // A record cut short by an interrupted write is dropped.
        mFile.setLength(pos);
        return true;
    }

    private void put(long key, long offset, int length) {
        long[] old = mIndex.remove(key);
        if (old != null) {
            mLiveBytes -= old[1];
            mDeadBytes += old[1];
        }
        mIndex.put(key, new long[]{offset, length});
        mLiveBytes += length;
        Iterator<Map.Entry<Long, long[]>> it = mIndex.entrySet().iterator();
        while (mIndex.size() > mMaxEntries || mLiveBytes > mMaxBytes) {
            long dropped = it.next().getValue()[1];
            it.remove();
            mLiveBytes -= dropped;
            mDeadBytes += dropped;
        }
    }

    public synchronized void insert(long key, byte[] data) throws IOException {
        long pos = mFile.length();
        mFile.seek(pos);
        mFile.writeLong(key);
        mFile.writeInt(data.length);
        mFile.write(data);
        put(key, pos + RECORD_HEADER_SIZE, data.length);
        if (mDeadBytes > mLiveBytes) {
            compact();
        }
    }

    /**
     * Rewrites the file with only the kept entries, in their order.
     */
    private void compact() throws IOException {
        LinkedHashMap<Long, byte[]> kept = new LinkedHashMap<>();
        for (Map.Entry<Long, long[]> entry : mIndex.entrySet()) {
            kept.put(entry.getKey(), read(entry.getValue(), null));
        }
        mIndex.clear();
        mLiveBytes = 0;
        mDeadBytes = 0;
        long pos = HEADER_SIZE;
        mFile.setLength(pos);
        mFile.seek(pos);
        for (Map.Entry<Long, byte[]> entry : kept.entrySet()) {
            byte[] data = entry.getValue();
            mFile.writeLong(entry.getKey());
            mFile.writeInt(data.length);
            mFile.write(data);
            put(entry.getKey(), pos + RECORD_HEADER_SIZE, data.length);
            pos += RECORD_HEADER_SIZE + data.length;
        }
    }

    private byte[] read(long[] entry, byte[] buffer) throws IOException {
        int length = (int) entry[1];
        if (buffer == null || buffer.length < length) {
            buffer = new byte[length];
        }
        mFile.seek(entry[0]);
        mFile.readFully(buffer, 0, length);
        return buffer;
    }

    /**
     * On a hit, request.buffer holds the data (a new array when the given one is too small) and
     * request.length its length.
     */
    public synchronized boolean lookup(LookupRequest request) throws IOException {
        long[] entry = mIndex.get(request.key);
        if (entry == null) {
            return false;
        }
        request.buffer = read(entry, request.buffer);
        request.length = (int) entry[1];
        return true;
    }

    public synchronized boolean findKey(LookupRequest request) throws IOException {
        long[] entry = mIndex.get(request.key);
        if (entry != null) {
            request.length = (int) entry[1];
        }
        return entry != null;
    }
}
