/*
 * Packs a tree of blocks into a complete RSC7 file in three steps. It lays the blocks out through
 * ResourceDataWriter, sizes one page per segment with ResourcePageFlags, then writes the header
 * and the compressed pages. Everything is built in memory and returned as a byte array.
 */
package de.garnodor.fivem.resource;

import de.garnodor.fivem.io.ResourceDataWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds RSC7 resource bytes from a root block. Each segment goes into one page of a size the
 * flags can express, so no block crosses a page boundary.
 */
public final class ResourceBuilder {

    /**
     * Written little-endian, so the four bytes in the file read as the text in the comment.
     */
    public static final int MAGIC = 0x37435352; // "RSC7"

    private ResourceBuilder() {
    }

    /**
     * Lays the block and all it refers to out, then writes the 16-byte header (magic, version,
     * system and graphics flags) and the raw-deflated pages. The system flags carry the version's
     * high nibble, the graphics flags its low nibble.
     */
    public static byte[] build(ResourceBlock block, int version) throws IOException {
        ResourceDataWriter writer = new ResourceDataWriter();
        // The returned root address is not kept, because reading starts at the system base; the
        // root must write itself first, as TextureDictionary does.
        block.write(writer);
        byte[] system = writer.getData(false);
        byte[] graphics = writer.getData(true);

        // The long cast comes before the shift, so a high nibble above 7 lands in bit 31 without
        // sign extension. For version 13 the system flags get 0 in bits 28 to 31 and the graphics
        // flags get 0xD.
        long systemFlags = ResourcePageFlags.forSinglePage(system.length) | (long) ((version >> 4) & 0xF) << 28;
        long graphicsFlags = ResourcePageFlags.forSinglePage(graphics.length) | (long) (version & 0xF) << 28;

        // The pages are zero-padded, so the inflated data is exactly the two sizes the flags give.
        int systemPagesSize = (int) ResourcePageFlags.calculateSize(systemFlags);
        // Sizes come from the flags, not from the raw lengths: 0x1234 system bytes get a single
        // 0x2000 page.
        byte[] pages = new byte[systemPagesSize + (int) ResourcePageFlags.calculateSize(graphicsFlags)];
        System.arraycopy(system, 0, pages, 0, system.length);
        // The graphics bytes start right after the padded system page, at index systemSize, which
        // is where ResourceDataReader looks for them.
        System.arraycopy(graphics, 0, pages, systemPagesSize, graphics.length);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The int casts keep the low 32 bits of each flags word, version nibble included.
        out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(MAGIC).putInt(version).putInt((int) systemFlags).putInt((int) graphicsFlags).array());
        // nowrap: raw deflate with no zlib header, as the loader expects.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        // A Deflater passed in is not ended by the stream's close, so the finally block frees its
        // native memory.
        try (DeflaterOutputStream deflated = new DeflaterOutputStream(out, deflater)) {
            deflated.write(pages);
        } finally {
            deflater.end();
        }
        // Read only after the try has closed the stream and flushed the last compressed bytes into
        // out.
        return out.toByteArray();
    }
}
