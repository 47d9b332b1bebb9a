/*
 * Maps the library's two byte orders onto java.nio ByteOrder values, which ByteBuffer.order then
 * takes directly.
 */
package de.garnodor.fivem.io;

import java.nio.ByteOrder;

/**
 * The byte order in which a {@link BaseDataReader} reads and a {@link BaseDataWriter} writes
 * multi-byte values.
 */
public enum Endianness {
    LITTLE_ENDIAN(ByteOrder.LITTLE_ENDIAN),
    BIG_ENDIAN(ByteOrder.BIG_ENDIAN);

    private final ByteOrder byteOrder;

    Endianness(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }

    public ByteOrder getByteOrder() {
        return byteOrder;
    }
}
