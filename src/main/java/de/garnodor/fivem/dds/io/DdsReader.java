/*
 * Parses a DDS file held fully in memory. It checks the leading magic int, fills a DdsHeader from
 * little-endian ints, and skips the five-int extended header when the fourCC equals the DX10
 * value. Every remaining byte is returned as pixel data. read only loads a file's bytes and
 * delegates to parse, and DdsResult pairs the header with those bytes.
 */
package de.garnodor.fivem.dds.io;

import de.garnodor.fivem.dds.model.DdsHeader;
import de.garnodor.fivem.io.BaseDataReader;
import de.garnodor.fivem.io.Endianness;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class DdsReader {

    private DdsReader() {
    }

    public static DdsResult read(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        return parse(data);
    }

    public static DdsResult parse(byte[] data) throws IOException {
        BaseDataReader reader = new BaseDataReader(new ByteArrayInputStream(data), Endianness.LITTLE_ENDIAN);

        int magic = reader.readInt32();
        if (magic != DdsHeader.MAGIC) {
            throw new IOException("Not a valid DDS file (Invalid magic: " + Integer.toHexString(magic) + ")");
        }

        DdsHeader header = new DdsHeader();
        header.read(reader);

        // Only fourCC is compared here, not the DDPF_FOURCC flag. The five ints (20 bytes) are
        // consumed and discarded so the data offset lands after them.
        if (header.pixelFormat.fourCC == 0x30315844) { // "DX10"
            reader.readInt32(); // dxgiFormat
            reader.readInt32(); // resourceDimension
            reader.readInt32(); // miscFlag
            reader.readInt32(); // arraySize
            reader.readInt32(); // miscFlags2
        }

        // Pixel data starts wherever the reader stopped, and all bytes from there to the end are
        // copied into one array.
        int dataOffset = (int) reader.getPosition();
        byte[] pixelData = new byte[data.length - dataOffset];
        System.arraycopy(data, dataOffset, pixelData, 0, pixelData.length);

        return new DdsResult(header, pixelData);
    }

    public static final class DdsResult {

        public final DdsHeader header;
        public final byte[] pixelData;

        public DdsResult(DdsHeader header, byte[] pixelData) {
            this.header = header;
            this.pixelData = pixelData;
        }

    }

}
