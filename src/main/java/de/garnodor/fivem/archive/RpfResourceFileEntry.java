/*
 * Holds a resource entry's two page-flag words, in addition to the fields every file entry has.
 */
package de.garnodor.fivem.archive;

/**
 * A resource entry (such as a .ytd), stored with its RSC7 header. The flags give the sizes of its
 * system and graphics pages.
 */
public class RpfResourceFileEntry extends RpfFileEntry {

    /**
     * Both words follow the ResourcePageFlags layout, so ResourcePageFlags.calculateSize turns
     * either one into a byte count.
     */
    private long systemFlags;
    private long graphicsFlags;

    public long getSystemFlags() {
        return systemFlags;
    }

    public void setSystemFlags(long systemFlags) {
        this.systemFlags = systemFlags;
    }

    public long getGraphicsFlags() {
        return graphicsFlags;
    }

    public void setGraphicsFlags(long graphicsFlags) {
        this.graphicsFlags = graphicsFlags;
    }
}
