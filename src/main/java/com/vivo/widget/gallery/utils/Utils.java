/*
 * Static helpers for hashing, image sample sizes, and null-tolerant closing and formatting. The
 * CRC-64 reads a lookup table filled once at class load, and getBytes produces byte arrays it can
 * hash.
 */
package com.vivo.widget.gallery.utils;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class Utils {
    private static final long INITIALCRC = -1;
    private static final long POLY64REV = -7661587058870466123L;
    public static final String TAG = "Utils";
    private static long[] sCrcTable = new long[256];

    // Lookup table for the reflected CRC-64 computation
    static {
        for (int i = 0; i < 256; i++) {
            long part = i;
            for (int j = 0; j < 8; j++) {
                part = (part >> 1) ^ (((int) part & 1) != 0 ? POLY64REV : 0);
            }
            sCrcTable[i] = part;
        }
    }

    /**
     * Starts with all bits set and folds in one byte per step through the table. The & 255 keeps
     * the index in 0..255 even for negative bytes, and an empty buffer returns -1.
     */
    public static final long crc64Long(byte[] buffer) {
        int length = buffer.length;
        long crc = INITIALCRC;
        for (int i = 0; i < length; i++) {
            crc = sCrcTable[(((int) crc) ^ buffer[i]) & 255] ^ (crc >> 8);
        }
        return crc;
    }

    /**
     * Writes each char as two bytes, low byte first, so the array is twice the string length; for
     * example, 'A' (0x41) becomes 0x41, 0x00.
     */
    public static byte[] getBytes(String str) {
        byte[] bytes = new byte[(str.length() * 2)];
        int i = 0;
        for (char c : str.toCharArray()) {
            bytes[i++] = (byte) (c & 255);
            bytes[i++] = (byte) (c >> 8);
        }
        return bytes;
    }

    /**
     * Floors 1/scale, then rounds down to a power of two up to 8 and to a multiple of 8 above
     * that. Scale 0.3 gives 3 then 2, and 0.05 gives 20 then 16.
     */
    public static int computeSampleSizeLarger(float scale) {
        int initialSize = (int) Math.floor(1.0f / scale);
        if (initialSize <= 1) {
            return 1;
        }
        if (initialSize <= 8) {
            return prevPowerOf2(initialSize);
        }
        return (initialSize >> 3) << 3;
    }

    public static int prevPowerOf2(int n) {
        if (n > 0) {
            return Integer.highestOneBit(n);
        }
        throw new IllegalArgumentException();
    }

    public static int calculateSamleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        return computeSampleSizeLarger(((float) Math.max(dstWidth, dstHeight)) / ((float) Math.min(srcWidth, srcHeight)));
    }

    public static void closeSilently(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable th) {
            }
        }
    }

    public static String intArray2String(int[] array) {
        List<Integer> list = new ArrayList<>();
        if (array != null) {
            for (int i : array) {
                list.add(i);
            }
        }
        return list.toString();
    }

    /**
     * Swaps the two ratios when rotation is a multiple of 180, then checks whether the short side
     * over the long side of the scaled box reaches size.
     */
    public static boolean filterSize(float dx, float dy, float size, float wr, float hr, int rotation) {
        if (rotation % 180 == 0) {
            float tmp = wr;
            wr = hr;
            hr = tmp;
        }
        float width = dx * wr;
        float height = dy * hr;
        if (Math.min(width, height) / Math.max(width, height) >= size) {
            return true;
        }
        return false;
    }
}
