/*
 * Holds what every node of the archive tree shares: its name, where that name lies in the name
 * table, its full path and the directory above it.
 */
package de.garnodor.fivem.archive;

/**
 * An entry of an RPF7 archive's entry table: a directory or a file. RpfFile sets the name from the
 * name table and the path and parent while building the tree.
 */
public abstract class RpfEntry {

    private String name;
    /**
     * An offset into the name table; the class keeps it but never resolves it into the name.
     */
    private long nameOffset;
    private String path;
    /**
     * Null until it is set, the default for a field with no initializer.
     */
    private RpfDirectoryEntry parent;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getNameOffset() {
        return nameOffset;
    }

    public void setNameOffset(long nameOffset) {
        this.nameOffset = nameOffset;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public RpfDirectoryEntry getParent() {
        return parent;
    }

    public void setParent(RpfDirectoryEntry parent) {
        this.parent = parent;
    }
}
