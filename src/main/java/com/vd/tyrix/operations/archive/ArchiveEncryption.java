/*
 * Maps each encryption choice to a zip4j encryption method and, for the three AES entries, an AES
 * key strength; the other entries carry a null strength. encrypted() is true for every choice
 * except NONE.
 */
package com.vd.tyrix.operations.archive;

import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public enum ArchiveEncryption {
    NONE(EncryptionMethod.NONE, null),
    ZIP_STANDARD(EncryptionMethod.ZIP_STANDARD, null),
    ZIP_STANDARD_STRONG(EncryptionMethod.ZIP_STANDARD_VARIANT_STRONG, null),
    AES_128(EncryptionMethod.AES, AesKeyStrength.KEY_STRENGTH_128),
    AES_192(EncryptionMethod.AES, AesKeyStrength.KEY_STRENGTH_192),
    AES_256(EncryptionMethod.AES, AesKeyStrength.KEY_STRENGTH_256);

    private final EncryptionMethod zip4jMethod;
    private final AesKeyStrength aesKeyStrength;

    ArchiveEncryption(EncryptionMethod zip4jMethod, AesKeyStrength aesKeyStrength) {
        this.zip4jMethod = zip4jMethod;
        this.aesKeyStrength = aesKeyStrength;
    }

    EncryptionMethod zip4jMethod() {
        return zip4jMethod;
    }

    /**
     * Null unless the zip4j method is AES.
     */
    AesKeyStrength aesKeyStrength() {
        return aesKeyStrength;
    }

    public boolean encrypted() {
        return this != NONE;
    }
}
