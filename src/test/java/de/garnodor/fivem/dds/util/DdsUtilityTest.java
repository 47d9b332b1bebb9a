/*
 * Pins the arithmetic of the scaling, block and colour helpers with hand-worked values. These
 * cover how averages and interpolations round, how edge pixels are clamped, and the little-endian
 * order of bit fields. They also cover how 565 words, DXT1 palettes, alpha tables and channel
 * masks widen and narrow channels.
 */
package de.garnodor.fivem.dds.util;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DdsUtilityTest {

    @Test
    void scaleHalfAveragesEachTwoByTwoBlock() {
        int[] source = {
                0x00000000, 0x04040404, 0x10101010, 0x10101010,
                0x02020202, 0x00000000, 0x10101010, 0x10101010};

        // The first block's channels sum to 0 + 4 + 2 + 0 = 6, and the expected 2 shows that 6 / 4
        // = 1.5 rounds up rather than truncating.
        assertArrayEquals(new int[]{0x02020202, 0x10101010}, FastScaler.scaleHalf(source, 4, 2));
        int[] column = {1, 2};
        // A source one pixel wide comes back as the very same array, even though its height could
        // still be halved.
        assertSame(column, FastScaler.scaleHalf(column, 1, 2));
    }

    @Test
    void scaleBilinearInterpolatesBetweenPixelCentres() {
        int[] source = {0xFF000000, 0xFFFFFFFF};

        // The expected values fit source positions (x + 0.5) * 2 / 4 - 0.5: -0.25 and 1.25 clamp
        // to the end pixels, 0.25 * 255 = 63.75 gives 0x40 and 0.75 * 255 = 191.25 gives 0xBF.
        assertArrayEquals(new int[]{0xFF000000, 0xFF404040, 0xFFBFBFBF, 0xFFFFFFFF},
                FastScaler.scaleBilinear(source, 2, 1, 4, 1));
    }

    @Test
    void blockUtilityPadsClampsAndReadsBits() {
        assertEquals(8, BlockUtility.pad4(5));
        assertEquals(8, BlockUtility.pad4(8));
        int[] row = {0, 1, 2, 3, 4, 5};
        // A 4x4 block from column 4 of a 6x1 image repeats the last column and the only row
        // wherever it runs past the edge.
        assertArrayEquals(new int[]{4, 5, 5, 5, 4, 5, 5, 5, 4, 5, 5, 5, 4, 5, 5, 5},
                BlockUtility.getBlock(row, 6, 1, 4, 0));

        ByteBuffer buffer = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
        BlockUtility.writeBits(buffer, 24, 0x123456);
        BlockUtility.writeBits(buffer, 16, 0xFFFF);
        BlockUtility.write48(buffer, 0x060504030201L);
        assertArrayEquals(new byte[]{0x56, 0x34, 0x12, -1, -1, 1, 2, 3, 4, 5, 6}, buffer.array());
        buffer.flip();
        assertEquals(0x123456, BlockUtility.readBits(buffer, 24));
        assertEquals(0xFFFF, BlockUtility.readBits(buffer, 16));
        assertEquals(0x060504030201L, BlockUtility.read48(buffer));
        // All 11 bytes are read by now, yet the expected exception is IllegalArgumentException,
        // not a buffer underflow.
        assertThrows(IllegalArgumentException.class, () -> BlockUtility.readBits(buffer, 12));
    }

    @Test
    void colorUtilityConvertsPalettesAndMasks() {
        // A red field of 16 widens to 16 * 255 / 31 = 131.6, truncated to 131; packing gives 131 *
        // 31 / 255 = 15.9, which must round to 16 to restore the word.
        assertArrayEquals(new int[]{131, 0, 0}, ColorUtility.unpack565(16 << 11));
        assertEquals(16 << 11, ColorUtility.pack565(131, 0, 0));

        int[] fourColours = ColorUtility.buildDxt1Palette(0xFFFF, 0);
        assertArrayEquals(new int[]{0xFFFFFFFF, 0xFF000000, 0xFFAAAAAA, 0xFF555555}, fourColours);
        // When the first colour is not greater, index 2 is the midpoint 255 / 2 = 127 and index 3
        // is 0, fully transparent.
        assertArrayEquals(new int[]{0xFF000000, 0xFFFFFFFF, 0xFF7F7F7F, 0}, ColorUtility.buildDxt1Palette(0, 0xFFFF));
        assertEquals(2, ColorUtility.findNearestColor(200, 200, 200, fourColours));

        int[] sevenths = ColorUtility.buildAlphaTable(255, 0);
        // Indices 2 to 7 run from 6 * 255 / 7 = 218.6 down to 255 / 7 = 36.4, each truncated; 100
        // is nearest to 109 at index 5.
        assertArrayEquals(new int[]{255, 0, 218, 182, 145, 109, 72, 36}, sevenths);
        assertArrayEquals(new int[]{0, 255, 51, 102, 153, 204, 0, 255}, ColorUtility.buildAlphaTable(0, 255));
        assertEquals(5, ColorUtility.findNearestAlpha(100, sevenths));

        assertEquals(0x80, ColorUtility.sampleByMask(0x80000000L, 0xFF000000));
        assertEquals(131, ColorUtility.sampleByMask(16 << 11, 0xF800));
        assertEquals(255, ColorUtility.sampleByMask(0x3FF0, 0x3FF0));
        assertEquals(16 << 11, ColorUtility.packByMask(131, 0xF800));
        // Widening into the 10-bit field gives 1020, which is 255 << 2, while sampling that full
        // field gives 255.
        assertEquals(1020 << 4, ColorUtility.packByMask(255, 0x3FF0));
        assertEquals(0, ColorUtility.packByMask(255, 0));
    }
}
