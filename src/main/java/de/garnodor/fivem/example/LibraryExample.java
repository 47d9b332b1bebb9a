/*
 * Handles each command-line argument in turn, picking the work by its extension. Archives are
 * opened in try-with-resources, so the RpfFile is closed even when listing fails, and are walked
 * depth-first, with every .ytd and .yft inside extracted and loaded. Loose dictionaries are
 * loaded, printed and written back through save. Uncompressed DDS files are decoded to ARGB ints,
 * halved by FastScaler and encoded again. No exception is caught, so a failure on one argument
 * ends the run for all that follow.
 */
package de.garnodor.fivem.example;

import de.garnodor.fivem.archive.RpfDirectoryEntry;
import de.garnodor.fivem.archive.RpfFileEntry;
import de.garnodor.fivem.dds.codec.DdsCodec;
import de.garnodor.fivem.dds.codec.impl.UncompressedCodec;
import de.garnodor.fivem.dds.io.DdsReader;
import de.garnodor.fivem.dds.io.DdsWriter;
import de.garnodor.fivem.dds.model.DdsHeader;
import de.garnodor.fivem.dds.model.DdsPixelFormat;
import de.garnodor.fivem.dds.util.FastScaler;
import de.garnodor.fivem.model.RpfFile;
import de.garnodor.fivem.model.YftFile;
import de.garnodor.fivem.model.YtdFile;
import de.garnodor.fivem.texture.Texture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Shows the library at work on the files given: lists an archive (.rpf) with the dictionaries and
 * models in it, re-saves a texture dictionary (.ytd) as NAME.resaved.ytd, and halves an
 * uncompressed DDS texture (.dds) into NAME.half.dds. An AES archive needs the key in
 * -Dgta5.aes.key.
 */
public final class LibraryExample {

    private LibraryExample() {
    }

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            Path path = Path.of(arg);
            String fileName = path.getFileName().toString();
            // Cuts at the last dot, so a.b.ytd gives a.b. lastIndexOf returns -1 when there is no
            // dot, and Math.max turns that into 0 and an empty name, though only names with a
            // known extension ever use it.
            String baseName = fileName.substring(0, Math.max(0, fileName.lastIndexOf('.')));
            if (fileName.endsWith(".rpf")) {
                // Closing at the end of the block releases the archive even when listDirectory
                // throws.
                try (RpfFile rpf = new RpfFile(arg, fileName)) {
                    listDirectory(rpf, rpf.getRoot());
                }
            } else if (fileName.endsWith(".ytd")) {
                YtdFile ytd = new YtdFile();
                ytd.load(path);
                printTextures(ytd);
                // resolveSibling puts the copy next to its source: maps/x.ytd gives
                // maps/x.resaved.ytd, and Files.write replaces any earlier copy.
                Path resaved = path.resolveSibling(baseName + ".resaved.ytd");
                Files.write(resaved, ytd.save());
                System.out.println("wrote " + resaved);
            } else if (fileName.endsWith(".dds")) {
                // The target sits beside the source, so x.dds gives x.half.dds.
                halveDds(path.toFile(), path.resolveSibling(baseName + ".half.dds").toFile());
            } else {
                System.out.println("skipped " + arg + ": not .rpf, .ytd or .dds");
            }
        }
    }

    /**
     * Lists the files of a directory before recursing into its subdirectories, so every path
     * appears in depth-first order, each with its stored size.
     */
    private static void listDirectory(RpfFile rpf, RpfDirectoryEntry directory) throws Exception {
        for (RpfFileEntry entry : directory.getFiles()) {
            System.out.println(entry.getPath() + " (" + entry.getFileSize() + " bytes)");
            if (entry.getName().endsWith(".ytd")) {
                YtdFile ytd = new YtdFile();
                // The entry is extracted from the open archive and loaded from what extractFile
                // returns; this method writes nothing.
                ytd.load(rpf.extractFile(entry));
                printTextures(ytd);
            } else if (entry.getName().endsWith(".yft")) {
                YftFile yft = new YftFile();
                // Unlike a dictionary, a model is loaded with its archive entry as well as its
                // bytes.
                yft.load(rpf.extractFile(entry), entry);
                System.out.println("  model " + yft.getName() + ": " + yft.getData().length + " bytes");
            }
        }
        for (RpfDirectoryEntry child : directory.getDirectories()) {
            listDirectory(rpf, child);
        }
    }

    /**
     * Prints one line for each texture, giving its name, size, format and mip count.
     */
    private static void printTextures(YtdFile ytd) {
        for (Texture texture : ytd.getTextureDictionary().getTextures()) {
            // FourCCs read as text, the numbered formats as their number.
            DdsPixelFormat fourCC = new DdsPixelFormat();
            fourCC.fourCC = texture.getFormat();
            // The numbered formats all fit in one byte, so anything above 0xFF is taken as a
            // FourCC: 0x35545844 prints as DXT5, while 21 prints as "21".
            String formatName = fourCC.fourCC > 0xFF ? fourCC.getFourCCString() : String.valueOf(fourCC.fourCC);
            System.out.println("  " + texture.getName() + " " + texture.getWidth() + "x" + texture.getHeight()
                    + " " + formatName + ", " + texture.getMipLevels() + " levels");
        }
    }

    /**
     * Reads the source, gives up on any format the uncompressed codec refuses, and writes the
     * halved surface with the source's pixel format.
     */
    private static void halveDds(File source, File target) throws Exception {
        DdsReader.DdsResult dds = DdsReader.read(source);
        DdsCodec codec = new UncompressedCodec();
        if (!codec.supports(dds.header.pixelFormat)) {
            System.out.println(source + ": " + dds.header.pixelFormat + " is not uncompressed, not halved");
            return;
        }
        // One ARGB int per pixel, which is the form FastScaler.scaleHalf takes.
        int[] pixels = codec.decode(dds.pixelData, dds.header);
        DdsHeader half = new DdsHeader();
        // Only the format and the two sizes are set on the new header; every other field keeps its
        // DdsHeader default.
        half.pixelFormat = dds.header.pixelFormat;
        // scaleHalf hands a one-pixel-wide or -tall image back as it is.
        boolean halvable = dds.header.width > 1 && dds.header.height > 1;
        // Integer division drops an odd row or column: a 5x3 source gets a 2x1 header.
        half.width = halvable ? dds.header.width / 2 : dds.header.width;
        half.height = halvable ? dds.header.height / 2 : dds.header.height;
        byte[] encoded = codec.encode(FastScaler.scaleHalf(pixels, dds.header.width, dds.header.height), half);
        // DdsWriter takes the sizes and format as separate values, not the header.
        DdsWriter.write(target, encoded, half.width, half.height, half.pixelFormat);
        System.out.println("wrote " + target + " (" + half.width + "x" + half.height + ")");
    }
}
