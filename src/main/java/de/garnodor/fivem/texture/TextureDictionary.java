/*
 * Reads and writes the root of a texture dictionary. Reading follows the hashes pointer, then the
 * pointer array, and reads one Texture at each address. Writing reserves the root block first,
 * appends the hashes, the textures and a pages-info block, then patches the reserved block with
 * their addresses. The hashes and the textures each have their own count.
 */
package de.garnodor.fivem.texture;

import de.garnodor.fivem.io.ResourceDataReader;
import de.garnodor.fivem.io.ResourceDataWriter;
import de.garnodor.fivem.resource.ResourceBlock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The root block of a .ytd: 0x40 bytes pointing to the pages info, the name hashes and the
 * texture pointers. Hash i belongs to texture i.
 */
public class TextureDictionary implements ResourceBlock {

    private static final int SIZE = 0x40;

    /**
     * The block as read. Its words that the library doesn't use are written back unchanged.
     */
    private byte[] block;

    /**
     * Kept as read and written back unchanged.
     */
    private int[] nameHashes;
    /**
     * Filled by read in the order of the pointer array; a second read appends to what is already
     * there.
     */
    private final List<Texture> textures = new ArrayList<>();

    @Override
    public void read(ResourceDataReader reader) throws IOException {
        block = reader.readBytes(SIZE);
        ByteBuffer b = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);

        // The hashes pointer is at 0x20 and their count at 0x28, an unsigned 16-bit value, so
        // there are at most 65535 hashes.
        reader.setPosition(b.getLong(0x20));
        nameHashes = new int[Short.toUnsignedInt(b.getShort(0x28))];
        // asIntBuffer keeps the little-endian order set on the wrapping buffer.
        ByteBuffer.wrap(reader.readBytes(nameHashes.length * 4)).order(ByteOrder.LITTLE_ENDIAN)
                .asIntBuffer().get(nameHashes);

        reader.setPosition(b.getLong(0x30));
        int textureCount = Short.toUnsignedInt(b.getShort(0x38));
        // All pointers are read before any texture, since each readBlock moves the shared cursor
        // away from the array.
        ByteBuffer pointers = ByteBuffer.wrap(reader.readBytes(textureCount * 8)).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < textureCount; i++) {
            reader.setPosition(pointers.getLong());
            textures.add(reader.readBlock(Texture.class));
        }
    }

    @Override
    public long write(ResourceDataWriter writer) {
        // Taken first, so the dictionary is the first system block, where reading starts.
        long address = writer.write(false, new byte[SIZE]);

        // The hashes are written back in the same little-endian order they were read in.
        ByteBuffer hashes = ByteBuffer.allocate(nameHashes.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        hashes.asIntBuffer().put(nameHashes);
        long hashesAddress = writer.write(false, hashes.array());

        ByteBuffer pointers = ByteBuffer.allocate(textures.size() * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (Texture texture : textures) {
            // Each texture appends its name, its data and its block as it goes, so the pointer
            // array can be written only after all of them.
            pointers.putLong(texture.write(writer));
        }
        long texturesAddress = writer.write(false, pointers.array());

        // ResourceBuilder lays each segment out in one page; there is no graphics page without
        // pixel data. Pages info: 16 bytes with the two page counts, then 8 zero bytes a page.
        int graphicsPages = textures.stream().anyMatch(texture -> texture.getData().length > 0) ? 1 : 0;
        // With a graphics page this is 16 + 8 * 2 = 32 bytes, with byte 8 giving the one system
        // page and byte 9 the one graphics page.
        byte[] pagesInfo = new byte[16 + 8 * (1 + graphicsPages)];
        pagesInfo[8] = 1;
        pagesInfo[9] = (byte) graphicsPages;
        long pagesInfoAddress = writer.write(false, pagesInfo);

        ByteBuffer b = ByteBuffer.wrap(block.clone()).order(ByteOrder.LITTLE_ENDIAN);
        // The pages-info pointer goes in at 0x08.
        b.putLong(0x08, pagesInfoAddress);
        // Both 16-bit words after each pointer get the same count; the short cast wraps above
        // 65535.
        b.putLong(0x20, hashesAddress).putShort(0x28, (short) nameHashes.length).putShort(0x2A, (short) nameHashes.length);
        b.putLong(0x30, texturesAddress).putShort(0x38, (short) textures.size()).putShort(0x3A, (short) textures.size());
        // Overwrites the zeros reserved at address, now that every pointer is known.
        writer.put(address, b.array());
        return address;
    }

    /**
     * The array itself, not a copy, so changes to it show up in the next write.
     */
    public int[] getNameHashes() {
        return nameHashes;
    }

    public List<Texture> getTextures() {
        return textures;
    }
}
