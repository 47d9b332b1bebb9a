/*
 * Serializes pixel bytes into a complete DDS file in memory. build creates a fresh DdsHeader from
 * the size and pixel format, stores a linear size or a row pitch depending on whether the format
 * has the FourCC flag, then writes magic, header and data little-endian. write calls build with no
 * explicit pitch and saves the result to a file. Pixel data is written as given, with no check
 * against the dimensions.
 */
package de.garnodor.fivem.dds.io;

import de.garnodor.fivem.dds.model.DdsHeader;
import de.garnodor.fivem.dds.model.DdsPixelFormat;
import de.garnodor.fivem.io.BaseDataWriter;
import de.garnodor.fivem.io.Endianness;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DdsWriter {

    private DdsWriter() {
    }

    /**
     * Same as the pitch overload with pitch 0, so the row pitch of an uncompressed format is
     * computed.
     */
    public static byte[] build(byte[] pixelData, int width, int height, DdsPixelFormat format) {
        return build(pixelData, width, height, format, 0);
    }

    public static byte[] build(byte[] pixelData, int width, int height, DdsPixelFormat format, int pitch) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BaseDataWriter writer = new BaseDataWriter(baos, Endianness.LITTLE_ENDIAN);

        boolean compressed = (format.flags & DdsPixelFormat.DDPF_FOURCC) != 0;

        // Depth, mip count and the remaining caps stay 0, and size keeps its default of 124.
        DdsHeader header = new DdsHeader();
        header.width = width;
        header.height = height;
        header.pixelFormat = format;

        header.flags = DdsHeader.DDSD_CAPS | DdsHeader.DDSD_HEIGHT | DdsHeader.DDSD_WIDTH | DdsHeader.DDSD_PIXELFORMAT;

        // Compressed formats record the total data length instead of a row pitch.
        if (compressed) {
            header.flags |= DdsHeader.DDSD_LINEARSIZE;
            header.pitchOrLinearSize = pixelData.length;
        } else {
            header.flags |= DdsHeader.DDSD_PITCH;
            // A positive pitch is used as given. Otherwise width times bytes per pixel is rounded
            // up to a multiple of 4, e.g. 5 pixels at 32 bits gives 20, and at 24 bits 15 rounds
            // to 16.
            header.pitchOrLinearSize = (pitch > 0) ? pitch : (((width * (format.rgbBitCount / 8)) + 3) & ~3);
        }

        header.caps = 0x1000; // DDSCAPS_TEXTURE

        writer.write(DdsHeader.MAGIC);
        header.write(writer);
        writer.write(pixelData);

        return baos.toByteArray();
    }

    public static void write(File file, byte[] pixelData, int width, int height, DdsPixelFormat format) throws IOException {
        byte[] data = build(pixelData, width, height, format);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
        }
    }

}
