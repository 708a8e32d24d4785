/*
 * Picks the secret storage backend for the operating system family: MacOsKeychainSecretStore on
 * macOS, WindowsDpapiSecretStore on Windows, LinuxSecretToolSecretStore on Linux, and a store that
 * keeps nothing elsewhere. DEFAULT is built once, when the class is initialized, from the current
 * platform with ProcessCommandExecutor.DEFAULT. createForOs lets package code pick a backend from
 * an OS name and an executor.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.platform.PlatformSupport;

public final class SystemSecretStore {
    public static final SecretStore DEFAULT = createDefault();

    private SystemSecretStore() {
    }

    private static SecretStore createDefault() {
        return createForFamily(PlatformSupport.currentFamily(), ProcessCommandExecutor.DEFAULT);
    }

    static SecretStore createForOs(String osName, CommandExecutor executor) {
        return createForFamily(PlatformSupport.family(osName), executor);
    }

    private static SecretStore createForFamily(PlatformSupport.Family family, CommandExecutor executor) {
        // A null family falls back to OTHER, so the switch never sees null.
        return switch (family == null ? PlatformSupport.Family.OTHER : family) {
            case MAC_OS -> new MacOsKeychainSecretStore(executor);
            case WINDOWS -> new WindowsDpapiSecretStore();
            case LINUX -> new LinuxSecretToolSecretStore(executor);
            case OTHER -> new NoOpSecretStore();
        };
    }

    /**
     * Reports itself unavailable and loads null, so callers can tell that no secret will be kept.
     */
    private static final class NoOpSecretStore implements SecretStore {
        @Override
        public String load(String key) {
            return null;
        }

        @Override
        public void save(String key, String secret) {
            // No secure store is available on this platform.
        }

        @Override
        public void delete(String key) {
            // Nothing was ever stored.
        }

        @Override
        public boolean available() {
            return false;
        }
    }
}
