/*
 * Builds small RPF archives byte by byte in a temporary directory and checks that RpfFile reads
 * them into a directory tree. It extracts plain, deflated, resource and AES-encrypted entries, and
 * rejects bad headers, out-of-range children and cycles with RpfException. archive lays out a
 * 16-byte header, the 16-byte entries made by directory, binary and resource, the name table and
 * one 512-byte block per data array. encrypt and deflate prepare stored bytes in the form the
 * reader expects. The AES key reaches RpfFile only through a system property, cleared around every
 * test.
 */
package de.garnodor.fivem.model;

import de.garnodor.fivem.archive.RpfBinaryFileEntry;
import de.garnodor.fivem.archive.RpfDirectoryEntry;
import de.garnodor.fivem.archive.RpfFileEntry;
import de.garnodor.fivem.archive.RpfResourceFileEntry;
import de.garnodor.fivem.exception.RpfException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class RpfFileTest {

    private static final int OPEN = 0x4E45504F;
    private static final int AES = 0x0FFFFFF9;
    /**
     * The tests' own key; the game's key is never part of the project.
     */
    private static final String TEST_KEY = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";

    @TempDir
    Path dir;

    /**
     * The property is global to the JVM, so clearing it before and after each test keeps one
     * test's key from opening another test's archive.
     */
    @BeforeEach
    @AfterEach
    void clearKey() {
        System.clearProperty("gta5.aes.key");
    }

    /**
     * The name offset, a fixed second word that makes the reader build a directory, then the index
     * of the first child entry and the number of children.
     */
    private static int[] directory(int nameOffset, int index, int count) {
        return new int[]{nameOffset, 0x7fffff00, index, count};
    }

    /**
     * The first word holds the name offset in its low 16 bits and the low 16 bits of size above;
     * the second takes size bits 16 to 23 and the block number shifted up by 8. A size of 0 reads
     * as uncompressed, as the readme shows.
     */
    private static int[] binary(int nameOffset, int size, int block, int uncompressedSize, boolean encrypted) {
        return new int[]{nameOffset | size << 16, (size >>> 16) & 0xFF | block << 8, uncompressedSize, encrypted ? 1 : 0};
    }

    /**
     * The same split as binary, with the top bit of the second word set. For example, resource(28,
     * 0xFFFFFF, 4, 0, 0) gives 0xFFFF001C and 0x800004FF.
     */
    private static int[] resource(int nameOffset, int size, int block, int systemFlags, int graphicsFlags) {
        return new int[]{nameOffset | size << 16, 0x80000000 | block << 8 | (size >>> 16) & 0xFF, systemFlags, graphicsFlags};
    }

    /**
     * Header, entry table and name table as RpfFile reads them, then data[i] at block i + 1.
     */
    private Path archive(int encryption, String names, int[][] entries, byte[]... data) throws Exception {
        ByteBuffer table = ByteBuffer.allocate(entries.length * 16).order(ByteOrder.LITTLE_ENDIAN);
        for (int[] entry : entries) {
            for (int word : entry) {
                table.putInt(word);
            }
        }
        byte[] entryBytes = table.array();
        byte[] nameBytes = names.getBytes(StandardCharsets.ISO_8859_1);
        if (encryption == AES) {
            entryBytes = encrypt(entryBytes);
            nameBytes = encrypt(nameBytes);
        }
        // Header, entries and names share the first 512-byte block and each data array gets one of
        // its own, so each must fit in 512 bytes; with no data the file is a single block.
        ByteBuffer file = ByteBuffer.allocate((data.length + 1) * 512).order(ByteOrder.LITTLE_ENDIAN);
        file.putInt(0x52504637).putInt(entries.length).putInt(nameBytes.length).putInt(encryption)
                .put(entryBytes).put(nameBytes);
        for (int i = 0; i < data.length; i++) {
            file.put((i + 1) * 512, data[i]);
        }
        Path path = dir.resolve("test.rpf");
        Files.write(path, file.array());
        return path;
    }

    /**
     * Only whole 16-byte blocks are encrypted, as in the game's archives.
     */
    private static byte[] encrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(TEST_KEY), "AES"));
        byte[] result = data.clone();
        // data.length & ~15 rounds down to whole 16-byte blocks, and the clone keeps the tail as
        // it was, so aesArchive's 12-byte name table stays entirely unencrypted.
        cipher.doFinal(data, 0, data.length & ~15, result, 0);
        return result;
    }

    /**
     * Raw deflate with no zlib header, as archives and resources store it.
     */
    static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream before toByteArray writes the end of the deflate data; reading out
        // inside the try block would miss it.
        try (DeflaterOutputStream deflated = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            deflated.write(data);
        }
        return out.toByteArray();
    }

    private static final byte[] README = "hello".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] MODEL = "model data model data model data".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] DICTIONARY = {'R', 'S', 'C', '7', 13, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Bytes 7, 14, 5 and 2 of a resource give its size when the entry's size is all ones: 32 here.
     */
    private static final byte[] LARGE_RESOURCE = {0, 0, 0, 0, 0, 0, 0, 32, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    private Path plainArchive() throws Exception {
        byte[] deflatedModel = deflate(MODEL);
        // Name offsets are 0 for the empty root name, 1 x64, 5 readme.txt, 16 m.yft, 22 t.ytd and
        // 28 big.ytd. Root's children are entries 1 and 2, x64's are entries 3 to 5, and the four
        // arrays land in blocks 1 to 4.
        return archive(OPEN, "\0x64\0readme.txt\0m.yft\0t.ytd\0big.ytd\0", new int[][]{
                directory(0, 1, 2),
                directory(1, 3, 3),
                binary(5, 0, 1, README.length, false),
                binary(16, deflatedModel.length, 2, MODEL.length, false),
                resource(22, DICTIONARY.length, 3, 0x00020000, 0xD8000000),
                resource(28, 0xFFFFFF, 4, 0, 0)
        }, README, deflatedModel, DICTIONARY, LARGE_RESOURCE);
    }

    @Test
    void plainArchiveGivesTheDirectoryTree() throws Exception {
        try (RpfFile rpf = new RpfFile(plainArchive().toString(), "test.rpf")) {
            RpfDirectoryEntry root = rpf.getRoot();
            assertEquals("", root.getPath());
            RpfDirectoryEntry x64 = root.getDirectories().get(0);
            assertEquals("x64", x64.getPath());
            assertSame(root, x64.getParent());

            RpfBinaryFileEntry readme = (RpfBinaryFileEntry) root.getFiles().get(0);
            assertEquals("readme.txt", readme.getPath());
            // This is the block number given to binary, not a byte position.
            assertEquals(1, readme.getFileOffset());
            assertEquals(README.length, readme.getFileUncompressedSize());
            assertFalse(readme.isCompressed());

            assertEquals(3, x64.getFiles().size());
            RpfBinaryFileEntry model = (RpfBinaryFileEntry) x64.getFiles().get(0);
            // Paths join directory names with a backslash, and the root adds no prefix.
            assertEquals("x64\\m.yft", model.getPath());
            assertSame(x64, model.getParent());
            assertTrue(model.isCompressed());
            assertEquals(MODEL.length, model.getFileUncompressedSize());

            RpfResourceFileEntry dictionary = (RpfResourceFileEntry) x64.getFiles().get(1);
            assertEquals("x64\\t.ytd", dictionary.getPath());
            assertEquals(DICTIONARY.length, dictionary.getFileSize());
            assertEquals(0x00020000, dictionary.getSystemFlags());
            assertEquals(0xD8000000L, dictionary.getGraphicsFlags());
            assertEquals(32, x64.getFiles().get(2).getFileSize());
        }
    }

    @Test
    void extractFileGivesPlainBytesUntilClosed() throws Exception {
        RpfFile rpf = new RpfFile(plainArchive().toString(), "test.rpf");
        RpfDirectoryEntry x64 = rpf.getRoot().getDirectories().get(0);

        assertArrayEquals(README, rpf.extractFile(rpf.getRoot().getFiles().get(0)));
        assertArrayEquals(MODEL, rpf.extractFile(x64.getFiles().get(0)));
        assertArrayEquals(DICTIONARY, rpf.extractFile(x64.getFiles().get(1)));
        assertArrayEquals(LARGE_RESOURCE, rpf.extractFile(x64.getFiles().get(2)));

        rpf.close();
        // Entries stay reachable after close, but extracting through them throws.
        assertThrows(IOException.class, () -> rpf.extractFile(x64.getFiles().get(0)));
    }

    @Test
    void yftFileKeepsTheExtractedModel() throws Exception {
        try (RpfFile rpf = new RpfFile(plainArchive().toString(), "test.rpf")) {
            RpfFileEntry entry = rpf.getRoot().getDirectories().get(0).getFiles().get(0);
            YftFile yft = new YftFile();
            yft.load(rpf.extractFile(entry), entry);

            // The name is the entry's own, without the x64 directory in its path.
            assertEquals("m.yft", yft.getName());
            assertSame(entry, yft.getRpfFileEntry());
            assertArrayEquals(MODEL, yft.getData());
        }
    }

    private Path aesArchive() throws Exception {
        // Deflated first, then encrypted, so extraction has to decrypt before it inflates.
        byte[] stored = encrypt(deflate(MODEL));
        return archive(AES, "\0secret.bin\0", new int[][]{
                directory(0, 1, 1),
                binary(1, stored.length, 1, MODEL.length, true)
        }, stored);
    }

    @Test
    void aesArchiveOpensAndDecryptsWithTheKeyFromTheProperty() throws Exception {
        Path path = aesArchive();
        System.setProperty("gta5.aes.key", TEST_KEY);
        try (RpfFile rpf = new RpfFile(path.toString(), "test.rpf")) {
            RpfFileEntry secret = rpf.getRoot().getFiles().get(0);
            assertEquals("secret.bin", secret.getPath());
            assertTrue(secret.isEncrypted());
            assertArrayEquals(MODEL, rpf.extractFile(secret));
        }
    }

    @Test
    void brokenArchivesAreRpfExceptions() throws Exception {
        Path aes = aesArchive();
        RpfException noKey = assertThrows(RpfException.class, () -> new RpfFile(aes.toString(), "test.rpf"));
        assertTrue(noKey.getMessage().contains("gta5.aes.key"));

        Path ng = archive(0x12345678, "\0", new int[][]{directory(0, 1, 0)});
        assertThrows(RpfException.class, () -> new RpfFile(ng.toString(), "ng.rpf"));

        // The root claims five children from entry 1, but the table holds only the root.
        Path outOfRange = archive(OPEN, "\0", new int[][]{directory(0, 1, 5)});
        assertThrows(RpfException.class, () -> new RpfFile(outOfRange.toString(), "range.rpf"));

        // Each directory lists the other as its child, so walking children never ends unless the
        // loop is caught.
        Path cycle = archive(OPEN, "\0", new int[][]{directory(0, 1, 1), directory(0, 0, 1)});
        assertThrows(RpfException.class, () -> new RpfFile(cycle.toString(), "cycle.rpf"));

        byte[] bytes = Files.readAllBytes(plainArchive());
        bytes[4] = (byte) 200; // more entries than the file holds
        Files.write(dir.resolve("count.rpf"), bytes);
        assertThrows(RpfException.class, () -> new RpfFile(dir.resolve("count.rpf").toString(), "count.rpf"));
        // The entry count is still 200, so this file is broken in two places.
        bytes[0] = 'X';
        Files.write(dir.resolve("ident.rpf"), bytes);
        assertThrows(RpfException.class, () -> new RpfFile(dir.resolve("ident.rpf").toString(), "ident.rpf"));

        // Each failed open closed its file again, unlike an archive that opened.
        assumeTrue(Files.isDirectory(Path.of("/proc/self/fd")), "open files are listed in /proc/self/fd");
        // archive always writes test.rpf, so that name covers the failed AES, ng, range and cycle
        // opens.
        for (String name : new String[]{"test.rpf", "count.rpf", "ident.rpf"}) {
            assertFalse(isOpen(dir.resolve(name)), name);
        }
        // The open archive must show up, which proves the descriptor check can see an open file at
        // all.
        try (RpfFile rpf = new RpfFile(plainArchive().toString(), "test.rpf")) {
            assertTrue(isOpen(dir.resolve("test.rpf")));
        }
    }

    /**
     * Whether a descriptor of this process refers to the file.
     */
    private static boolean isOpen(Path file) throws IOException {
        // Descriptor links point at resolved paths, so the temporary path is resolved before
        // comparing.
        Path real = file.toRealPath();
        File[] descriptors = new File("/proc/self/fd").listFiles();
        // A null listing counts as no open file.
        for (File descriptor : descriptors == null ? new File[0] : descriptors) {
            try {
                if (Files.readSymbolicLink(descriptor.toPath()).equals(real)) {
                    return true;
                }
            } catch (IOException e) {
                // The listing's own descriptor is closed by now.
            }
        }
        return false;
    }
}
