/*
 * Lists the kinds of table encryption; RpfEncryptionUtil.decryptAES covers AES.
 */
package de.garnodor.fivem.util;

/**
 * How an RPF7 archive's tables are encrypted.
 */
public enum RpfEncryption {
    NONE,
    AES,
    NG
}
