/*
 * Turns ints into bytes of one byte order and passes them straight to an OutputStream; it neither
 * buffers nor closes the stream.
 */
package de.garnodor.fivem.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * Writes values of a fixed byte order to a stream. Stream errors are unchecked, because the header
 * classes that write through it declare no checked exception.
 */
public class BaseDataWriter {

    private final OutputStream out;
    private final Endianness endianness;

    public BaseDataWriter(OutputStream out, Endianness endianness) {
        this.out = out;
        this.endianness = endianness;
    }

    /**
     * Writes the value as four bytes.
     */
    public void write(int value) {
        // The value 1 becomes 01 00 00 00 in little-endian order and 00 00 00 01 in big-endian
        // order.
        write(ByteBuffer.allocate(4).order(endianness.getByteOrder()).putInt(value).array());
    }

    /**
     * The array goes to the stream as it is, with no position count of its own.
     */
    public void write(byte[] bytes) {
        try {
            out.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
