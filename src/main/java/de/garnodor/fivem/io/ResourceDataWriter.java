/*
 * Builds the two segments of a resource in growing byte arrays. write appends a block and returns
 * its address, put patches bytes at an address that write has already handed out, and getData
 * trims each segment to what was written. ResourceBuilder then pads each segment to a page.
 */
package de.garnodor.fivem.io;

import java.util.Arrays;

/**
 * Collects the blocks of an RSC7 resource in its system and graphics segments and hands out their
 * virtual addresses, as {@link ResourceDataReader} reads them.
 */
public class ResourceDataWriter {

    /**
     * Both segments start at 0x1000 bytes and at least double each time they are outgrown, so
     * repeated appends rarely copy.
     */
    private final byte[][] segments = {new byte[0x1000], new byte[0x1000]};
    /**
     * The bytes in use in each segment: index 0 is the system segment and index 1 the graphics
     * segment.
     */
    private final int[] sizes = new int[2];

    /**
     * Appends the bytes to the system or graphics segment on the next 16-byte boundary, where
     * blocks start, and returns their address.
     */
    public long write(boolean graphics, byte[] bytes) {
        int segment = graphics ? 1 : 0;
        // Rounds up to a multiple of 16, so a segment holding 0x23 bytes places the next block at
        // 0x30; the gap stays zero.
        int offset = (sizes[segment] + 15) & ~15;
        sizes[segment] = offset + bytes.length;
        if (sizes[segment] > segments[segment].length) {
            // Grows to whichever is larger, the new size or twice the current array, so one large
            // block still fits in a single step.
            segments[segment] = Arrays.copyOf(segments[segment], Math.max(sizes[segment], segments[segment].length * 2));
        }
        long address = (graphics ? ResourceDataReader.GRAPHICS_BASE : ResourceDataReader.SYSTEM_BASE) + offset;
        put(address, bytes);
        return address;
    }

    /**
     * Overwrites bytes already written, so a block can take its place before the blocks it refers
     * to and fill in their pointers afterwards.
     */
    public void put(long address, byte[] bytes) {
        boolean graphics = address >= ResourceDataReader.GRAPHICS_BASE;
        int offset = (int) (address - (graphics ? ResourceDataReader.GRAPHICS_BASE : ResourceDataReader.SYSTEM_BASE));
        // Does no growth of its own, so the address must lie within space that write has already
        // reserved.
        System.arraycopy(bytes, 0, segments[graphics ? 1 : 0], offset, bytes.length);
    }

    public byte[] getData(boolean graphics) {
        int segment = graphics ? 1 : 0;
        // A copy of exactly the bytes used, without the spare capacity.
        return Arrays.copyOf(segments[segment], sizes[segment]);
    }
}
