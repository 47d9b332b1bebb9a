/*
 * Converts between page-flags words and byte sizes. calculateSize adds up every page count in a
 * word, and forSinglePage encodes one page large enough for a segment. ResourceBuilder uses both,
 * and any word from forSinglePage reads back through calculateSize as one page of 0x200 <<
 * exponent.
 */
package de.garnodor.fivem.resource;

/**
 * The page-flags word of an RSC7 resource. The low 4 bits give the base page size, 0x200 shifted
 * by them; the bits above count pages of nine sizes, from the base shifted by 8 down to the base
 * itself. Bits 28 to 31 carry a nibble of the resource version and add no size.
 */
public final class ResourcePageFlags {

    /**
     * Bit position and width of each page count, largest pages first: count i is of pages of
     * base << (8 - i).
     */
    private static final int[] COUNT_SHIFTS = {4, 5, 7, 11, 17, 24, 25, 26, 27};
    /**
     * The width of each count field: a 1-bit field holds 0 or 1 pages, while the 7-bit field at
     * bit 17 holds up to 127.
     */
    private static final int[] COUNT_BITS = {1, 2, 4, 6, 7, 1, 1, 1, 1};

    private ResourcePageFlags() {
    }

    /**
     * The byte size of all pages the flags describe, e.g. 0x00020000 is one 0x2000 page.
     */
    public static long calculateSize(long flags) {
        // A low nibble of 3 gives a base of 0x1000.
        long base = 0x200L << (flags & 0xF);
        long size = 0;
        for (int i = 0; i < COUNT_SHIFTS.length; i++) {
            long count = (flags >> COUNT_SHIFTS[i]) & ((1L << COUNT_BITS[i]) - 1);
            // With a base of 0x200, one page counted in field 0 adds 0x20000 bytes and one in
            // field 8 adds 0x200.
            size += count * (base << (8 - i));
        }
        return size;
    }

    /**
     * Flags for a single page that holds size bytes, the smallest power of two from 0x200 up, or
     * no page for size 0. The base stays 0x200 while the page is at most 256 times it, as in the
     * game's own files: 0x2000 bytes give 0x00020000.
     */
    public static long forSinglePage(long size) {
        // Size 0 means an empty segment, so the word carries no page and no base.
        if (size == 0) {
            return 0;
        }
        int exponent = 0;
        // Finds the smallest exponent with 0x200 << exponent at least size: 0x201 bytes give 1, a
        // 0x400 page.
        while ((0x200L << exponent) < size) {
            exponent++;
        }
        // Above 256 times 0x200 the base grows instead: 0x40000 bytes give exponent 9, base nibble
        // 1 and the bit for count 0, which is 0x11, one page of 0x400 << 8.
        int shift = Math.min(exponent, 8);
        return (exponent - shift) | (1L << COUNT_SHIFTS[8 - shift]);
    }
}
