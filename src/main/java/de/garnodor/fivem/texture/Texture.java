/*
 * Reads one texture: first its fixed block, then its name and its pixel data, by following the two
 * pointers inside the block. The length of the data is worked out from width, height, format and
 * mip count. Writing reverses these steps, appending the name and the data before a copy of the
 * block with only those two pointers replaced. After a read the shared cursor sits past the pixel
 * data, so the caller must set it before reading anything else.
 */
package de.garnodor.fivem.texture;

import de.garnodor.fivem.io.ResourceDataReader;
import de.garnodor.fivem.io.ResourceDataWriter;
import de.garnodor.fivem.resource.ResourceBlock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A texture of a dictionary: a 0x90-byte system block with its name in the system pages and its
 * pixel data, all mip levels largest first, in the graphics pages.
 */
public class Texture implements ResourceBlock {

    private static final int SIZE = 0x90;

    /**
     * FourCCs, compared with the format word read as a little-endian int.
     */
    private static final int DXT1 = 0x31545844;
    private static final int DXT3 = 0x33545844;
    private static final int DXT5 = 0x35545844;
    private static final int ATI1 = 0x31495441;
    private static final int ATI2 = 0x32495441;
    private static final int BC7 = 0x20374342;

    /**
     * The block as read. Its words that the library doesn't use are written back unchanged.
     */
    private byte[] block;

    private String name;
    private int width;
    private int height;
    private int depth;
    private int stride;
    private int format;
    private int mipLevels;
    private byte[] data;

    /**
     * Every field except the name and the data comes out of the block itself, so those values need
     * no pointer to follow.
     */
    @Override
    public void read(ResourceDataReader reader) throws IOException {
        block = reader.readBytes(SIZE);
        ByteBuffer b = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
        // The sizes are unsigned 16-bit values, so a stored 0xFFFF reads as 65535, not -1.
        width = Short.toUnsignedInt(b.getShort(0x50));
        height = Short.toUnsignedInt(b.getShort(0x52));
        depth = Short.toUnsignedInt(b.getShort(0x54));
        stride = Short.toUnsignedInt(b.getShort(0x56));
        format = b.getInt(0x58);
        mipLevels = Byte.toUnsignedInt(b.get(0x5D));

        // Follows the name pointer at 0x28; the cursor then moves past the name's NUL.
        reader.setPosition(b.getLong(0x28));
        name = reader.readString();

        long length = 0;
        // Each level halves both sides, never below 1. A 256x128 DXT1 texture with 3 levels takes
        // 16384 + 4096 + 1024 = 21504 bytes.
        for (int level = 0; level < mipLevels; level++) {
            length += levelSize(Math.max(1, width >> level), Math.max(1, height >> level));
        }
        // Checked before the int cast below, which would otherwise wrap a larger total.
        if (length > Integer.MAX_VALUE) {
            throw new IOException("Texture data too large: " + name + " (" + length + " bytes)");
        }
        // Follows the data pointer at 0x70, which a texture writes into the graphics segment.
        reader.setPosition(b.getLong(0x70));
        data = reader.readBytes((int) length);
    }

    /**
     * Block formats take 8 or 16 bytes for each 4x4 block, begun blocks included; the others take
     * their bits per pixel.
     */
    private long levelSize(long w, long h) throws IOException {
        // (w + 3) / 4 counts partly filled blocks, so a 5x2 level covers 2x1 blocks.
        long blocks = ((w + 3) / 4) * ((h + 3) / 4);
        return switch (format) {
            case DXT1, ATI1 -> blocks * 8;
            case DXT3, DXT5, ATI2, BC7 -> blocks * 16;
            case 21, 22, 32 -> w * h * 4; // A8R8G8B8, X8R8G8B8, A8B8G8R8
            case 25 -> w * h * 2; // A1R5G5B5
            case 28, 50 -> w * h; // A8, L8
            // Any other format fails the whole read, since the length of its data can't be worked
            // out.
            default -> throw new IOException("Unsupported texture format: 0x" + Integer.toHexString(format));
        };
    }

    /**
     * There are no setters, so the size, format and mip words in the cloned block still match the
     * fields read from it.
     */
    @Override
    public long write(ResourceDataWriter writer) {
        // The name is written one byte per char in ISO-8859-1 with a closing NUL, which is the
        // form readString reads back.
        long nameAddress = writer.write(false, (name + '\0').getBytes(StandardCharsets.ISO_8859_1));
        long dataAddress = writer.write(true, data);
        // The clone leaves the block as read unchanged, so write can run again.
        ByteBuffer b = ByteBuffer.wrap(block.clone()).order(ByteOrder.LITTLE_ENDIAN);
        b.putLong(0x28, nameAddress);
        b.putLong(0x70, dataAddress);
        // The block goes last, after its name in the system segment; its address is the pointer
        // the dictionary stores.
        return writer.write(false, b.array());
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDepth() {
        return depth;
    }

    public int getStride() {
        return stride;
    }

    /**
     * A FourCC such as DXT5 (0x35545844), or a number such as 21 for A8R8G8B8.
     */
    public int getFormat() {
        return format;
    }

    public int getMipLevels() {
        return mipLevels;
    }

    /**
     * Returned as is, not copied.
     */
    public byte[] getData() {
        return data;
    }
}
