/*
 * Saves, loads and deletes secrets by key by running the secret-tool command through a
 * CommandExecutor, always with one fixed service attribute and the key as the account attribute.
 */
package com.vd.tyrix.settings.storage;

import java.util.List;

final class LinuxSecretToolSecretStore implements SecretStore {

    private static final String SECRET_TOOL = "secret-tool";
    private static final String SERVICE_NAME = "com.vd.tyrix.ftp";
    private static final String ATTRIBUTE_SERVICE = "service";
    private static final String ATTRIBUTE_ACCOUNT = "account";
    private static final String LABEL = "Tyrix FTP account";

    private final CommandExecutor executor;

    LinuxSecretToolSecretStore() {
        this(ProcessCommandExecutor.DEFAULT);
    }

    LinuxSecretToolSecretStore(CommandExecutor executor) {
        // A null executor is replaced with ProcessCommandExecutor.DEFAULT, so executor is never
        // null.
        this.executor = executor == null ? ProcessCommandExecutor.DEFAULT : executor;
    }

    @Override
    public String load(String key) {
        CommandExecutor.CommandResult result = executor.run(
                List.of(SECRET_TOOL, "lookup", ATTRIBUTE_SERVICE, SERVICE_NAME, ATTRIBUTE_ACCOUNT, key),
                null
        );
        // Any non-zero exit yields null; on success stdout is trimmed, which drops surrounding
        // whitespace such as a trailing newline.
        return result.exitCode() == 0 ? result.stdout().trim() : null;
    }

    @Override
    public void save(String key, String secret) {
        // A null or blank secret removes the entry rather than storing an empty value.
        if (secret == null || secret.isBlank()) {
            delete(key);
            return;
        }
        // The secret goes to the executor as the second argument and is never part of the command
        // list.
        executor.run(
                List.of(SECRET_TOOL, "store", "--label=" + LABEL, ATTRIBUTE_SERVICE, SERVICE_NAME, ATTRIBUTE_ACCOUNT, key),
                secret
        );
    }

    @Override
    public void delete(String key) {
        executor.run(
                List.of(SECRET_TOOL, "clear", ATTRIBUTE_SERVICE, SERVICE_NAME, ATTRIBUTE_ACCOUNT, key),
                null
        );
    }

    @Override
    public boolean available() {
        return executor.isCommandAvailable(SECRET_TOOL);
    }
}
