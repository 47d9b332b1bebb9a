/*
 * Parses a texture dictionary from bytes or a file path and can rebuild bytes from it. Both loads
 * read a 16-byte little-endian header, derive system and graphics section sizes from its two flag
 * words, raw-inflate the rest into one buffer of their sum, and pass it to ResourceDataReader with
 * both sizes. save hands the current dictionary to ResourceBuilder; name is set only through
 * setName.
 */
package de.garnodor.fivem.model;

import de.garnodor.fivem.io.ResourceDataReader;
import de.garnodor.fivem.resource.ResourceBuilder;
import de.garnodor.fivem.resource.ResourcePageFlags;
import de.garnodor.fivem.texture.TextureDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class YtdFile {
    private TextureDictionary textureDictionary;
    private String name;

    public void load(byte[] data) throws IOException, DataFormatException {

        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int magic = bb.getInt();
        if (magic != ResourceBuilder.MAGIC) {
            throw new IOException("Invalid YTD magic: " + Integer.toHexString(magic));
        }

        // The second header word is skipped; only the magic and the two flag words are used.
        bb.getInt();
        int systemFlags = bb.getInt();
        int graphicsFlags = bb.getInt();

        // Flags are widened as unsigned, so a set top bit is not read as negative.
        long systemPagesSize = ResourcePageFlags.calculateSize(systemFlags & 0xFFFFFFFFL);
        long graphicsPagesSize = ResourcePageFlags.calculateSize(graphicsFlags & 0xFFFFFFFFL);
        int totalSize = checkedTotalSize(systemPagesSize, graphicsPagesSize);
        int systemSize = (int) systemPagesSize;
        int graphicsSize = (int) graphicsPagesSize;

        byte[] decompressedData = new byte[totalSize];
        // Compressed data begins right after the 16-byte header.
        decompress(data, 16, decompressedData);

        ResourceDataReader reader = new ResourceDataReader(decompressedData, systemSize, graphicsSize);

        this.textureDictionary = reader.readBlock(TextureDictionary.class);
    }

    /**
     * Streams the file instead of reading it whole: the header is taken with readNBytes and the
     * same stream then feeds the inflater.
     */
    public void load(Path path) throws IOException, DataFormatException {
        try (InputStream in = Files.newInputStream(path)) {
            byte[] header = in.readNBytes(16);
            if (header.length < 16) {
                throw new IOException("YTD file too small: " + path);
            }

            ByteBuffer bb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int magic = bb.getInt();
            if (magic != ResourceBuilder.MAGIC) {
                throw new IOException("Unsupported YTD magic: " + Integer.toHexString(magic));
            }

            bb.getInt();
            int systemFlags = bb.getInt();
            int graphicsFlags = bb.getInt();

            long systemPagesSize = ResourcePageFlags.calculateSize(systemFlags & 0xFFFFFFFFL);
            long graphicsPagesSize = ResourcePageFlags.calculateSize(graphicsFlags & 0xFFFFFFFFL);
            int totalSize = checkedTotalSize(systemPagesSize, graphicsPagesSize);
            int systemSize = (int) systemPagesSize;
            int graphicsSize = (int) graphicsPagesSize;

            byte[] decompressedData = new byte[totalSize];
            decompressStreamInto(in, decompressedData);

            ResourceDataReader reader = new ResourceDataReader(decompressedData, systemSize, graphicsSize);
            this.textureDictionary = reader.readBlock(TextureDictionary.class);
        }
    }

    public byte[] save() throws IOException {
        return ResourceBuilder.build(this.textureDictionary, 13);
    }

    /**
     * Rejects negative sizes and totals a byte array cannot hold; e.g. system 0x7FFF0000 plus
     * graphics 0x20000 exceeds Integer.MAX_VALUE and throws, while the single-size checks keep the
     * int casts in load lossless.
     */
    private static int checkedTotalSize(long systemSize, long graphicsSize) throws IOException {
        if (systemSize < 0 || graphicsSize < 0 || systemSize > Integer.MAX_VALUE || graphicsSize > Integer.MAX_VALUE
                || systemSize + graphicsSize > Integer.MAX_VALUE) {
            throw new IOException("Invalid YTD resource size: system=" + systemSize + ", graphics=" + graphicsSize);
        }
        return (int) (systemSize + graphicsSize);
    }

    /**
     * Inflates raw deflate from src[offset..] until the stream finishes or dst is full; truncated
     * input leaves the rest of dst zero rather than raising an error. The inflater is ended in
     * finally to free its native memory.
     */
    private void decompress(byte[] src, int offset, byte[] dst) throws DataFormatException {
        Inflater inflater = new Inflater(true);
        inflater.setInput(src, offset, src.length - offset);
        try {
            int totalRead = 0;
            while (!inflater.finished() && totalRead < dst.length) {
                int count = inflater.inflate(dst, totalRead, dst.length - totalRead);
                // truncated input: no more data can be produced
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                totalRead += count;
            }
        } finally {
            inflater.end();
        }
    }

    /**
     * Same contract for a stream: reads until dst is full or data ends, and a short stream leaves
     * the tail zero. Closing the InflaterInputStream also closes the wrapped stream.
     */
    private void decompressStreamInto(InputStream in, byte[] dst) throws IOException {
        Inflater inflater = new Inflater(true);
        try (InflaterInputStream iis = new InflaterInputStream(in, inflater)) {
            int totalRead = 0;
            while (totalRead < dst.length) {
                int r = iis.read(dst, totalRead, dst.length - totalRead);
                if (r == -1) break;
                totalRead += r;
            }
        } finally {
            inflater.end();
        }
    }

    public TextureDictionary getTextureDictionary() {
        return textureDictionary;
    }

    public void setTextureDictionary(TextureDictionary textureDictionary) {
        this.textureDictionary = textureDictionary;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
