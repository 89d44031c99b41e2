/*
 * Plain JUnit tests with no Android runtime: cache-key bytes and their CRC-64, sample sizes for a
 * scale factor or for source and target sizes, and an aspect filter that takes rotation into
 * account.
 */
package com.vivo.widget.gallery.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void cacheKeysAreCrc64OfTheTwoByteChars() {
        // Two bytes per char with the low byte first: 'A' gives 41 00 and U+4E2D gives 2D 4E.
        assertArrayEquals(new byte[]{0x41, 0, 0x2d, 0x4e}, Utils.getBytes("A\u4e2d"));
        assertEquals(-1L, Utils.crc64Long(new byte[0]));
        assertEquals(1554256276107175295L, Utils.crc64Long(Utils.getBytes("A")));
        assertEquals(-1904028976271478159L,
                Utils.crc64Long(Utils.getBytes("content://media/external/images/media/1_300x300_0")));
    }

    @Test
    public void sampleSizesArePowersOfTwoThenMultiplesOfEight() {
        // Expected sizes never exceed 1/scale: 3.3 gives 2, 10 gives 8, 20 gives 16 and 100 gives
        // 96; a scale of 1 or more gives 1.
        assertEquals(1, Utils.computeSampleSizeLarger(1.5f));
        assertEquals(2, Utils.computeSampleSizeLarger(0.3f));
        assertEquals(8, Utils.computeSampleSizeLarger(0.1f));
        assertEquals(16, Utils.computeSampleSizeLarger(0.05f));
        assertEquals(96, Utils.computeSampleSizeLarger(0.01f));
        assertEquals(2, Utils.calculateSamleSize(4000, 3000, 1080, 720));
        // A source smaller than the target gives 1, so images are never enlarged.
        assertEquals(1, Utils.calculateSamleSize(1000, 800, 1080, 720));
    }

    @Test
    public void aspectFilterSwapsUnrotatedSides() {
        // At 90 degrees the 1000x400 sides are swapped to 400x1000 and the 3:2 check fails, while
        // a 400x1000 at 270 becomes 1000x400 and passes; 180 does not swap, and for 2:2 the result
        // changes between 0.45 and 0.4.
        assertTrue(Utils.filterSize(3, 2, 0.45f, 1000, 400, 0));
        assertFalse(Utils.filterSize(3, 2, 0.45f, 1000, 400, 90));
        assertTrue(Utils.filterSize(3, 2, 0.45f, 400, 1000, 270));
        assertFalse(Utils.filterSize(2, 2, 0.45f, 1000, 400, 180));
        assertTrue(Utils.filterSize(2, 2, 0.4f, 1000, 400, 180));
    }
}
