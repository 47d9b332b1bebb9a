/*
 * Holds what every file entry shares, whatever its kind: where its bytes start, how many are
 * stored and whether they are encrypted or compressed.
 */
package de.garnodor.fivem.archive;

/**
 * A file entry: its stored size and its offset in 512-byte blocks. Only binary entries are ever
 * flagged encrypted or compressed.
 */
public abstract class RpfFileEntry extends RpfEntry {

    /**
     * The size as stored, which for a compressed entry is the deflated size rather than the size
     * it inflates to.
     */
    private long fileSize;
    /**
     * In blocks, not bytes: a value of 3 means the data starts at byte 3 * 512 = 1536.
     */
    private long fileOffset;
    private boolean encrypted;
    private boolean compressed;

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileOffset() {
        return fileOffset;
    }

    public void setFileOffset(long fileOffset) {
        this.fileOffset = fileOffset;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
}
