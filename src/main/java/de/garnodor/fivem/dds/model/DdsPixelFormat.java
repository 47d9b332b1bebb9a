/*
 * Mirrors the 32-byte DDS pixel format block as eight 32-bit ints and classifies it. The FourCC
 * checks need the FourCC flag plus one of a few fourCC values, while isUncompressed tests the RGB,
 * luminance and alpha flags. UncompressedCodec.supports relies on isUncompressed, and the bit
 * masks tell that codec where each channel sits in a pixel.
 */
package de.garnodor.fivem.dds.model;

import de.garnodor.fivem.io.BaseDataReader;
import de.garnodor.fivem.io.BaseDataWriter;

public class DdsPixelFormat {

    public static final int DDPF_FOURCC = 0x00000004;
    public static final int DDPF_RGB = 0x00000040;
    public static final int DDPF_ALPHAPIXELS = 0x00000001;
    public static final int DDPF_LUMINANCE = 0x00020000;
    public static final int DDPF_ALPHA = 0x00000002;

    /**
     * Defaults to 32. read overwrites it from the file without validation.
     */
    private int size = 32;
    public int flags;
    /**
     * Four characters packed little-endian, with the first character in the low byte.
     */
    public int fourCC;
    /**
     * Bits per pixel for uncompressed formats; the masks select each channel's bits within that
     * width.
     */
    public int rgbBitCount;
    public int rBitMask;
    public int gBitMask;
    public int bBitMask;
    public int aBitMask;

    public void read(BaseDataReader reader) {
        this.size = reader.readInt32();
        this.flags = reader.readInt32();
        this.fourCC = reader.readInt32();
        this.rgbBitCount = reader.readInt32();
        this.rBitMask = reader.readInt32();
        this.gBitMask = reader.readInt32();
        this.bBitMask = reader.readInt32();
        this.aBitMask = reader.readInt32();
    }

    public void write(BaseDataWriter writer) {
        writer.write(size);
        writer.write(flags);
        writer.write(fourCC);
        writer.write(rgbBitCount);
        writer.write(rBitMask);
        writer.write(gBitMask);
        writer.write(bBitMask);
        writer.write(aBitMask);
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public String toString() {
        // The FourCC flag alone picks the description. Otherwise the bit count is shown, even when
        // it is zero.
        if ((flags & DDPF_FOURCC) != 0) {
            return "DdsPixelFormat[FourCC: " + getFourCCString() + "]";
        }
        return "DdsPixelFormat[RGB: " + rgbBitCount + " bits]";
    }

    public String getFourCCString() {
        // Takes the low byte first, matching the little-endian packing, and turns each byte into
        // one char as it stands.
        return "" + (char) (fourCC & 0xFF)
                + (char) ((fourCC >> 8) & 0xFF)
                + (char) ((fourCC >> 16) & 0xFF)
                + (char) ((fourCC >> 24) & 0xFF);
    }


    public boolean isDxt1() {
        // Flag and code must both match, so a fourCC value with the flag cleared is not reported.
        return (flags & DDPF_FOURCC) != 0 && fourCC == 0x31545844; // "DXT1"
    }

    public boolean isDxt3() {
        return (flags & DDPF_FOURCC) != 0 && fourCC == 0x33545844; // "DXT3"
    }

    public boolean isDxt5() {
        return (flags & DDPF_FOURCC) != 0 && fourCC == 0x35545844; // "DXT5"
    }

    public boolean isAti1() {
        return (flags & DDPF_FOURCC) != 0 && fourCC == 0x31495441; // "ATI1"
    }

    /**
     * Any of three fourCC codes counts as this format, but only when the FourCC flag is set.
     */
    public boolean isBc5() {
        if ((flags & DDPF_FOURCC) == 0) {
            return false;
        }
        // "ATI2", "BC5U", "BC5S"
        return fourCC == 0x32495441 || fourCC == 0x55354342 || fourCC == 0x53354342;
    }

    public boolean isUncompressed() {
        // True if any of the three flags is set, whatever DDPF_FOURCC holds, so a format with both
        // a FourCC and the RGB flag also passes.
        return (flags & (DDPF_RGB | DDPF_LUMINANCE | DDPF_ALPHA)) != 0;
    }
}
