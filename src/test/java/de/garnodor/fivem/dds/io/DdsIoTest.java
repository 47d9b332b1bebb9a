/*
 * Round-trips DDS data through DdsWriter and DdsReader, once through a file and otherwise through
 * the byte arrays of build and parse. It pins the header fields the writer derives: size, flags,
 * pitch or linear size, and caps. It also shows that the reader skips a 20-byte extension header
 * and rejects a bad identifier and a cut-off header with different exception types.
 */
package de.garnodor.fivem.dds.io;

import de.garnodor.fivem.dds.model.DdsHeader;
import de.garnodor.fivem.dds.model.DdsPixelFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DdsIoTest {

    /**
     * Only flags, FourCC and bit count vary between tests; the alpha mask set here is the one the
     * first test reads back.
     */
    private static DdsPixelFormat format(int flags, int fourCC, int bits) {
        DdsPixelFormat format = new DdsPixelFormat();
        format.flags = flags;
        format.fourCC = fourCC;
        format.rgbBitCount = bits;
        format.rBitMask = 0xFF0000;
        format.aBitMask = 0xFF000000;
        return format;
    }

    @Test
    void writtenFileReadsBackWithHeaderAndPixels(@TempDir Path dir) throws IOException {
        byte[] pixels = new byte[2 * 3 * 4];
        Arrays.fill(pixels, (byte) 7);
        File file = dir.resolve("t.dds").toFile();

        DdsWriter.write(file, pixels, 2, 3, format(DdsPixelFormat.DDPF_RGB | DdsPixelFormat.DDPF_ALPHAPIXELS, 0, 32));
        DdsReader.DdsResult result = DdsReader.read(file);

        assertEquals(124, result.header.getSize());
        assertEquals(2, result.header.width);
        assertEquals(3, result.header.height);
        assertEquals(0x1007 | DdsHeader.DDSD_PITCH, result.header.flags);
        // Two pixels of 32 bits give a pitch of 2 * 32 / 8 = 8 bytes.
        assertEquals(8, result.header.pitchOrLinearSize);
        assertEquals(0x1000, result.header.caps);
        assertEquals(32, result.header.pixelFormat.rgbBitCount);
        assertEquals(0xFF000000, result.header.pixelFormat.aBitMask);
        assertArrayEquals(pixels, result.pixelData);
    }

    @Test
    void pitchIsGivenOrComputedAndFourCCTakesTheLinearSize() throws IOException {
        byte[] pixels = new byte[48];
        // An explicit last argument to build is written as the pitch unchanged, although 3 pixels
        // of 24 bits need only 9 bytes.
        assertEquals(16, DdsReader.parse(DdsWriter.build(pixels, 3, 2, format(DdsPixelFormat.DDPF_RGB, 0, 24), 16))
                .header.pitchOrLinearSize);
        // 3 pixels of 3 bytes round up to 12.
        assertEquals(12, DdsReader.parse(DdsWriter.build(pixels, 3, 2, format(DdsPixelFormat.DDPF_RGB, 0, 24)))
                .header.pitchOrLinearSize);

        // A FourCC format gets a linear size and DDSD_LINEARSIZE instead of a pitch; the expected
        // 48 equals pixels.length.
        DdsHeader dxt5 = DdsReader.parse(DdsWriter.build(pixels, 4, 4,
                format(DdsPixelFormat.DDPF_FOURCC, 0x35545844, 0))).header;
        assertEquals(48, dxt5.pitchOrLinearSize);
        assertEquals(0x1007 | DdsHeader.DDSD_LINEARSIZE, dxt5.flags);
        assertEquals("DXT5", dxt5.pixelFormat.getFourCCString());
    }

    @Test
    void dx10ExtensionIsSkipped() throws IOException {
        // The writer adds no extension of its own, so the first 20 data bytes are read as the
        // extension and index 20 must come out as the first pixel byte.
        byte[] data = new byte[20 + 4];
        data[20] = 42;
        byte[] file = DdsWriter.build(data, 1, 1, format(DdsPixelFormat.DDPF_FOURCC, 0x30315844, 0));

        assertArrayEquals(new byte[]{42, 0, 0, 0}, DdsReader.parse(file).pixelData);
    }

    @Test
    void wrongMagicAndShortHeaderAreErrors() {
        byte[] file = DdsWriter.build(new byte[4], 1, 1, format(DdsPixelFormat.DDPF_RGB, 0, 32));
        byte[] wrongMagic = file.clone();
        wrongMagic[0] = 'X';

        assertThrows(IOException.class, () -> DdsReader.parse(wrongMagic));
        // 64 bytes end inside the 4 + 124 bytes of identifier and header, and this failure
        // surfaces unchecked, unlike the checked IOException for a wrong identifier.
        assertThrows(UncheckedIOException.class, () -> DdsReader.parse(Arrays.copyOf(file, 64)));
    }
}
