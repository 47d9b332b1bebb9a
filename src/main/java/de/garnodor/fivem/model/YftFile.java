/*
 * Holds a file's bytes with the archive entry they came from; load sets both and copies the
 * entry's name, and the setters can change any field afterwards.
 */
package de.garnodor.fivem.model;

import de.garnodor.fivem.archive.RpfFileEntry;

public class YftFile {
    private byte[] data;

    private RpfFileEntry rpfFileEntry;
    private String name;

    public void load(byte[] data, RpfFileEntry entry){
        this.data = data;
        this.rpfFileEntry = entry;
        this.name = entry.getName();
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public RpfFileEntry getRpfFileEntry() {
        return rpfFileEntry;
    }

    public void setRpfFileEntry(RpfFileEntry rpfFileEntry) {
        this.rpfFileEntry = rpfFileEntry;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
