/*
 * Immutable settings for opening an SSH PTY session. The compact constructor replaces null and
 * invalid values with defaults, so even an instance built from all nulls is complete. Each with
 * method copies every field, swaps one, and goes back through that constructor, so the same rules
 * apply to its argument.
 */
package com.vd.tyrix.ssh;

import com.vd.tyrix.remote.RemoteConnectionLogSink;

import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.sshd.client.config.hosts.KnownHostEntry;

public record SshPtyOptions(
        String terminalType,
        SshPtySize size,
        Map<String, String> environment,
        Duration timeout,
        Path knownHostsFile,
        SshHostKeyTrustPrompter hostKeyTrustPrompter,
        SshKeyboardInteractivePrompter keyboardInteractivePrompter,
        String agentSocketPath,
        RemoteConnectionLogSink logSink
) {

    /**
     * Used when terminalType is null or blank; any other value is kept after trimming.
     */
    public static final String DEFAULT_TERMINAL_TYPE = "xterm-256color";

    /**
     * Applied when timeout is null, zero or negative; for example, Duration.ofMillis(-1) becomes
     * 30 seconds.
     */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

    public SshPtyOptions {
        terminalType = terminalType == null || terminalType.isBlank() ? DEFAULT_TERMINAL_TYPE : terminalType.trim();
        size = size == null ? SshPtySize.DEFAULT : size;
        // The environment is filtered and made unmodifiable; see sanitizeEnvironment.
        environment = sanitizeEnvironment(environment);
        timeout = timeout == null || timeout.isNegative() || timeout.isZero() ? DEFAULT_TIMEOUT : timeout;
        // A null path falls back to SSHD's default known-hosts location, so the verifier always
        // has a file.
        knownHostsFile = knownHostsFile == null ? KnownHostEntry.getDefaultKnownHostsFile() : knownHostsFile;
        // Without a caller-supplied prompter, host-key prompts are refused and
        // keyboard-interactive challenges are answered with null.
        hostKeyTrustPrompter = hostKeyTrustPrompter == null ? SshHostKeyTrustPrompter.REJECTING : hostKeyTrustPrompter;
        keyboardInteractivePrompter = keyboardInteractivePrompter == null
                ? SshKeyboardInteractivePrompter.REJECTING
                : keyboardInteractivePrompter;
        // Null becomes empty and surrounding whitespace is dropped, so an absent agent socket is
        // stored as the empty string, as in defaults().
        agentSocketPath = agentSocketPath == null ? "" : agentSocketPath.trim();
        logSink = logSink == null ? RemoteConnectionLogSink.NONE : logSink;
    }

    /**
     * Gives the same values a construction with all nulls would produce, with each default written
     * out.
     */
    public static SshPtyOptions defaults() {
        return new SshPtyOptions(
                DEFAULT_TERMINAL_TYPE,
                SshPtySize.DEFAULT,
                Map.of(),
                DEFAULT_TIMEOUT,
                KnownHostEntry.getDefaultKnownHostsFile(),
                SshHostKeyTrustPrompter.REJECTING,
                SshKeyboardInteractivePrompter.REJECTING,
                "",
                RemoteConnectionLogSink.NONE
        );
    }

    /**
     * The argument passes through the canonical constructor, so a null prompter here becomes
     * REJECTING.
     */
    public SshPtyOptions withHostKeyTrustPrompter(SshHostKeyTrustPrompter prompter) {
        return new SshPtyOptions(
                terminalType,
                size,
                environment,
                timeout,
                knownHostsFile,
                prompter,
                keyboardInteractivePrompter,
                agentSocketPath,
                logSink
        );
    }

    public SshPtyOptions withKeyboardInteractivePrompter(SshKeyboardInteractivePrompter prompter) {
        return new SshPtyOptions(
                terminalType,
                size,
                environment,
                timeout,
                knownHostsFile,
                hostKeyTrustPrompter,
                prompter,
                agentSocketPath,
                logSink
        );
    }

    public SshPtyOptions withAgentSocketPath(String agentSocketPath) {
        return new SshPtyOptions(
                terminalType,
                size,
                environment,
                timeout,
                knownHostsFile,
                hostKeyTrustPrompter,
                keyboardInteractivePrompter,
                agentSocketPath,
                logSink
        );
    }

    public SshPtyOptions withLogSink(RemoteConnectionLogSink logSink) {
        return new SshPtyOptions(
                terminalType,
                size,
                environment,
                timeout,
                knownHostsFile,
                hostKeyTrustPrompter,
                keyboardInteractivePrompter,
                agentSocketPath,
                logSink
        );
    }

    public SshPtyOptions withKnownHostsFile(Path knownHostsFile) {
        return new SshPtyOptions(
                terminalType,
                size,
                environment,
                timeout,
                knownHostsFile,
                hostKeyTrustPrompter,
                keyboardInteractivePrompter,
                agentSocketPath,
                logSink
        );
    }

    public SshPtyOptions withSize(SshPtySize size) {
        return new SshPtyOptions(
                terminalType,
                size,
                environment,
                timeout,
                knownHostsFile,
                hostKeyTrustPrompter,
                keyboardInteractivePrompter,
                agentSocketPath,
                logSink
        );
    }

    /**
     * A zero or negative timeout passed here becomes DEFAULT_TIMEOUT rather than disabling the
     * timeout.
     */
    public SshPtyOptions withTimeout(Duration timeout) {
        return new SshPtyOptions(
                terminalType,
                size,
                environment,
                timeout,
                knownHostsFile,
                hostKeyTrustPrompter,
                keyboardInteractivePrompter,
                agentSocketPath,
                logSink
        );
    }

    /**
     * Drops entries with a null or blank key or a null value, trims keys, and returns an
     * unmodifiable copy whose iteration order Map.copyOf doesn't guarantee. Keys that trim to the
     * same name, such as "LANG" and " LANG ", collide, and the later one in the input's iteration
     * order wins.
     */
    private static Map<String, String> sanitizeEnvironment(Map<String, String> environment) {
        // Null and empty input both yield the same empty unmodifiable map without copying.
        if (environment == null || environment.isEmpty()) {
            return Map.of();
        }
        Map<String, String> sanitized = new LinkedHashMap<>();
        environment.forEach((key, value) -> {
            if (key != null && !key.isBlank() && value != null) {
                sanitized.put(key.trim(), value);
            }
        });
        return Map.copyOf(sanitized);
    }
}
