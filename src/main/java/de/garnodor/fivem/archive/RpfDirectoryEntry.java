/*
 * A directory node of the archive tree that records which slice of the entry table holds its
 * children, and keeps those children split into subdirectories and files.
 */
package de.garnodor.fivem.archive;

import java.util.ArrayList;
import java.util.List;

/**
 * A directory entry. Its children are the entriesCount entries from entriesIndex on in the entry
 * table; RpfFile sorts them into the directory and file lists.
 */
public class RpfDirectoryEntry extends RpfEntry {

    private long entriesIndex;
    private long entriesCount;
    /**
     * The getters return these lists themselves, not copies, so whatever is added through them
     * becomes part of this directory; both start empty.
     */
    private final List<RpfDirectoryEntry> directories = new ArrayList<>();
    private final List<RpfFileEntry> files = new ArrayList<>();

    public long getEntriesIndex() {
        return entriesIndex;
    }

    public void setEntriesIndex(long entriesIndex) {
        this.entriesIndex = entriesIndex;
    }

    public long getEntriesCount() {
        return entriesCount;
    }

    public void setEntriesCount(long entriesCount) {
        this.entriesCount = entriesCount;
    }

    public List<RpfDirectoryEntry> getDirectories() {
        return directories;
    }

    public List<RpfFileEntry> getFiles() {
        return files;
    }
}
