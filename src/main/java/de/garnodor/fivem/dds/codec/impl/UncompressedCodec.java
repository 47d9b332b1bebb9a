/*
 * Converts raw, uncompressed DDS surfaces between bytes and ints laid out as 0xAARRGGBB, one int
 * per pixel. Both decode and encode sort the format by its flags into alpha-only, luminance or
 * color, and both derive the same row pitch from the header. They then walk the pixels row by row,
 * moving the buffer to each row start so that row padding is skipped on read and left zero on
 * write. BlockUtility reads and writes the bits of each pixel, ColorUtility converts channels
 * through the bit masks, and checkedSize guards size products before anything is allocated.
 */
package de.garnodor.fivem.dds.codec.impl;

import de.garnodor.fivem.dds.codec.DdsCodec;
import de.garnodor.fivem.dds.model.DdsHeader;
import de.garnodor.fivem.dds.model.DdsPixelFormat;
import de.garnodor.fivem.dds.util.BlockUtility;
import de.garnodor.fivem.dds.util.ColorUtility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class UncompressedCodec implements DdsCodec {

    @Override
    public boolean supports(DdsPixelFormat pixelFormat) {
        return pixelFormat.isUncompressed();
    }

    @Override
    public int[] decode(byte[] data, DdsHeader header) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int width = header.width;
        int height = header.height;
        DdsPixelFormat pixelFormat = header.pixelFormat;
        // Negative sizes or more than Integer.MAX_VALUE pixels throw IllegalArgumentException, and
        // a zero dimension yields an empty array. Entries never written stay 0, which is fully
        // transparent black.
        int[] pixels = new int[checkedSize(width, height)];

        boolean isLuminance = (pixelFormat.flags & DdsPixelFormat.DDPF_LUMINANCE) != 0;
        // Alpha-only needs DDPF_ALPHA without DDPF_RGB. It is tested before luminance below, so a
        // format with alpha and luminance flags but no RGB flag decodes as alpha-only.
        boolean isAlphaOnly = (pixelFormat.flags & DdsPixelFormat.DDPF_ALPHA) != 0 && (pixelFormat.flags & DdsPixelFormat.DDPF_RGB) == 0;
        // Without either alpha flag, alpha stays 255 and pixels come out opaque.
        boolean hasAlpha = (pixelFormat.flags & DdsPixelFormat.DDPF_ALPHAPIXELS) != 0 || (pixelFormat.flags & DdsPixelFormat.DDPF_ALPHA) != 0;
        int bpp = pixelFormat.rgbBitCount;

        int rowPitch;
        // An explicit pitch in the header wins. Otherwise each row is padded to a multiple of 4
        // bytes, e.g. width 5 at 24 bits gives 15 bytes, rounded up to 16.
        if ((header.flags & DdsHeader.DDSD_PITCH) != 0 && header.pitchOrLinearSize > 0) {
            rowPitch = header.pitchOrLinearSize;
        } else {
            rowPitch = (((width * ((bpp + 7) / 8)) + 3) & ~3);
        }

        // Partial bytes round up, so 24 bits gives 3 bytes and 4 bits gives 1.
        int bytesPerPixel = (bpp + 7) / 8;

        for (int y = 0; y < height; y++) {
            // Computed in long so a large y times pitch cannot wrap. A row starting past the end
            // of the data stops decoding and leaves the rest of the image 0.
            long rowStart = (long) y * rowPitch;
            if (rowStart < 0 || rowStart >= data.length) {
                break;
            }
            buffer.position((int) rowStart);

            for (int x = 0; x < width; x++) {
                // A short final row ends early instead of reading past the buffer.
                if (buffer.remaining() < bytesPerPixel) {
                    break;
                }

                long raw = BlockUtility.readBits(buffer, bpp);
                int a = 255;

                int pixelIndex = y * width + x;

                if (isAlphaOnly) {
                    a = ColorUtility.sampleByMask(raw, pixelFormat.aBitMask);
                    // Color is forced to white, so only alpha carries information.
                    pixels[pixelIndex] = (a << 24) | 0xFFFFFF;
                } else if (isLuminance) {
                    int lum = ColorUtility.sampleByMask(raw, pixelFormat.rBitMask);
                    if (hasAlpha) {
                        a = ColorUtility.sampleByMask(raw, pixelFormat.aBitMask);
                    }
                    // Luminance is read through the red mask and copied into all three color
                    // channels.
                    pixels[pixelIndex] = (a << 24) | (lum << 16) | (lum << 8) | lum;
                } else {
                    int r = ColorUtility.sampleByMask(raw, pixelFormat.rBitMask);
                    int g = ColorUtility.sampleByMask(raw, pixelFormat.gBitMask);
                    int b = ColorUtility.sampleByMask(raw, pixelFormat.bBitMask);
                    if (hasAlpha) {
                        a = ColorUtility.sampleByMask(raw, pixelFormat.aBitMask);
                    }
                    pixels[pixelIndex] = (a << 24) | (r << 16) | (g << 8) | b;
                }
            }
        }
        return pixels;
    }

    /**
     * Expects pixels to hold at least width*height ints in the layout decode returns; a shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public byte[] encode(int[] pixels, DdsHeader header) {
        int width = header.width;
        int height = header.height;
        DdsPixelFormat pixelFormat = header.pixelFormat;
        int bpp = pixelFormat.rgbBitCount;

        boolean isLuminance = (pixelFormat.flags & DdsPixelFormat.DDPF_LUMINANCE) != 0;
        boolean isAlphaOnly = (pixelFormat.flags & DdsPixelFormat.DDPF_ALPHA) != 0 && (pixelFormat.flags & DdsPixelFormat.DDPF_RGB) == 0;
        boolean hasAlpha = (pixelFormat.flags & DdsPixelFormat.DDPF_ALPHAPIXELS) != 0 || (pixelFormat.flags & DdsPixelFormat.DDPF_ALPHA) != 0;

        // Uses the same pitch rule as decode, so an encoded surface reads back with the same row
        // layout.
        int rowPitch;
        if ((header.flags & DdsHeader.DDSD_PITCH) != 0 && header.pitchOrLinearSize > 0) {
            rowPitch = header.pitchOrLinearSize;
        } else {
            rowPitch = (((width * ((bpp + 7) / 8)) + 3) & ~3);
        }

        // Called only for its check of width*height. The buffer size comes from pitch times
        // height, and checking that product also keeps y * rowPitch below within int range.
        checkedSize(width, height);
        ByteBuffer buffer = ByteBuffer.allocate(checkedSize(rowPitch, height)).order(ByteOrder.LITTLE_ENDIAN);

        for (int y = 0; y < height; y++) {
            buffer.position(y * rowPitch);
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int a = (p >> 24) & 0xFF;
                int r = (p >> 16) & 0xFF;
                int g = (p >> 8) & 0xFF;
                int b = p & 0xFF;

                long packed = 0;

                if (isAlphaOnly) {
                    packed = ColorUtility.packByMask(a, pixelFormat.aBitMask);
                } else if (isLuminance) {
                    // Weighted sum of the channels, truncated by the cast, e.g. pure red 255 gives
                    // 54.213, stored as 54.
                    int lum = (int) (0.2126 * r + 0.7152 * g + 0.0722 * b);
                    packed = ColorUtility.packByMask(lum, pixelFormat.rBitMask);
                    if (hasAlpha) {
                        packed |= ColorUtility.packByMask(a, pixelFormat.aBitMask);
                    }
                } else {
                    // Each channel is placed by its own mask and combined with OR; alpha is left
                    // out when the format has no alpha flag.
                    packed = ColorUtility.packByMask(r, pixelFormat.rBitMask) |
                            ColorUtility.packByMask(g, pixelFormat.gBitMask) |
                            ColorUtility.packByMask(b, pixelFormat.bBitMask) |
                            (hasAlpha ? ColorUtility.packByMask(a, pixelFormat.aBitMask) : 0);
                }

                BlockUtility.writeBits(buffer, bpp, packed);
            }
        }

        // Returns the whole backing array of rowPitch*height bytes, with row padding left as zero
        // bytes.
        return buffer.array();
    }

    /**
     * Multiplies in long so that an overflowing product is rejected instead of wrapping, e.g.
     * 65536 x 65536 exceeds Integer.MAX_VALUE and throws.
     */
    private static int checkedSize(int a, int b) {
        if (a < 0 || b < 0 || (long) a * b > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid DDS dimensions: " + a + "x" + b);
        }
        return a * b;
    }

}
