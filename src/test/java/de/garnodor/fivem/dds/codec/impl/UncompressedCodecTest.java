/*
 * Tests UncompressedCodec through the DdsCodec interface. Each case builds a header with an
 * explicit bit count and channel masks, then checks that encode gives the expected bytes and
 * decode the expected ARGB values. The cases cover 32-bit ARGB, padded 24-bit rows, 16-bit 565
 * scaling, luminance and alpha-only surfaces, a refused FourCC format, short input and impossible
 * sizes.
 */
package de.garnodor.fivem.dds.codec.impl;

import de.garnodor.fivem.dds.codec.DdsCodec;
import de.garnodor.fivem.dds.model.DdsHeader;
import de.garnodor.fivem.dds.model.DdsPixelFormat;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UncompressedCodecTest {

    private final DdsCodec codec = new UncompressedCodec();

    /**
     * Sets only the size, the flags, the bit count and the masks; every other header field keeps
     * its default.
     */
    private static DdsHeader header(int width, int height, int flags, int bits, int r, int g, int b, int a) {
        DdsHeader header = new DdsHeader();
        header.width = width;
        header.height = height;
        header.pixelFormat.flags = flags;
        header.pixelFormat.rgbBitCount = bits;
        header.pixelFormat.rBitMask = r;
        header.pixelFormat.gBitMask = g;
        header.pixelFormat.bBitMask = b;
        header.pixelFormat.aBitMask = a;
        return header;
    }

    /**
     * Encode and decode are checked separately, so the decoded pixels can differ from the input
     * where the format drops data.
     */
    private void assertRoundTrip(DdsHeader header, int[] pixels, byte[] bytes, int[] decoded) {
        assertTrue(codec.supports(header.pixelFormat));
        assertArrayEquals(bytes, codec.encode(pixels, header));
        assertArrayEquals(decoded, codec.decode(bytes, header));
    }

    @Test
    void argb32EncodesAndDecodesBack() {
        DdsHeader header = header(2, 1, DdsPixelFormat.DDPF_RGB | DdsPixelFormat.DDPF_ALPHAPIXELS, 32,
                0xFF0000, 0xFF00, 0xFF, 0xFF000000);
        int[] pixels = {0x80112233, 0xFF445566};

        // Stored little-endian, so 0x80112233 becomes 33 22 11 80.
        assertRoundTrip(header, pixels, new byte[]{0x33, 0x22, 0x11, (byte) 0x80, 0x66, 0x55, 0x44, (byte) 0xFF}, pixels);
    }

    @Test
    void rgbRowsArePaddedAnd565IsScaled() {
        // One 3-byte pixel a row is padded to 4 bytes; without an alpha channel it decodes opaque.
        DdsHeader rgb = header(1, 2, DdsPixelFormat.DDPF_RGB, 24, 0xFF0000, 0xFF00, 0xFF, 0);
        // Each 3-byte row gets one zero byte, giving 4 bytes a row and 8 for the two rows.
        assertRoundTrip(rgb, new int[]{0x00010203, 0x00040506},
                new byte[]{3, 2, 1, 0, 6, 5, 4, 0}, new int[]{0xFF010203, 0xFF040506});

        // Red 0xFF fills its 5-bit field as 0xF800 and blue 131 is stored as 16, which gives the
        // bytes 10 F8 plus 2 bytes of row padding.
        DdsHeader rgb565 = header(1, 1, DdsPixelFormat.DDPF_RGB, 16, 0xF800, 0x07E0, 0x1F, 0);
        // A decoded 5-bit 16 (131) encodes back to 16, so re-saving does not darken it.
        assertRoundTrip(rgb565, new int[]{0xFFFF0083}, new byte[]{0x10, (byte) 0xF8, 0, 0}, new int[]{0xFFFF0083});
    }

    @Test
    void luminanceAndAlphaOnlySurfaces() {
        DdsHeader luminance = header(1, 1, DdsPixelFormat.DDPF_LUMINANCE, 8, 0xFF, 0, 0, 0);
        // Red alone stores 54 and green alone stores 182 in the next case, so the channels are
        // weighted unequally; decoding copies the one value into all three.
        assertRoundTrip(luminance, new int[]{0xFFFF0000}, new byte[]{54, 0, 0, 0}, new int[]{0xFF363636});

        DdsHeader luminanceAlpha = header(1, 1, DdsPixelFormat.DDPF_LUMINANCE | DdsPixelFormat.DDPF_ALPHAPIXELS, 16,
                0xFF, 0, 0, 0xFF00);
        assertRoundTrip(luminanceAlpha, new int[]{0x8000FF00}, new byte[]{(byte) 182, (byte) 0x80, 0, 0},
                new int[]{0x80B6B6B6});

        DdsHeader alpha = header(1, 1, DdsPixelFormat.DDPF_ALPHA, 8, 0, 0, 0, 0xFF);
        // Only alpha is stored, so the colour is lost and the pixel decodes as white with alpha
        // 0x40.
        assertRoundTrip(alpha, new int[]{0x40123456}, new byte[]{0x40, 0, 0, 0}, new int[]{0x40FFFFFF});
    }

    @Test
    void compressedFormatsShortDataAndBadSizes() {
        DdsHeader dxt1 = header(4, 4, DdsPixelFormat.DDPF_FOURCC, 0, 0, 0, 0, 0);
        // A FourCC pixel format is refused, whatever its size or masks.
        assertFalse(codec.supports(dxt1.pixelFormat));

        DdsHeader argb = header(2, 2, DdsPixelFormat.DDPF_RGB, 32, 0xFF0000, 0xFF00, 0xFF, 0);
        // 14 bytes for a 2x2 surface that needs 16: the three whole pixels decode as opaque, and
        // the fourth stays 0 instead of causing a throw.
        int[] decoded = codec.decode(new byte[]{1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 4, 0}, argb);
        assertArrayEquals(new int[]{0xFF000001, 0xFF000002, 0xFF000003, 0}, decoded);

        // A negative width is refused even for empty data.
        assertThrows(IllegalArgumentException.class, () -> codec.decode(new byte[0], header(-1, 1, 0, 32, 0, 0, 0, 0)));
        // 65536 * 32768 = 2^31 pixels, one more than an int can index, is refused rather than
        // overflowing.
        assertThrows(IllegalArgumentException.class, () -> codec.encode(new int[0], header(65536, 32768, 0, 8, 0, 0, 0, 0)));
    }
}
