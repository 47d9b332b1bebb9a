/*
 * Holds the values tied to the game's PC files; PC_AES_KEY fits the key Supplier that
 * RpfEncryptionUtil.decryptAES takes, and that method's error names AES_KEY_PROPERTY.
 */
package de.garnodor.fivem.util;

import java.util.function.Supplier;

/**
 * Constants for the PC version of the game's files.
 */
public final class GTA5Constants {

    /**
     * The system property through which the user gives the PC AES key, as 64 hex digits. The key
     * is not shipped with the library.
     */
    public static final String AES_KEY_PROPERTY = "gta5.aes.key";

    /**
     * The PC AES key in hex, or null when it is not set. It is read from the property on each use
     * rather than when the class loads, so a property set later still counts.
     */
    public static final Supplier<String> PC_AES_KEY = () -> System.getProperty(AES_KEY_PROPERTY);

    private GTA5Constants() {
    }
}
