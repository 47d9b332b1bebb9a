/*
 * Decrypts AES data with a key read from its supplier at the moment of the call, and reports a
 * missing key or a failed decryption as RpfException.
 */
package de.garnodor.fivem.util;

import de.garnodor.fivem.exception.RpfException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import java.util.function.Supplier;

/**
 * Decrypts the AES-encrypted parts of RPF7 archives.
 */
public final class RpfEncryptionUtil {

    private RpfEncryptionUtil() {
    }

    /**
     * AES-256 in ECB mode without padding. Only the whole 16-byte blocks are encrypted in the
     * archive, so a trailing partial block is returned as it is.
     *
     * @param key supplies the key as 64 hex digits, or null when the user has not set it
     */
    public static byte[] decryptAES(byte[] data, Supplier<String> key) throws RpfException {
        String hex = key.get();
        // Checked before any cipher is set up, so a missing or malformed key fails with one clear
        // message: exactly 64 hex digits, in either case.
        if (hex == null || !hex.matches("[0-9a-fA-F]{64}")) {
            throw new RpfException("No valid AES key: set the system property " + GTA5Constants.AES_KEY_PROPERTY
                    + " to the 32-byte key as 64 hex digits");
        }
        // The copy keeps the tail bytes: of 37 bytes, the first 32 are decrypted and the last 5
        // stay as read.
        byte[] result = data.clone();
        try {
            // ECB needs no IV, and NoPadding fits because only whole blocks are passed below.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(hex), "AES"));
            // Writes into the copy, so the caller's data is left unchanged.
            cipher.doFinal(data, 0, data.length & ~15, result, 0);
        } catch (GeneralSecurityException e) {
            throw new RpfException("AES decryption failed", e);
        }
        return result;
    }
}
