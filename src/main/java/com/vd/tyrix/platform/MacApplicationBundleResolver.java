package com.vd.tyrix.platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises macOS application bundles ("Name.app" folders) and finds the executable inside them,
 * Contents/MacOS/&lt;CFBundleExecutable&gt;.
 */
public final class MacApplicationBundleResolver {

    private static final Pattern BUNDLE_EXECUTABLE = Pattern.compile(
            "<key>\\s*CFBundleExecutable\\s*</key>\\s*<string>\\s*([^<]+?)\\s*</string>");

    private MacApplicationBundleResolver() {
    }

    /**
     * A bundle is an existing folder whose name ends with ".app", in any case.
     */
    public static boolean isApplicationBundle(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".app") && name.length() > 4 && Files.isDirectory(path);
    }

    /**
     * Returns the bundle's executable, or null when the path is not a bundle or holds none. The
     * name comes from CFBundleExecutable of an XML Info.plist; a missing or binary plist falls
     * back to the bundle's own name without ".app".
     */
    public static Path resolveExecutable(Path bundle) {
        if (!isApplicationBundle(bundle)) {
            return null;
        }
        Path contents = bundle.resolve("Contents");
        List<String> names = new ArrayList<>();
        String plistName = plistExecutableName(contents.resolve("Info.plist"));
        if (plistName != null) {
            names.add(plistName);
        }
        String bundleName = bundle.getFileName().toString();
        names.add(bundleName.substring(0, bundleName.length() - 4));
        for (String name : names) {
            Path executable = contents.resolve("MacOS").resolve(name);
            if (Files.isRegularFile(executable) && Files.isExecutable(executable)) {
                return executable;
            }
        }
        return null;
    }

    private static String plistExecutableName(Path plist) {
        if (!Files.isRegularFile(plist)) {
            return null;
        }
        try {
            String text = new String(Files.readAllBytes(plist), StandardCharsets.UTF_8);
            Matcher matcher = BUNDLE_EXECUTABLE.matcher(text);
            if (!matcher.find()) {
                return null;
            }
            String name = matcher.group(1);
            // A name with a separator would leave Contents/MacOS, so it is not used.
            return name.contains("/") || name.contains("\\") ? null : name;
        } catch (IOException ex) {
            return null;
        }
    }
}
