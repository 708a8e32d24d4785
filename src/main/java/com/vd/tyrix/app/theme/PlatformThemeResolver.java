/*
 * Decides whether the operating system is set to a dark theme by running a short platform command
 * and parsing its text output. macOS reads the global AppleInterfaceStyle default. Windows queries
 * the Personalize registry key, trying the apps value before the system value. Linux asks
 * gsettings for the GNOME color scheme and then for the GTK theme name. A failure, timeout or
 * unrecognized output falls through to the next source and finally to false, meaning a light
 * theme.
 */
package com.vd.tyrix.app.theme;

import com.vd.tyrix.platform.PlatformSupport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlatformThemeResolver {
    private static final String DEFAULTS_COMMAND = "/usr/bin/defaults";
    private static final String REGISTRY_COMMAND = "reg";
    private static final String GSETTINGS_COMMAND = "gsettings";
    private static final String WINDOWS_PERSONALIZE_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize";
    private static final String WINDOWS_APPS_USE_LIGHT_THEME = "AppsUseLightTheme";
    private static final String WINDOWS_SYSTEM_USES_LIGHT_THEME = "SystemUsesLightTheme";
    /**
     * Upper bound on how long each command may run before it is killed and treated as giving no
     * answer.
     */
    private static final long COMMAND_TIMEOUT_MILLIS = 750L;

    public boolean useDarkPlatformTheme() {
        if (PlatformSupport.isMacOs()) {
            return useDarkMacTheme();
        }
        if (PlatformSupport.isWindows()) {
            // An unknown answer on Windows or Linux counts as light.
            return useDarkWindowsTheme().orElse(false);
        }
        if (PlatformSupport.isLinux()) {
            return useDarkLinuxTheme().orElse(false);
        }
        return false;
    }

    private boolean useDarkMacTheme() {
        // A non-zero exit or timeout gives no output and therefore false; otherwise output
        // containing "dark" means dark.
        return runCommand(DEFAULTS_COMMAND, "read", "-g", "AppleInterfaceStyle")
                .map(PlatformThemeResolver::parseMacAppleInterfaceStyle)
                .flatMap(value -> value)
                .orElse(false);
    }

    private Optional<Boolean> useDarkWindowsTheme() {
        Optional<Boolean> appsTheme = runWindowsThemeRegistryQuery(WINDOWS_APPS_USE_LIGHT_THEME);
        if (appsTheme.isPresent()) {
            return appsTheme;
        }
        return runWindowsThemeRegistryQuery(WINDOWS_SYSTEM_USES_LIGHT_THEME);
    }

    private Optional<Boolean> runWindowsThemeRegistryQuery(String valueName) {
        return runCommand(
                REGISTRY_COMMAND,
                "query",
                WINDOWS_PERSONALIZE_KEY,
                "/v",
                valueName
        )
                .map(output -> parseWindowsLightThemeValue(output, valueName))
                .flatMap(value -> value);
    }

    private Optional<Boolean> useDarkLinuxTheme() {
        Optional<Boolean> colorScheme = runCommand(
                GSETTINGS_COMMAND,
                "get",
                "org.gnome.desktop.interface",
                "color-scheme"
        )
                .map(PlatformThemeResolver::parseGnomeColorScheme)
                .flatMap(value -> value);
        // gtk-theme is consulted only when color-scheme gave no recognized value, which includes a
        // failed command.
        if (colorScheme.isPresent()) {
            return colorScheme;
        }
        return runCommand(
                GSETTINGS_COMMAND,
                "get",
                "org.gnome.desktop.interface",
                "gtk-theme"
        )
                .map(PlatformThemeResolver::parseThemeName)
                .flatMap(value -> value);
    }

    static Optional<Boolean> parseMacAppleInterfaceStyle(String output) {
        String normalized = normalize(output);
        if (normalized.contains("dark")) {
            return Optional.of(true);
        }
        if (normalized.contains("light")) {
            return Optional.of(false);
        }
        return Optional.empty();
    }

    static Optional<Boolean> parseWindowsLightThemeValue(String output, String valueName) {
        if (output == null || valueName == null || valueName.isBlank()) {
            return Optional.empty();
        }
        // Matches reg query output such as "AppsUseLightTheme    REG_DWORD    0x0"
        // case-insensitively; the value name is quoted so its characters are taken literally.
        Pattern pattern = Pattern.compile(
                "(?i)\\b" + Pattern.quote(valueName) + "\\b\\s+REG_DWORD\\s+(0x[0-9a-f]+|\\d+)"
        );
        Matcher matcher = pattern.matcher(output);
        if (!matcher.find()) {
            return Optional.empty();
        }
        try {
            String rawValue = matcher.group(1).toLowerCase(Locale.ROOT);
            // Hex and decimal forms are both accepted; parseUnsignedInt lets 0xffffffff parse
            // instead of overflowing, and anything larger throws and yields empty.
            int lightTheme = rawValue.startsWith("0x")
                    ? Integer.parseUnsignedInt(rawValue.substring(2), 16)
                    : Integer.parseInt(rawValue);
            // The registry value says whether light is used, so 0 means dark: 0x0 gives true and
            // 0x1 gives false.
            return Optional.of(lightTheme == 0);
        } catch (NumberFormatException ex) {
            return Optional.empty();
        }
    }

    static Optional<Boolean> parseGnomeColorScheme(String output) {
        String normalized = normalize(output);
        if (normalized.contains("prefer-dark")) {
            return Optional.of(true);
        }
        // A scheme of "default" counts as light, so on such systems the gtk-theme fallback is
        // never reached.
        if (normalized.contains("prefer-light") || normalized.contains("default")) {
            return Optional.of(false);
        }
        return Optional.empty();
    }

    static Optional<Boolean> parseThemeName(String output) {
        String normalized = normalize(output);
        // Theme names are matched by substring, so a name such as "Example-dark" gives true.
        if (normalized.contains("dark")) {
            return Optional.of(true);
        }
        if (normalized.contains("light")) {
            return Optional.of(false);
        }
        return Optional.empty();
    }

    private Optional<String> runCommand(String... command) {
        Process process = null;
        try {
            process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start();
            if (!process.waitFor(COMMAND_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                return Optional.empty();
            }
            // stderr is merged into stdout, and the output is read only after the process has
            // exited, then trimmed.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            return process.exitValue() == 0 ? Optional.of(output) : Optional.empty();
        } catch (IOException | InterruptedException ex) {
            // The interrupt flag is restored so callers can still see the interruption.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return Optional.empty();
        } finally {
            if (process != null) {
                // destroy in finally ends the process on any early exit, including exceptions
                // thrown after it started.
                process.destroy();
            }
        }
    }

    private static String normalize(String output) {
        return output == null ? "" : output.trim().toLowerCase(Locale.ROOT);
    }
}
