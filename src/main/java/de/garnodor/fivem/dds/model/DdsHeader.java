/*
 * Holds the DDS header as public fields and copies it to and from a stream as 31 consecutive
 * 32-bit ints, 124 bytes in all. The nested DdsPixelFormat is read and written in place after the
 * reserved block. read and write use the same field order, so a header that is read and written
 * back reproduces its ints, reserved words included. Callers handle the magic int that comes
 * before the header.
 */
package de.garnodor.fivem.dds.model;

import de.garnodor.fivem.io.BaseDataReader;
import de.garnodor.fivem.io.BaseDataWriter;

public class DdsHeader {

    public static final int MAGIC = 0x20534444; // "DDS "

    // Flags
    public static final int DDSD_CAPS = 0x00000001;
    public static final int DDSD_HEIGHT = 0x00000002;
    public static final int DDSD_WIDTH = 0x00000004;
    public static final int DDSD_PIXELFORMAT = 0x00001000;
    /**
     * DDSD_PITCH and DDSD_LINEARSIZE tell how pitchOrLinearSize is meant: bytes per row, or total
     * data length.
     */
    public static final int DDSD_PITCH = 0x00000008;
    public static final int DDSD_MIPMAPCOUNT = 0x00020000;
    public static final int DDSD_LINEARSIZE = 0x00080000;
    public static final int DDSD_DEPTH = 0x00800000;

    /**
     * Defaults to 124 for new headers. read replaces it with whatever the file stores, without
     * checking it.
     */
    private int size = 124;
    public int flags;
    public int height;
    public int width;
    public int pitchOrLinearSize;
    public int depth;
    public int mipMapCount;
    /**
     * Kept so that reserved words survive a read-write round trip.
     */
    private final int[] reserved1 = new int[11];

    public DdsPixelFormat pixelFormat = new DdsPixelFormat();

    public int caps;
    public int caps2;
    public int caps3;
    public int caps4;
    private int reserved2;

    /**
     * Reads in file order, where height comes before width; the reader's byte order decides how
     * each int is decoded.
     */
    public void read(BaseDataReader reader) {
        this.size = reader.readInt32();
        this.flags = reader.readInt32();
        this.height = reader.readInt32();
        this.width = reader.readInt32();
        this.pitchOrLinearSize = reader.readInt32();
        this.depth = reader.readInt32();
        this.mipMapCount = reader.readInt32();
        for (int i = 0; i < 11; i++) {
            reserved1[i] = reader.readInt32();
        }
        this.pixelFormat.read(reader);
        this.caps = reader.readInt32();
        this.caps2 = reader.readInt32();
        this.caps3 = reader.readInt32();
        this.caps4 = reader.readInt32();
        this.reserved2 = reader.readInt32();
    }

    public void write(BaseDataWriter writer) {
        writer.write(size);
        writer.write(flags);
        writer.write(height);
        writer.write(width);
        writer.write(pitchOrLinearSize);
        writer.write(depth);
        writer.write(mipMapCount);
        for (int i = 0; i < 11; i++) {
            writer.write(reserved1[i]);
        }
        this.pixelFormat.write(writer);
        writer.write(caps);
        writer.write(caps2);
        writer.write(caps3);
        writer.write(caps4);
        writer.write(reserved2);
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

}
