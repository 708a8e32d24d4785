package com.vd.tyrix.settings.storage;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;

/**
 * Keeps secrets as generic passwords in the keychain through the security command. The service is
 * fixed and the caller's key is the account.
 */
final class MacOsKeychainSecretStore implements SecretStore {

    private static final String SERVICE_NAME = "com.vd.tyrix.ftp";
    private static final String SECURITY = "security";

    private final CommandExecutor executor;

    MacOsKeychainSecretStore() {
        this(ProcessCommandExecutor.DEFAULT);
    }

    MacOsKeychainSecretStore(CommandExecutor executor) {
        // A null executor falls back to the default one.
        this.executor = executor == null ? ProcessCommandExecutor.DEFAULT : executor;
    }

    @Override
    public String load(String key) {
        CommandExecutor.CommandResult result = executor.run(
                List.of(SECURITY, "find-generic-password", "-s", SERVICE_NAME, "-a", key, "-w"),
                null
        );
        return result.exitCode() == 0 ? result.stdout().trim() : null;
    }

    @Override
    public void save(String key, String secret) {
        // A null or blank secret deletes the item instead of storing it.
        if (secret == null || secret.isBlank()) {
            delete(key);
            return;
        }
        // The command goes in on stdin through interactive mode, so the secret never shows in the
        // process list. Inside double quotes a backslash keeps the next character as it is; -X takes
        // the secret's bytes as hex, so every character, line breaks included, is stored as given.
        executor.run(
                List.of(SECURITY, "-i"),
                "add-generic-password -U -s " + SERVICE_NAME
                        + " -a \"" + key.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
                        + " -X " + HexFormat.of().formatHex(secret.getBytes(StandardCharsets.UTF_8)) + "\n"
        );
    }

    @Override
    public void delete(String key) {
        executor.run(
                List.of(SECURITY, "delete-generic-password", "-s", SERVICE_NAME, "-a", key),
                null
        );
    }

    @Override
    public boolean available() {
        return executor.isCommandAvailable(SECURITY);
    }
}
