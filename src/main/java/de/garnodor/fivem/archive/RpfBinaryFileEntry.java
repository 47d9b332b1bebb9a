/*
 * Adds to a file entry the size it has once inflated, kept apart from the stored size that
 * RpfFileEntry holds.
 */
package de.garnodor.fivem.archive;

/**
 * A plain file entry, stored as is or raw-deflated.
 */
public class RpfBinaryFileEntry extends RpfFileEntry {

    private long fileUncompressedSize;

    public long getFileUncompressedSize() {
        return fileUncompressedSize;
    }

    public void setFileUncompressedSize(long fileUncompressedSize) {
        this.fileUncompressedSize = fileUncompressedSize;
    }
}
