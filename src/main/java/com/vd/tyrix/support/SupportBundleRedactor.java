/*
 * Rewrites text so the user's home directory, user folders under /Users, /home and drive-letter
 * Users paths, URI credentials, values of secret-named keys and PASS commands become placeholders.
 * redact applies a fixed chain of replacements in order. redactValue first checks the key name and
 * can hide the whole value.
 */
package com.vd.tyrix.support;

import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Pattern;

public final class SupportBundleRedactor {
    private static final String REDACTED = "<redacted>";

    private static final Pattern URI_USER_INFO_PATTERN = Pattern.compile(
            "(?i)(\\b[a-z][a-z0-9+.-]*://)([^/@\\s]+@)"
    );
    /**
     * Matches a secret-like key followed by =>, = or : and a value running to whitespace, comma,
     * semicolon or closing bracket; only the value is replaced.
     */
    private static final Pattern KEY_VALUE_PATTERN = Pattern.compile(
            "(?i)\\b([a-z0-9_.-]*(?:password|passwd|secret|token|credential|api[-_]?key|access[-_]?key|private[-_]?key|activation[-_]?key|machine[-_]?secret|license[-_]?token|authorization)[a-z0-9_.-]*)\\b\\s*(=>|=|:)\\s*([^\\s,;\\]}]+)"
    );
    private static final Pattern JSON_KEY_VALUE_PATTERN = Pattern.compile(
            "(?i)(\"[a-z0-9_.-]*(?:password|passwd|secret|token|credential|api[-_]?key|access[-_]?key|private[-_]?key|activation[-_]?key|machine[-_]?secret|license[-_]?token|authorization)[a-z0-9_.-]*\"\\s*:\\s*\")([^\"]*)(\")"
    );
    private static final Pattern PASSWORD_COMMAND_PATTERN = Pattern.compile(
            "(?i)\\b(PASS|PASSWORD)\\s+\\S+"
    );
    private static final Pattern MAC_USER_PATH_PATTERN = Pattern.compile("/Users/[^/\\s]+");
    private static final Pattern LINUX_USER_PATH_PATTERN = Pattern.compile("/home/[^/\\s]+");
    private static final Pattern WINDOWS_USER_PATH_PATTERN = Pattern.compile("(?i)[a-z]:\\\\Users\\\\[^\\\\\\s]+");
    private final String userHome;
    private final String userName;

    public SupportBundleRedactor() {
        this(Path.of(System.getProperty("user.home", "")), System.getProperty("user.name", ""));
    }

    SupportBundleRedactor(Path userHome, String userName) {
        this.userHome = normalizePath(userHome);
        this.userName = userName == null ? "" : userName.strip();
    }

    public String redact(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        String redacted = text;
        // The exact home path is replaced first, so it becomes ${HOME} even when it lies outside
        // the generic user-folder patterns below.
        redacted = replaceHome(redacted);
        // The escaped dollar makes replaceAll insert the literal ${HOME} rather than a group
        // reference; /home/name/x becomes ${HOME}/x.
        redacted = MAC_USER_PATH_PATTERN.matcher(redacted).replaceAll("\\${HOME}");
        redacted = LINUX_USER_PATH_PATTERN.matcher(redacted).replaceAll("\\${HOME}");
        redacted = WINDOWS_USER_PATH_PATTERN.matcher(redacted).replaceAll("\\${HOME}");
        redacted = URI_USER_INFO_PATTERN.matcher(redacted).replaceAll("$1<redacted>@");
        // The quoted JSON form runs before the plain key=value form, so the value is replaced
        // inside its quotes.
        redacted = JSON_KEY_VALUE_PATTERN.matcher(redacted).replaceAll("$1<redacted>$3");
        redacted = KEY_VALUE_PATTERN.matcher(redacted).replaceAll("$1$2<redacted>");
        redacted = PASSWORD_COMMAND_PATTERN.matcher(redacted).replaceAll("$1 <redacted>");
        // The user name is replaced last, after paths containing it have already become ${HOME}.
        return redactUserName(redacted);
    }

    public String redactValue(String key, Object value) {
        String normalizedKey = key == null ? "" : key.toLowerCase(Locale.ROOT);
        // A key containing a sensitive word hides the whole value; any other value still goes
        // through redact.
        if (isSensitiveKey(normalizedKey)) {
            return REDACTED;
        }
        return redact(String.valueOf(value == null ? "" : value));
    }

    private boolean isSensitiveKey(String key) {
        return key.contains("password")
                || key.contains("passwd")
                || key.contains("secret")
                || key.contains("token")
                || key.contains("credential")
                || key.contains("activation")
                || key.contains("machine")
                || key.contains("private")
                || key.contains("authorization")
                || Pattern.compile("(?:api|access)[-_]?key").matcher(key).find();
    }

    private String replaceHome(String text) {
        if (userHome.isBlank()) {
            return text;
        }
        return text.replace(userHome, "${HOME}");
    }

    private String redactUserName(String text) {
        // Names under three characters are left alone, so short names do not replace fragments of
        // ordinary words.
        if (userName.length() < 3) {
            return text;
        }
        return text.replace(userName, "${USER}");
    }

    private static String normalizePath(Path path) {
        if (path == null) {
            return "";
        }
        return path.toAbsolutePath().normalize().toString();
    }
}
