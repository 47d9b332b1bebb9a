/*
 * Pairs a format check with two conversions; callers ask supports first and only then decode or
 * encode, as LibraryExample does.
 */
package de.garnodor.fivem.dds.codec;

import de.garnodor.fivem.dds.model.DdsHeader;
import de.garnodor.fivem.dds.model.DdsPixelFormat;

/**
 * Converts the surface of a DDS file between its stored bytes and ARGB ints, one int per pixel,
 * row-major.
 */
public interface DdsCodec {

    /**
     * Whether this codec can convert surfaces of the given pixel format.
     */
    boolean supports(DdsPixelFormat pixelFormat);

    /**
     * The header gives the width, height and pixel format that say how the bytes are laid out.
     */
    int[] decode(byte[] data, DdsHeader header);

    byte[] encode(int[] pixels, DdsHeader header);
}
