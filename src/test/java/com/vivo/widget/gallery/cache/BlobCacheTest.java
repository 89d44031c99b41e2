/*
 * Exercises BlobCache directly on a temporary file. Entries must survive reopening with the same
 * version, while a newer version must see nothing. Overwritten records must be compacted away, and
 * the oldest entries must be dropped once either the entry count or the byte total passes its
 * limit.
 */
package com.vivo.widget.gallery.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;

public class BlobCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Starts with a one-byte buffer, so a longer entry comes back only if lookup supplies a big
     * enough buffer; exactly request.length bytes are copied out, and null means a miss.
     */
    private static byte[] lookup(BlobCache cache, long key) throws IOException {
        BlobCache.LookupRequest request = new BlobCache.LookupRequest();
        request.key = key;
        request.buffer = new byte[1];
        if (!cache.lookup(request)) {
            return null;
        }
        byte[] data = new byte[request.length];
        System.arraycopy(request.buffer, 0, data, 0, request.length);
        return data;
    }

    @Test
    public void entriesSurviveReopeningButNotAnotherVersion() throws IOException {
        String path = folder.newFile("cache").getPath();
        BlobCache cache = new BlobCache(path, 10, 1000, 1);
        cache.insert(1, new byte[]{1, 2, 3});
        cache.insert(2, new byte[]{4});
        cache.insert(1, new byte[]{5, 6});

        BlobCache reopened = new BlobCache(path, 10, 1000, 1);
        // Key 1 was written twice, and the reopened cache returns the later value.
        assertArrayEquals(new byte[]{5, 6}, lookup(reopened, 1));
        assertArrayEquals(new byte[]{4}, lookup(reopened, 2));
        BlobCache.LookupRequest request = new BlobCache.LookupRequest();
        request.key = 2;
        // findKey succeeds on a request that has no buffer set; the same request is reused after
        // the version change.
        assertTrue(reopened.findKey(request));

        for (byte round = 0; round < 2; round++) {
            reopened.insert(2, new byte[]{round, round});
        }
        // the overwritten records are dropped from the file once they outweigh the kept ones
        assertEquals(8 + 12 + 2 + 12 + 2, new File(path).length());
        // After two more writes to key 2 only the latest, {1, 1}, survives a reopen; the expected
        // length is 8 bytes plus two 14-byte records, one for key 1 and one for key 2, each with a
        // 2-byte payload.
        assertArrayEquals(new byte[]{1, 1}, lookup(new BlobCache(path, 10, 1000, 1), 2));

        BlobCache newer = new BlobCache(path, 10, 1000, 2);
        // Version 2 on the same path finds neither key.
        assertEquals(null, lookup(newer, 1));
        assertFalse(newer.findKey(request));
    }

    @Test
    public void oldestEntriesGoPastTheEntryOrByteLimit() throws IOException {
        String path = folder.newFile("cache").getPath();
        BlobCache cache = new BlobCache(path, 3, 10, 1);
        for (int key = 1; key <= 4; key++) {
            cache.insert(key, new byte[]{(byte) key});
        }
        // With limits of three entries and ten bytes, four one-byte inserts exceed the entry
        // count, so key 1, the oldest, goes.
        assertEquals(null, lookup(cache, 1));
        assertArrayEquals(new byte[]{2}, lookup(cache, 2));

        cache.insert(5, new byte[9]);
        // Key 2 goes even though it was just read, so reads do not renew an entry; keys 2, 3 and 4
        // plus the 9-byte key 5 total 12 bytes, dropping 2 leaves 11 and dropping 3 leaves 10,
        // which fits.
        assertEquals(null, lookup(cache, 2));
        assertEquals(null, lookup(cache, 3));
        assertArrayEquals(new byte[]{4}, lookup(cache, 4));
        assertArrayEquals(new byte[9], lookup(cache, 5));
        // Reopening shows the evictions reached the file as well.
        BlobCache reopened = new BlobCache(path, 3, 10, 1);
        assertEquals(null, lookup(reopened, 3));
        assertArrayEquals(new byte[]{4}, lookup(reopened, 4));
        assertArrayEquals(new byte[9], lookup(reopened, 5));
    }
}
