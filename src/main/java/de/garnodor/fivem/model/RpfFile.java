/*
 * Opens an RPF7 archive, reads its entry and name tables from the file start, and links the flat
 * entry list into a directory tree with backslash paths. The constructor runs readHeader once; it
 * decrypts the tables with AES when the header asks, decodes each 16-byte record as a directory,
 * resource or binary entry, names them, then calls buildTree from entry 0. The RandomAccessFile
 * stays open and is shared by extractFile, which seeks to an entry's 512-byte block and returns
 * its bytes. close releases it.
 */
package de.garnodor.fivem.model;

import de.garnodor.fivem.archive.RpfBinaryFileEntry;
import de.garnodor.fivem.archive.RpfDirectoryEntry;
import de.garnodor.fivem.archive.RpfEntry;
import de.garnodor.fivem.archive.RpfFileEntry;
import de.garnodor.fivem.archive.RpfResourceFileEntry;
import de.garnodor.fivem.exception.RpfException;
import de.garnodor.fivem.util.GTA5Constants;
import de.garnodor.fivem.util.RpfEncryption;
import de.garnodor.fivem.util.RpfEncryptionUtil;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class RpfFile implements Closeable {

    private static final int IDENT = 0x52504637; // "RPF7"

    private RandomAccessFile raf;

    private String name;
    private String filePath;

    private RpfEncryption encryption;
    private RpfDirectoryEntry root;

    /**
     * Entries in table order; directories refer to their children by index into this list, so the
     * order must match the on-disk table.
     */
    private List<RpfEntry> allEntries = new ArrayList<>();

    /**
     * If reading the header fails, the handle is closed before rethrowing, with any close failure
     * attached as suppressed, so a failed construction leaves no file open.
     */
    public RpfFile(String path, String name) throws IOException, RpfException {
        this.filePath = path;
        this.name = name;

        this.raf = new RandomAccessFile(path, "r");
        try {
            readHeader();
        } catch (IOException | RpfException e) {
            try {
                raf.close();
            } catch (IOException ce) {
                e.addSuppressed(ce);
            }
            throw e;
        }
    }

    private void readHeader() throws IOException, RpfException {
        raf.seek(0);

        int ident = Integer.reverseBytes(raf.readInt());
        if (ident != IDENT) {
            throw new RpfException("Invalid RPF identifier: " + Integer.toHexString(ident));
        }

        int entriesCount = Integer.reverseBytes(raf.readInt());
        int namesLength = Integer.reverseBytes(raf.readInt());
        int encryptionIdent = Integer.reverseBytes(raf.readInt());

        if (encryptionIdent == 0x4E45504F) { // "OPEN"
            this.encryption = RpfEncryption.NONE;
        } else if (encryptionIdent == 0x0FFFFFF9) {
            this.encryption = RpfEncryption.AES;
        } else {
            // Any ident other than the two recognised values is rejected here, before any table is
            // read.
            this.encryption = RpfEncryption.NG;
            throw new RpfException("NG encryption detected in RPF: " + name + ". NG encryption is currently not supported.");
        }

        // The long product avoids int overflow, e.g. 0x10000000 entries times 16 would wrap;
        // tables larger than the bytes left after the 16-byte header are rejected before any array
        // is allocated.
        long available = raf.length() - raf.getFilePointer();
        if (entriesCount <= 0 || namesLength < 0 || (long) entriesCount * 16L + namesLength > available) {
            throw new RpfException("Invalid RPF header in " + name + ": entries=" + Integer.toUnsignedString(entriesCount) +
                    ", namesLength=" + Integer.toUnsignedString(namesLength));
        }

        byte[] entriesData = new byte[entriesCount * 16];
        raf.readFully(entriesData);
        byte[] namesData = new byte[namesLength];
        raf.readFully(namesData);

        if (this.encryption == RpfEncryption.AES) {
            entriesData = RpfEncryptionUtil.decryptAES(entriesData, GTA5Constants.PC_AES_KEY);
            namesData = RpfEncryptionUtil.decryptAES(namesData, GTA5Constants.PC_AES_KEY);
        }

        ByteBuffer entriesBuffer = ByteBuffer.wrap(entriesData).order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < entriesCount; i++) {
            int word1 = entriesBuffer.getInt();
            int word2 = entriesBuffer.getInt();
            int word3 = entriesBuffer.getInt();
            int word4 = entriesBuffer.getInt();

            RpfEntry entry;

            // This word2 value marks a directory; word3 and word4 give its first child index and
            // child count in allEntries.
            if (word2 == 0x7fffff00) {
                RpfDirectoryEntry dir = new RpfDirectoryEntry();
                dir.setNameOffset(Integer.toUnsignedLong(word1));
                dir.setEntriesIndex(Integer.toUnsignedLong(word3));
                dir.setEntriesCount(Integer.toUnsignedLong(word4));
                entry = dir;
            } else {
                if ((word2 & 0x80000000) != 0) {
                    RpfResourceFileEntry res = new RpfResourceFileEntry();
                    res.setNameOffset(word1 & 0xFFFF);

                    // The size is 24 bits: the high half of word1 plus the low byte of word2. E.g.
                    // word1=0x00340012, word2=0x00000501 gives name offset 0x12, size 0x10034 and
                    // block offset 5, byte 2560.
                    int size = ((word1 >>> 16) & 0xFFFF) | ((word2 & 0xFF) << 16);
                    res.setFileSize(size);
                    // The top bit of word2 is the resource flag, so only 23 bits are left for the
                    // offset.
                    res.setFileOffset((word2 >>> 8) & 0x007FFFFF);
                    res.setSystemFlags(Integer.toUnsignedLong(word3));
                    res.setGraphicsFlags(Integer.toUnsignedLong(word4));

                    // A size of all ones means the real size is taken from the 16-byte header at
                    // the data offset; the file pointer is restored afterwards.
                    if (res.getFileSize() == 0xFFFFFF) {
                        long savedPos = raf.getFilePointer();
                        raf.seek(res.getFileOffset() * 512L);

                        byte[] header = new byte[16];
                        raf.readFully(header);

                        // E.g. header[7]=0x10 and header[14]=0x02 with the other two bytes zero
                        // give 0x0210, 528 bytes.
                        long realSize = Byte.toUnsignedLong(header[7]) |
                                (Byte.toUnsignedLong(header[14]) << 8) |
                                (Byte.toUnsignedLong(header[5]) << 16) |
                                (Byte.toUnsignedLong(header[2]) << 24);

                        res.setFileSize(realSize);

                        raf.seek(savedPos);
                    }

                    entry = res;
                } else {
                    RpfBinaryFileEntry bin = new RpfBinaryFileEntry();
                    bin.setNameOffset(word1 & 0xFFFF);

                    int size = ((word1 >>> 16) & 0xFFFF) | ((word2 & 0xFF) << 16);
                    bin.setFileSize(size);
                    bin.setFileOffset((word2 >>> 8) & 0x00FFFFFF);
                    bin.setFileUncompressedSize(Integer.toUnsignedLong(word3));
                    // A stored size of 0 marks the entry uncompressed, and extractFile then reads
                    // the uncompressed size instead.
                    bin.setEncrypted(word4 != 0);
                    bin.setCompressed(bin.getFileSize() > 0);
                    entry = bin;
                }
            }
            allEntries.add(entry);
        }

        // Names are NUL-terminated runs copied one char per byte with no charset decoding; an
        // offset outside the table gives an empty name.
        for (RpfEntry entry : allEntries) {
            int offset = (int) entry.getNameOffset();
            StringBuilder sb = new StringBuilder();

            while (offset >= 0 && offset < namesData.length && namesData[offset] != 0) {
                sb.append((char) namesData[offset++]);
            }
            entry.setName(sb.toString());
        }

        this.root = (RpfDirectoryEntry) allEntries.get(0);

        buildTree(root, "", new HashSet<>());
    }

    /**
     * Sets each child's parent and path, e.g. directory "a" with file "b.ytd" gives "a\b.ytd",
     * while root children get their bare name. The visited set and the bounds check turn cycles
     * and out-of-range child indexes into RpfException instead of endless recursion.
     */
    private void buildTree(RpfDirectoryEntry dir, String path, Set<RpfEntry> visited) throws RpfException {
        if (visited.contains(dir)) {
            throw new RpfException("Cycle detected in RPF entry tree: " + dir.getPath());
        }
        visited.add(dir);

        dir.setPath(path);

        for (int i = 0; i < dir.getEntriesCount(); i++) {
            int index = (int) (dir.getEntriesIndex() + i);

            if (index < 0 || index >= allEntries.size()) {
                throw new RpfException("Entry index " + index + " out of bounds (0-" + (allEntries.size() - 1) +
                        ") in directory " + dir.getPath());
            }

            RpfEntry child = allEntries.get(index);

            if (child == dir) {
                throw new RpfException("Directory " + dir.getPath() + " includes itself as a child.");
            }

            if (child instanceof RpfDirectoryEntry childDir) {
                dir.getDirectories().add(childDir);
                childDir.setParent(dir);

                String childPath = dir.getPath().isEmpty() ?
                        childDir.getName() :
                        dir.getPath() + "\\" + childDir.getName();

                buildTree(childDir, childPath, visited);
            } else if (child instanceof RpfFileEntry childFile) {
                dir.getFiles().add(childFile);
                childFile.setParent(dir);
                childFile.setPath(dir.getPath().isEmpty() ?
                        childFile.getName() :
                        dir.getPath() + "\\" + childFile.getName());
            }
        }
    }

    /**
     * Reads from fileOffset*512, decrypts only flagged entries of an AES archive, and raw-inflates
     * compressed binary entries into a buffer of exactly their uncompressed size; resource entries
     * come back as stored.
     */
    public byte[] extractFile(RpfFileEntry entry) throws IOException, RpfException {
        long sizeToRead = entry.getFileSize();

        if (entry instanceof RpfBinaryFileEntry) {
            if (entry.getFileSize() == 0) {
                sizeToRead = ((RpfBinaryFileEntry) entry).getFileUncompressedSize();
            }
        }

        if (sizeToRead < 0 || sizeToRead > Integer.MAX_VALUE) {
            throw new IOException("File too large for extraction (max 2GB): " +
                    entry.getName() + " (" + sizeToRead + " bytes)");
        }

        raf.seek(entry.getFileOffset() * 512L);

        byte[] data = new byte[(int) sizeToRead];
        raf.readFully(data);

        if (entry.isEncrypted() && this.encryption == RpfEncryption.AES) {
            data = RpfEncryptionUtil.decryptAES(data, GTA5Constants.PC_AES_KEY);
        }

        if (entry.isCompressed() && entry instanceof RpfBinaryFileEntry bin) {
            if (bin.getFileUncompressedSize() > Integer.MAX_VALUE) {
                throw new IOException("Uncompressed file size too large (max 2GB): "
                        + entry.getName());
            }

            byte[] decompressed = new byte[(int) bin.getFileUncompressedSize()];

            // true selects raw deflate without zlib header; end() in finally frees native memory
            // even on failure.
            Inflater inflater = new Inflater(true);
            try (InflaterInputStream iis = new InflaterInputStream(
                    new ByteArrayInputStream(data), inflater)) {

                int offset = 0;
                int read = 0;
                // If the stream ends early, the remaining bytes stay zero and no error is raised.
                while (offset < decompressed.length &&
                        (read = iis.read(decompressed, offset, decompressed.length - offset)) != -1) {
                    offset += read;
                }
            } catch(IOException e){
                throw new RpfException("Decompression failed for " + entry.getName(), e);
            } finally {
                inflater.end();
            }
            return decompressed;
        }


        return data;
    }

    public RpfDirectoryEntry getRoot() {
        return root;
    }

    @Override
    public void close() throws IOException {
        raf.close();
    }
}
