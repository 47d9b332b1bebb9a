/*
 * Turns an InputStream into 32-bit ints of one byte order, counting how many bytes have been
 * consumed. It never closes the stream, which stays the caller's to manage.
 */
package de.garnodor.fivem.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * Reads values of a fixed byte order from a stream and counts the bytes read. Stream errors are
 * unchecked, because the header classes that read through it declare no checked exception.
 */
public class BaseDataReader {

    private final InputStream in;
    private final Endianness endianness;
    /**
     * Moved forward only after a full read, so the message for a short read can point to where the
     * data ran out.
     */
    private long position;

    public BaseDataReader(InputStream in, Endianness endianness) {
        this.in = in;
        this.endianness = endianness;
    }

    /**
     * Input that ends before four bytes are read is an error rather than a zero, so a truncated
     * header cannot pass as a valid one.
     */
    public int readInt32() {
        try {
            // readNBytes waits for four bytes or the end of the stream, so a shorter array can
            // only mean the input has ended.
            byte[] bytes = in.readNBytes(4);
            if (bytes.length < 4) {
                throw new EOFException("Unexpected end of data at position " + (position + bytes.length));
            }
            position += 4;
            // The bytes 01 00 00 00 give 1 in little-endian order and 16777216 in big-endian
            // order.
            return ByteBuffer.wrap(bytes).order(endianness.getByteOrder()).getInt();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The number of bytes read so far.
     */
    public long getPosition() {
        return position;
    }
}
