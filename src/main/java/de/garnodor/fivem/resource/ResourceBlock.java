/*
 * The contract between the resource reader and writer and each block type:
 * ResourceDataReader.readBlock creates a block and reads it, and ResourceBuilder.build calls write
 * on the root.
 */
package de.garnodor.fivem.resource;

import de.garnodor.fivem.io.ResourceDataReader;
import de.garnodor.fivem.io.ResourceDataWriter;

import java.io.IOException;

/**
 * A block of an RSC7 resource. It reads itself at the reader's position and follows its pointers;
 * it writes itself and the blocks it refers to, and returns its own virtual address.
 */
public interface ResourceBlock {

    void read(ResourceDataReader reader) throws IOException;

    long write(ResourceDataWriter writer);
}
