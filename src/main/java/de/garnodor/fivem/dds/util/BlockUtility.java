package de.garnodor.fivem.dds.util;

import java.nio.ByteBuffer;

/**
 * Utility class for handling {@code 4×4} pixel blocks and bit-level
 * input/output operations used by block-compressed texture codecs.
 * <p>
 * Provides methods for reading and writing values from sequential
 * byte buffers, including support for variable bit-width access (8,
 * 16, 24, and 32 bits), and 48-bit values commonly found in alpha
 * block structures.
 */
public final class BlockUtility {

    /**
     * Holds only static helpers; the private constructor keeps it from being instantiated.
     */
    private BlockUtility() {}

    /**
     * Rounds the specified value up to the nearest multiple of 4.
     * <p>
     * Used to align dimensions to 4-pixel boundaries (common for block
     * formats like DXT).
     *
     * @param value the value to pad
     * @return the padded value (nearest multiple of 4)
     */
    public static int pad4(int value) {
        // Adding 3 and then clearing the two low bits rounds up: 5 becomes 8, 8 stays 8 and 0
        // stays 0.
        return (value + 3) & ~3;
    }

    /**
     * Extracts a {@code 4×4} pixel block from the source pixel array,
     * starting at the given coordinate.
     * <p>
     * Reads beyond the source bounds are clamped.
     *
     * @param pixels the source pixel data
     * @param width the width of the image
     * @param height the height of the image (used for bounds-safe clamping)
     * @param startX the X coordinate of the top-left corner of the block
     * @param startY the Y coordinate of the top-left corner of the block
     * @return an array of 16 {@code int} values representing the block (row-major)
     */
    public static int[] getBlock(int[] pixels, int width, int height, int startX, int startY) {
        int[] block = new int[16];
        fillBlock(pixels, width, height, startX, startY, block);
        return block;
    }

    /**
     * Fills the given output array with {@code 4×4} pixel data from the
     * source image, starting at the specified coordinate.
     * <p>
     * Coordinates are clamped to avoid reading beyond the image bounds.
     *
     * @param pixels the source pixel data
     * @param width the width of the image
     * @param height the height of the image
     * @param startX the X coordinate of the top-left corner of the block
     * @param startY the Y coordinate of the top-left corner of the block
     * @param destination the output array to write block data into
     *                       (must be length 16)
     */
    public static void fillBlock(int[] pixels, int width, int height, int startX, int startY, int[] destination) {
        for (int y = 0; y < 4; y++) {
            // Rows past the bottom edge repeat the last row; only the upper side is clamped, so
            // startY must be non-negative and height at least 1.
            int yy = Math.min(startY + y, height - 1);
            int rowOffset = yy * width;
            for (int x = 0; x < 4; x++) {
                // Columns past the right edge repeat the last column: a 6-pixel-wide image read at
                // startX 4 gives columns 4, 5, 5, 5. destination must hold at least 16 entries.
                int xx = Math.min(startX + x, width - 1);
                destination[y * 4 + x] = pixels[rowOffset + xx];
            }
        }
    }

    /**
     * Reads a 48-bit little-endian value from the buffer as a {@code long}.
     *
     * @param buffer the input byte buffer
     * @return the 48-bit value as a {@code long}
     */
    public static long read48(ByteBuffer buffer) {
        long result = 0;
        // Always little-endian, whatever byte order the buffer is set to.
        for (int i = 0; i < 6; i++) {
            // The cast to long must come before the shift, because an int shifted by 32 or 40
            // would wrap. The 0xFF mask stops sign extension. Bytes 01 02 03 04 05 06 give
            // 0x060504030201.
            result |= (long) (buffer.get() & 0xFF) << (i * 8);
        }
        return result;
    }

    /**
     * Writes the lower 48 bits of the given {@code long} to the buffer
     * in little-endian order.
     *
     * @param buffer the output byte buffer
     * @param value the 48-bit value to write (must fit into 48 bits)
     */
    public static void write48(ByteBuffer buffer, long value) {
        // Bits above 47 are dropped; bytes go out low first regardless of the buffer's byte order.
        for (int i = 0; i < 6; i++) {
            buffer.put((byte) ((value >> (i * 8)) & 0xFF));
        }
    }

    /**
     * Reads a pixel value of the given bit-depth from the buffer.
     * Supports 8, 16, 24, and 32 bits.
     *
     * @param buffer the input byte buffer
     * @param bits the number of bits to read (must be 8, 16, 24, or 32)
     * @return the unsigned integer value
     * @throws IllegalArgumentException if an unsupported bit width is specified
     */
    public static long readBits(ByteBuffer buffer, int bits) {
        return switch (bits) {
            // Masking into a long keeps the result unsigned, so byte 0xFF reads as 255, not -1.
            case 8 -> buffer.get() & 0xFFL;
            // The 16- and 32-bit cases follow the buffer's configured byte order; the 24-bit case
            // is always assembled low byte first.
            case 16 -> buffer.getShort() & 0xFFFFL;
            case 24 -> {
                long b0 = buffer.get() & 0xFF;
                long b1 = buffer.get() & 0xFF;
                long b2 = buffer.get() & 0xFF;
                yield b0 | (b1 << 8) | (b2 << 16);
            }
            case 32 -> buffer.getInt() & 0xFFFFFFFFL;
            default -> throw new IllegalArgumentException("Unsupported bits per pixel: " + bits);
        };
    }

    /**
     * Writes a pixel value of the given bit-depth to the buffer.
     * Supports 8, 16, 24, and 32 bits.
     *
     * @param buffer the output byte buffer
     * @param bits the number of bits to write (must be 8, 16, 24, or 32)
     * @param value the value to write
     * @throws IllegalArgumentException if an unsupported bit width is specified
     */
    public static void writeBits(ByteBuffer buffer, int bits, long value) {
        switch (bits) {
            // For every width only the low bits of value are written and higher bits are dropped.
            case 8 -> buffer.put((byte) (value & 0xFF));
            case 16 -> buffer.putShort((short) (value & 0xFFFF));
            case 24 -> {
                // Low byte first, matching the 24-bit case in readBits.
                buffer.put((byte) (value & 0xFF));
                buffer.put((byte) ((value >> 8) & 0xFF));
                buffer.put((byte) ((value >> 16) & 0xFF));
            }
            case 32 -> buffer.putInt((int) (value & 0xFFFFFFFFL));
            default -> throw new IllegalArgumentException("Unsupported bits per pixel: " + bits);
        }
    }

}
