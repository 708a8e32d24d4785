/*
 * Loads app.properties once, when the class initializes, and exposes its version and debug flag as
 * constants. A missing resource or a read failure leaves the properties empty, so version() gives
 * "unknown" and debugBuild() gives false.
 */
package com.vd.tyrix.app;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads application metadata from the bundled properties resource.
 */
public final class AppMetadata {
    private static final String UNKNOWN_VERSION = "unknown";
    private static final String RESOURCE_PATH = "/app.properties";
    private static final Properties PROPERTIES = loadProperties();
    private static final String VERSION = PROPERTIES.getProperty("app.version", UNKNOWN_VERSION);
    /**
     * Boolean.parseBoolean gives false for anything except a case-insensitive "true".
     */
    private static final boolean DEBUG_BUILD = Boolean.parseBoolean(PROPERTIES.getProperty("app.debug", "false"));

    private AppMetadata() {
    }

    public static String version() {
        return VERSION;
    }

    /** Returns whether the application was built as a debug build. */
    public static boolean debugBuild() {
        return DEBUG_BUILD;
    }

    private static Properties loadProperties() {
        Properties properties = new Properties();
        try (InputStream inputStream = AppMetadata.class.getResourceAsStream(RESOURCE_PATH)) {
            // getResourceAsStream returns null when the resource is absent, and the empty
            // Properties is then returned unchanged.
            if (inputStream != null) {
                properties.load(inputStream);
            }
        } catch (IOException ignored) {
            return properties;
        }
        return properties;
    }
}
