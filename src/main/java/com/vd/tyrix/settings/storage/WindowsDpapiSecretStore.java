/*
 * Keeps secrets in the "windows_secrets" child of PreferenceStore.PREFS, encrypted by a DpapiCodec
 * and stored as Base64 text under the caller's key. The default codec calls Windows DPAPI through
 * JNA and reports itself available only on the Windows platform family, while the second
 * constructor accepts another codec and node. load and save do nothing when the codec is
 * unavailable, but delete removes the key regardless.
 */
package com.vd.tyrix.settings.storage;

import com.sun.jna.platform.win32.Crypt32Util;
import com.sun.jna.platform.win32.WinCrypt;
import com.vd.tyrix.platform.PlatformSupport;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

final class WindowsDpapiSecretStore implements SecretStore {
    private static final String NODE_WINDOWS_SECRETS = "windows_secrets";

    private final Preferences preferences;
    private final DpapiCodec codec;

    WindowsDpapiSecretStore() {
        this(PreferenceStore.PREFS.node(NODE_WINDOWS_SECRETS), new JnaDpapiCodec());
    }

    /**
     * Null arguments fall back to the same node and JNA codec that the no-argument constructor
     * uses.
     */
    WindowsDpapiSecretStore(Preferences preferences, DpapiCodec codec) {
        this.preferences = preferences == null ? PreferenceStore.PREFS.node(NODE_WINDOWS_SECRETS) : preferences;
        this.codec = codec == null ? new JnaDpapiCodec() : codec;
    }

    @Override
    public String load(String key) {
        if (!available()) {
            return null;
        }
        // Any runtime failure below, such as bad Base64 or data DPAPI cannot decrypt, makes load
        // return null, the same answer as a missing key.
        String encoded = preferences.get(key, "").trim();
        if (encoded.isBlank()) {
            return null;
        }
        try {
            byte[] encrypted = Base64.getDecoder().decode(encoded);
            byte[] plain = codec.unprotect(encrypted);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    @Override
    public void save(String key, String secret) {
        // A null or blank secret deletes the stored entry, even when the codec is unavailable,
        // because delete does not check availability.
        if (secret == null || secret.isBlank()) {
            delete(key);
            return;
        }
        if (!available()) {
            return;
        }
        try {
            byte[] encrypted = codec.protect(secret.getBytes(StandardCharsets.UTF_8));
            preferences.put(key, Base64.getEncoder().encodeToString(encrypted));
            flush();
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void delete(String key) {
        preferences.remove(key);
        flush();
    }

    @Override
    public boolean available() {
        return codec.available();
    }

    /**
     * Flush failures are ignored, so save and delete report nothing when the store cannot be
     * written.
     */
    private void flush() {
        try {
            preferences.flush();
        } catch (BackingStoreException ignored) {
        }
    }

    interface DpapiCodec {
        byte[] protect(byte[] plain);

        byte[] unprotect(byte[] encrypted);

        boolean available();
    }

    private static final class JnaDpapiCodec implements DpapiCodec {
        @Override
        public byte[] protect(byte[] plain) {
            // CRYPTPROTECT_UI_FORBIDDEN makes DPAPI fail instead of showing a prompt.
            return Crypt32Util.cryptProtectData(plain, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN);
        }

        @Override
        public byte[] unprotect(byte[] encrypted) {
            return Crypt32Util.cryptUnprotectData(encrypted, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN);
        }

        @Override
        public boolean available() {
            return PlatformSupport.currentFamily() == PlatformSupport.Family.WINDOWS;
        }
    }
}
