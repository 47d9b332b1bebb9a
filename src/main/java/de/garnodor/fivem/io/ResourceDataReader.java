/*
 * Serves reads from one in-memory array that holds the system pages followed by the graphics
 * pages, turning each virtual address into an index in that array. Blocks share a single cursor. A
 * block calls setPosition with a pointer from its own bytes, then reads with readBytes or
 * readString, which move the cursor on, and readBlock passes the same cursor to a nested block.
 * After a block follows a pointer, the cursor stays where that read ended, so a block that must go
 * back saves the position first, or reads its pointers before following any of them.
 */
package de.garnodor.fivem.io;

import de.garnodor.fivem.resource.ResourceBlock;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads the inflated pages of an RSC7 resource by virtual address: system data lies at
 * 0x50000000 plus its offset, graphics data at 0x60000000 plus its offset. Reading starts at the
 * first system block, the resource's root.
 */
public class ResourceDataReader {

    public static final long SYSTEM_BASE = 0x50000000L;
    public static final long GRAPHICS_BASE = 0x60000000L;

    private final byte[] data;
    /**
     * The lengths of the two segments, which bound every read; the graphics segment starts at
     * index systemSize in data.
     */
    private final int systemSize;
    private final int graphicsSize;
    private long position = SYSTEM_BASE;

    /**
     * The graphics pages follow the system pages in data.
     */
    public ResourceDataReader(byte[] data, int systemSize, int graphicsSize) {
        this.data = data;
        this.systemSize = systemSize;
        this.graphicsSize = graphicsSize;
    }

    /**
     * Creates a block of the given type, which needs a public no-argument constructor, and lets it
     * read itself at the current position.
     */
    public <T extends ResourceBlock> T readBlock(Class<T> type) throws IOException {
        T block;
        try {
            // Reflection moves the failure to run time: a class without an accessible no-argument
            // constructor fails here with IllegalArgumentException.
            block = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create resource block " + type.getName(), e);
        }
        block.read(this);
        return block;
    }

    public byte[] readBytes(int length) throws IOException {
        // The range is checked before the cursor moves, so a failed read leaves the position
        // unchanged.
        int offset = toOffset(position, length);
        position += length;
        // A copy, so a block can keep or change the returned array without touching data.
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    /**
     * Reads a NUL-terminated string, one char per byte.
     */
    public String readString() throws IOException {
        StringBuilder sb = new StringBuilder();
        // Reads one byte at a time and leaves the cursor just past the NUL; b & 0xFF makes byte
        // 0xE9 char 233, not a negative value. A string with no NUL before its segment ends fails
        // in toOffset.
        for (int b = readBytes(1)[0]; b != 0; b = readBytes(1)[0]) {
            sb.append((char) (b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * A null pointer or one outside both segments, or a block that runs past its segment's end,
     * is an IOException rather than a read from the other segment.
     */
    private int toOffset(long address, int length) throws IOException {
        // Any address at or above GRAPHICS_BASE belongs to the graphics segment, and any lower one
        // to the system segment.
        boolean graphics = address >= GRAPHICS_BASE;
        long relative = address - (graphics ? GRAPHICS_BASE : SYSTEM_BASE);
        // With systemSize 0x2000, address 0x50001FF0 and length 16 end exactly at 0x2000 and pass,
        // while length 17 fails; address 0 gives a negative relative offset and fails.
        if (relative < 0 || length < 0 || relative + length > (graphics ? graphicsSize : systemSize)) {
            throw new IOException("Resource data out of range: 0x" + Long.toHexString(address) + ", " + length + " bytes");
        }
        // Graphics offsets are moved past the system pages: with systemSize 0x2000, address
        // 0x60000010 maps to index 0x2010.
        return (int) ((graphics ? systemSize : 0) + relative);
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }
}
