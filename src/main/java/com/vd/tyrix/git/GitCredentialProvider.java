/*
 * Supplies Git credentials to JGit without prompting. A request is answered first from a user and
 * password embedded in the remote URI. Failing that, and only for http and https URIs, a
 * CredentialRequest is built and passed to a CredentialLookup, which by default runs the git
 * credential helper as a child process and parses its output. Lookup errors, timeouts and
 * incomplete answers all end as no credentials, so get returns false; only an unsupported item
 * kind raises an exception.
 */
package com.vd.tyrix.git;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.errors.UnsupportedCredentialItem;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.URIish;

final class GitCredentialProvider extends CredentialsProvider {

    /**
     * Upper bound on how long get blocks while waiting for the helper process.
     */
    private static final int CREDENTIAL_HELPER_TIMEOUT_SECONDS = 5;

    private final CredentialLookup credentialLookup;

    GitCredentialProvider() {
        this(new GitCredentialLookup());
    }

    GitCredentialProvider(CredentialLookup credentialLookup) {
        // A null lookup is replaced by one that finds nothing, so only URI-embedded credentials
        // can then succeed.
        this.credentialLookup = credentialLookup == null ? request -> Optional.empty() : credentialLookup;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public boolean supports(CredentialItem... items) {
        if (items == null) {
            return true;
        }
        for (CredentialItem item : items) {
            if (!supported(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean get(URIish uri, CredentialItem... items) throws UnsupportedCredentialItem {
        // When nothing is asked for, the call succeeds without touching the URI or the helper.
        if (items == null || items.length == 0) {
            return true;
        }

        // Checked before any lookup, so the helper never runs for a request that is rejected
        // anyway.
        CredentialItem unsupported = firstUnsupported(items);
        if (unsupported != null) {
            throw new UnsupportedCredentialItem(uri, unsupported.getPromptText());
        }

        // Embedded credentials take priority; the helper is asked only when the URI lacks a
        // non-blank user or password.
        Optional<Credentials> credentials = embeddedCredentials(uri);
        if (credentials.isEmpty()) {
            credentials = lookupCredentials(uri);
        }
        if (credentials.isEmpty()) {
            return false;
        }

        applyCredentials(credentials.get(), items);
        return true;
    }

    private Optional<Credentials> lookupCredentials(URIish uri) {
        // Non-HTTP URIs, such as SSH ones, yield no request, so the helper is skipped for them.
        Optional<CredentialRequest> request = CredentialRequest.from(uri);
        if (request.isEmpty()) {
            return Optional.empty();
        }
        try {
            return credentialLookup.lookup(request.get());
        } catch (IOException | InterruptedException ex) {
            // Both failures become no credentials; the interrupt flag is set again so callers
            // further up still see the interruption.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return Optional.empty();
        }
    }

    private static Optional<Credentials> embeddedCredentials(URIish uri) {
        if (uri == null || blank(uri.getUser()) || blank(uri.getPass())) {
            return Optional.empty();
        }
        return Optional.of(new Credentials(uri.getUser(), uri.getPass()));
    }

    private static CredentialItem firstUnsupported(CredentialItem... items) {
        for (CredentialItem item : items) {
            if (!supported(item)) {
                return item;
            }
        }
        return null;
    }

    private static boolean supported(CredentialItem item) {
        // InformationalMessage is accepted, but applyCredentials fills nothing into it.
        return item instanceof CredentialItem.Username
                || item instanceof CredentialItem.Password
                || item instanceof CredentialItem.InformationalMessage;
    }

    private static void applyCredentials(Credentials credentials, CredentialItem... items) {
        for (CredentialItem item : items) {
            if (item instanceof CredentialItem.Username username) {
                username.setValue(credentials.username());
            } else if (item instanceof CredentialItem.Password password) {
                password.setValue(credentials.password().toCharArray());
            }
        }
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Resolves a request to credentials. The default runs the git helper, and the package-private
     * constructor accepts any other implementation.
     */
    interface CredentialLookup {
        Optional<Credentials> lookup(CredentialRequest request) throws IOException, InterruptedException;
    }

    record Credentials(String username, String password) {
        Credentials {
            username = username == null ? "" : username;
            password = password == null ? "" : password;
        }

        boolean complete() {
            return !username.isBlank() && !password.isBlank();
        }
    }

    record CredentialRequest(String protocol, String host, String path, String username) {
        static Optional<CredentialRequest> from(URIish uri) {
            if (uri == null || blank(uri.getScheme()) || blank(uri.getHost())) {
                return Optional.empty();
            }
            String protocol = uri.getScheme();
            // The scheme is matched case-insensitively and stored lower-cased under Locale.ROOT,
            // so HTTPS becomes https whatever the default locale.
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                return Optional.empty();
            }
            return Optional.of(new CredentialRequest(
                    protocol.toLowerCase(Locale.ROOT),
                    hostWithPort(uri),
                    normalizedPath(uri.getPath()),
                    uri.getUser()));
        }

        /**
         * Builds the helper's stdin as key=value lines ending in an empty line; path and username
         * appear only when non-blank. For https, host h, port 8443 and path /org/repo.git this
         * gives protocol=https, host=h:8443, path=org/repo.git and then the empty line.
         */
        String toCredentialHelperInput() {
            StringBuilder input = new StringBuilder();
            input.append("protocol=").append(protocol).append('\n');
            input.append("host=").append(host).append('\n');
            if (!path.isBlank()) {
                input.append("path=").append(path).append('\n');
            }
            if (!blank(username)) {
                input.append("username=").append(username).append('\n');
            }
            input.append('\n');
            return input.toString();
        }

        private static String hostWithPort(URIish uri) {
            String host = uri.getHost();
            // A port of zero or below is treated as absent and left out.
            return uri.getPort() > 0 ? host + ":" + uri.getPort() : host;
        }

        private static String normalizedPath(String path) {
            String normalized = path == null ? "" : path.trim();
            // All leading slashes are removed, so //org/repo becomes org/repo.
            while (normalized.startsWith("/")) {
                normalized = normalized.substring(1);
            }
            return normalized;
        }
    }

    private static final class GitCredentialLookup implements CredentialLookup {

        @Override
        public Optional<Credentials> lookup(CredentialRequest request) throws IOException, InterruptedException {
            ProcessBuilder processBuilder = new ProcessBuilder("git", "credential", "fill")
                    .redirectError(ProcessBuilder.Redirect.DISCARD);
            // These two environment variables switch off terminal and helper prompts, so the
            // process answers or fails without waiting on a user.
            processBuilder.environment().put("GIT_TERMINAL_PROMPT", "0");
            processBuilder.environment().put("GCM_INTERACTIVE", "never");
            Process process = processBuilder.start();
            // Closing stdin after writing marks the end of the request for the helper.
            try (OutputStream input = process.getOutputStream()) {
                input.write(request.toCredentialHelperInput().getBytes(StandardCharsets.UTF_8));
            }
            // On timeout the process is killed and no credentials are returned.
            if (!process.waitFor(CREDENTIAL_HELPER_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return Optional.empty();
            }
            if (process.exitValue() != 0) {
                return Optional.empty();
            }
            return credentialsFromOutput(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }

        private Optional<Credentials> credentialsFromOutput(String output) {
            Map<String, String> values = new LinkedHashMap<>();
            String safeOutput = output == null ? "" : output;
            // Lines may end in any line break. A line counts only if '=' appears after its first
            // character, and everything after the first '=' is the value, so password=a=b gives
            // a=b. A repeated key keeps its last value.
            for (String line : safeOutput.split("\\R")) {
                int separator = line.indexOf('=');
                if (separator > 0) {
                    values.put(line.substring(0, separator), line.substring(separator + 1));
                }
            }
            // A missing username or password becomes empty, and complete then rejects the result.
            Credentials credentials = new Credentials(values.get("username"), values.get("password"));
            return credentials.complete() ? Optional.of(credentials) : Optional.empty();
        }
    }
}
