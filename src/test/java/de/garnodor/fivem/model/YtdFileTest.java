/*
 * Builds a texture dictionary resource in memory: a 16-byte header and a raw-deflated body holding
 * one system page and one graphics page. It checks that YtdFile loads every texture field and
 * pixel range from bytes and from a file, and saves bytes that load back the same. It also checks
 * that YtdFile fails with IOException on a bad identifier, oversized page flags or a data pointer
 * past its page. Pointers inside the pages are SYSTEM or GRAPHICS plus an offset into that page,
 * and ResourcePageFlags turns the header's flag words into page sizes.
 */
package de.garnodor.fivem.model;

import de.garnodor.fivem.resource.ResourcePageFlags;
import de.garnodor.fivem.texture.Texture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Inflater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class YtdFileTest {

    /**
     * The graphics page follows the 0x200-byte system page in the body, so GRAPHICS + n is body
     * byte 0x200 + n.
     */
    private static final long SYSTEM = 0x50000000L;
    private static final long GRAPHICS = 0x60000000L;
    private static final int DXT1 = 0x31545844;

    @TempDir
    Path dir;

    /**
     * Writes one texture record at offset at, with the name pointer at 0x28. Width, height, depth
     * 1 and stride are 16-bit values from 0x50, followed by the format at 0x58, the mip level
     * count at 0x5D and the pixel data pointer at 0x70.
     */
    private static void texture(ByteBuffer system, int at, long name, int width, int height, int stride,
                                int format, int levels, long data) {
        system.putInt(at, 0x40619668).putInt(at + 4, 1).putLong(at + 0x28, name).putInt(at + 0x30, 0x800001)
                .putShort(at + 0x50, (short) width).putShort(at + 0x52, (short) height)
                .putShort(at + 0x54, (short) 1).putShort(at + 0x56, (short) stride)
                .putInt(at + 0x58, format).put(at + 0x5D, (byte) levels).putLong(at + 0x70, data);
    }

    /**
     * Two textures laid out as a real dictionary is: one 0x200-byte system page holding the
     * dictionary, pages info, hashes, texture pointers, textures and names, and one 0x200-byte
     * graphics page holding the pixel data.
     */
    private static byte[] dictionary(long betaData) throws IOException {
        ByteBuffer pages = ByteBuffer.allocate(0x400).order(ByteOrder.LITTLE_ENDIAN);
        // The hash list at 0x20 and the texture-pointer list at 0x30 are each followed by two
        // 16-bit values of 2, matching two hashes and two textures.
        pages.putInt(0, 0x40573510).putInt(4, 1).putLong(8, SYSTEM + 0x40).putInt(0x18, 1)
                .putLong(0x20, SYSTEM + 0x60).putShort(0x28, (short) 2).putShort(0x2A, (short) 2)
                .putLong(0x30, SYSTEM + 0x70).putShort(0x38, (short) 2).putShort(0x3A, (short) 2);
        pages.put(0x48, (byte) 1).put(0x49, (byte) 1);
        pages.putInt(0x60, 0x1111).putInt(0x64, 0x2222);
        pages.putLong(0x70, SYSTEM + 0x80).putLong(0x78, SYSTEM + 0x110);
        // 8x8 DXT1 with 2 levels: 4 blocks and 1 block of 8 bytes. 4x2 A8R8G8B8: 32 bytes.
        texture(pages, 0x80, SYSTEM + 0x1A0, 8, 8, 2, DXT1, 2, GRAPHICS);
        texture(pages, 0x110, SYSTEM + 0x1B0, 4, 2, 16, 21, 1, betaData);
        pages.put(0x1A0, "alpha".getBytes(StandardCharsets.US_ASCII)).put(0x1B0, "beta".getBytes(StandardCharsets.US_ASCII));
        // Graphics byte n holds n + 1, so any pixel range can be checked with range.
        for (int i = 0; i < 0x50; i++) {
            pages.put(0x200 + i, (byte) (i + 1));
        }
        byte[] header = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x37435352).putInt(13).putInt(0x08000000).putInt(0xD8000000).array();
        return concat(header, RpfFileTest.deflate(pages.array()));
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Gives the bytes that graphics offsets from to to - 1 hold; range(0, 40) is the first level's
     * 32 bytes plus the second level's 8.
     */
    private static byte[] range(int from, int to) {
        byte[] bytes = new byte[to - from];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (from + i + 1);
        }
        return bytes;
    }

    private static void assertTextures(YtdFile ytd) {
        List<Texture> textures = ytd.getTextureDictionary().getTextures();
        assertEquals(2, textures.size());
        Texture alpha = textures.get(0);
        assertEquals("alpha", alpha.getName());
        assertEquals(8, alpha.getWidth());
        assertEquals(8, alpha.getHeight());
        assertEquals(1, alpha.getDepth());
        assertEquals(2, alpha.getStride());
        assertEquals(DXT1, alpha.getFormat());
        assertEquals(2, alpha.getMipLevels());
        assertArrayEquals(range(0, 40), alpha.getData());
        Texture beta = textures.get(1);
        assertEquals("beta", beta.getName());
        assertEquals(21, beta.getFormat());
        // 4x2 pixels of 4 bytes take the 32 bytes from graphics offset 0x30 up to 0x50.
        assertArrayEquals(range(0x30, 0x50), beta.getData());
        assertArrayEquals(new int[]{0x1111, 0x2222}, ytd.getTextureDictionary().getNameHashes());
    }

    @Test
    void loadFromBytesAndFromPathGiveEveryTexture() throws Exception {
        byte[] bytes = dictionary(GRAPHICS + 0x30);
        YtdFile fromBytes = new YtdFile();
        fromBytes.load(bytes);
        assertTextures(fromBytes);

        Path path = dir.resolve("t.ytd");
        Files.write(path, bytes);
        YtdFile fromPath = new YtdFile();
        fromPath.load(path);
        assertTextures(fromPath);
    }

    @Test
    void savedBytesLoadBackToTheSameTextures() throws Exception {
        YtdFile ytd = new YtdFile();
        ytd.load(dictionary(GRAPHICS + 0x30));
        byte[] saved = ytd.save();

        ByteBuffer header = ByteBuffer.wrap(saved).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x37435352, header.getInt());
        assertEquals(13, header.getInt());
        long systemFlags = Integer.toUnsignedLong(header.getInt());
        long graphicsFlags = Integer.toUnsignedLong(header.getInt());
        // The top four bits of the saved graphics flags must stay 0xD, as in the loaded header.
        assertEquals(0xD, graphicsFlags >>> 28);
        Inflater inflater = new Inflater(true);
        inflater.setInput(saved, 16, saved.length - 16);
        byte[] inflated = new byte[1 << 20];
        int length = inflater.inflate(inflated);
        inflater.end();
        // A single inflate call must return the whole body, and its length must equal the sizes
        // both flag words declare.
        assertEquals(ResourcePageFlags.calculateSize(systemFlags) + ResourcePageFlags.calculateSize(graphicsFlags), length);

        YtdFile reloaded = new YtdFile();
        reloaded.load(saved);
        assertTextures(reloaded);
    }

    @Test
    void pageFlagsGiveTheSizeOfAllPages() {
        assertEquals(0x2000, ResourcePageFlags.calculateSize(0x00020000));
        assertEquals(3_145_728, ResourcePageFlags.calculateSize(0xD1020008L));
        // bits 5-6 count pages of base << 7: three of 0x10000
        assertEquals(0x30000, ResourcePageFlags.calculateSize(0x60));
        // Flags for one page covering the size: 0 stays 0, 0x2000 gives back flags worth 0x2000,
        // and 0x300001 rounds up to a page of 0x400000, the next power of two.
        assertEquals(0, ResourcePageFlags.forSinglePage(0));
        assertEquals(0x00020000, ResourcePageFlags.forSinglePage(0x2000));
        assertEquals(0x400000, ResourcePageFlags.calculateSize(ResourcePageFlags.forSinglePage(0x300001)));
    }

    @Test
    void wrongMagicImpossibleSizesAndStrayPointersAreIOExceptions() throws Exception {
        byte[] wrongMagic = dictionary(GRAPHICS + 0x30);
        wrongMagic[0] = 'X';
        assertThrows(IOException.class, () -> new YtdFile().load(wrongMagic));
        Path path = dir.resolve("wrong.ytd");
        Files.write(path, wrongMagic);
        assertThrows(IOException.class, () -> new YtdFile().load(path));

        // base 0x200 << 15 with one page of base << 8 is 4 GiB, beyond any array
        byte[] tooLarge = dictionary(GRAPHICS + 0x30);
        // Byte 8 is the lowest byte of the little-endian system flags, which become 0x0800001F.
        tooLarge[8] = 0x1F;
        assertThrows(IOException.class, () -> new YtdFile().load(tooLarge));

        // Beta's 32 bytes from graphics offset 0x1F0 would run to 0x210, past the end of the
        // 0x200-byte graphics page.
        byte[] strayPointer = dictionary(GRAPHICS + 0x1F0);
        assertThrows(IOException.class, () -> new YtdFile().load(strayPointer));
    }
}
