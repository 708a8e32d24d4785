/*
 * Records structured warning and verbose events as single log lines. warn and fine pass through
 * log, which drops everything when the disabled property is set. Otherwise log sanitizes the event
 * name, the fields and the cause into a DiagnosticEvent. It hands the event to the test override
 * sink if one is installed, or else to a default sink built on first use. The default sink drives
 * a java.util.logging logger with a rotating file handler under defaultLogDirectory, and falls
 * back to the console when the directory or the file cannot be opened.
 */
package com.vd.tyrix.diagnostics;

import com.vd.tyrix.app.AppMetadata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Small structured diagnostics sink.
 *
 * <p>The default sink writes one-line records to {@code ~/.tyrix/logs} (or the directory named by
 * {@link #DIRECTORY_PROPERTY}) and creates the directory on first use. Console output is only a
 * fallback for environments where file logging cannot start.</p>
 */
public final class DiagnosticsLog {

  public static final String DISABLED_PROPERTY = "tyrix.diagnostics.disabled";
  public static final String VERBOSE_PROPERTY = "tyrix.diagnostics.verbose";
  public static final String DIRECTORY_PROPERTY = "tyrix.diagnostics.dir";

  private static final String LOGGER_NAME = "com.vd.tyrix.diagnostics";
  /**
   * Each rotating log file is capped at 1 MiB (1024 * 1024 bytes). With 5 generations, roughly 5
   * MiB is kept at most.
   */
  private static final int FILE_SIZE_BYTES = 1024 * 1024;
  private static final int FILE_COUNT = 5;
  /**
   * Guards the one-time creation of defaultSink.
   */
  private static final Object LOCK = new Object();

  /**
   * Read once per event in log. The field is volatile, so a sink installed by one thread is seen
   * by the others.
   */
  private static volatile EventSink overrideSink;
  private static volatile EventSink defaultSink;

  private DiagnosticsLog() {
  }

  public static void warn(final String event, final Map<String, ?> fields) {
    log(Level.WARNING, event, fields, null);
  }

  public static void warn(final String event, final Map<String, ?> fields, final Throwable cause) {
    log(Level.WARNING, event, fields, cause);
  }

  /**
   * Verbose events are filtered here, before any sanitizing, so fine costs only the check unless
   * the build is a debug build and the verbose property is true.
   */
  public static void fine(final String event, final Map<String, ?> fields) {
    if (verboseEnabled()) {
      log(Level.FINE, event, fields, null);
    }
  }

  public static boolean verboseEnabled() {
    return AppMetadata.debugBuild() && Boolean.getBoolean(VERBOSE_PROPERTY);
  }

  /**
   * Scopes nest: each one restores whatever was installed before it, so closing them in reverse
   * order returns to the original sink. A null sink means the default sink is used.
   */
  public static Scope overrideSinkForTesting(final EventSink sink) {
    final EventSink previous = overrideSink;
    overrideSink = sink;
    return () -> overrideSink = previous;
  }

  public static Path defaultLogDirectory() {
    // A blank property, or one that is not a valid path, falls back to user.home/.tyrix/logs. The
    // property is read on every call, but the file handler is opened only once, so changing it
    // later does not move the log.
    final String override = System.getProperty(DIRECTORY_PROPERTY, "").trim();
    if (!override.isBlank()) {
      try {
        return Path.of(override);
      } catch (final InvalidPathException ignored) {
        // Fall through to the default log directory.
      }
    }
    return Path.of(System.getProperty("user.home"), ".tyrix", "logs");
  }

  private static void log(final Level level, final String event,
      final Map<String, ?> fields, final Throwable cause) {
    if (Boolean.getBoolean(DISABLED_PROPERTY)) {
      return;
    }
    // A null level becomes WARNING, and a null or blank event name becomes unknown_event. The
    // cause contributes only its simple class name and its message, never its stack trace.
    final DiagnosticEvent diagnosticEvent = new DiagnosticEvent(
        Instant.now(),
        level == null ? Level.WARNING : level,
        sanitizeToken(event, "unknown_event"),
        sanitizeFields(fields),
        sanitizeToken(cause == null ? "" : cause.getClass().getSimpleName(), ""),
        sanitizeValue(cause == null ? null : cause.getMessage()));
    // Read once into a local, so the null check and the call use the same sink even if an override
    // is swapped concurrently.
    final EventSink sink = overrideSink;
    (sink == null ? defaultSink() : sink).log(diagnosticEvent);
  }

  /**
   * Double-checked locking on the volatile field: the unsynchronized read serves every call after
   * the first. The recheck under LOCK keeps concurrent first calls from building two handlers.
   */
  private static EventSink defaultSink() {
    EventSink sink = defaultSink;
    if (sink == null) {
      synchronized (LOCK) {
        if (defaultSink == null) {
          defaultSink = createDefaultSink();
        }
        sink = defaultSink;
      }
    }
    return sink;
  }

  private static EventSink createDefaultSink() {
    final Logger logger = Logger.getLogger(LOGGER_NAME);
    // Parent handlers are turned off so records reach only the handlers added here. The level is
    // ALL because fine filtering has already happened in DiagnosticsLog. Handlers already on this
    // shared named logger are removed and closed first, so they do not receive these records as
    // well.
    logger.setUseParentHandlers(false);
    logger.setLevel(Level.ALL);
    for (final Handler handler : logger.getHandlers()) {
      logger.removeHandler(handler);
      try {
        handler.close();
      } catch (final Exception ignored) {
        // Replacing diagnostics handlers must not fail the app.
      }
    }
    final Formatter formatter = new OneLineFormatter();
    try {
      Files.createDirectories(defaultLogDirectory());
      // FileHandler fills in %g with the generation number while rotating. The final true appends
      // to an existing file instead of truncating it at start.
      final FileHandler fileHandler = new FileHandler(
          defaultLogDirectory().resolve("diagnostics.%g.log").toString(),
          FILE_SIZE_BYTES,
          FILE_COUNT,
          true);
      fileHandler.setEncoding("UTF-8");
      fileHandler.setLevel(Level.ALL);
      fileHandler.setFormatter(formatter);
      logger.addHandler(fileHandler);
    } catch (final IOException | SecurityException ex) {
      final ConsoleHandler consoleHandler = new ConsoleHandler();
      consoleHandler.setLevel(Level.ALL);
      consoleHandler.setFormatter(formatter);
      logger.addHandler(consoleHandler);
      final LogRecord warning = new LogRecord(
          Level.WARNING,
          "Failed to initialize diagnostics file logger; falling back to console output.");
      warning.setLoggerName(LOGGER_NAME);
      warning.setThrown(ex);
      logger.log(warning);
    }
    final Logger configuredLogger = logger;
    return event -> {
      // No parameters are set on the record, so Formatter.formatMessage returns the formatted text
      // unchanged.
      final LogRecord record = new LogRecord(event.level(), format(event));
      record.setLoggerName(LOGGER_NAME);
      configuredLogger.log(record);
    };
  }

  /**
   * Null or blank keys are dropped, and keys that sanitize to the same token keep the last value.
   * Values under keys naming a password, secret, token or credential become <redacted>. Map.copyOf
   * makes the result immutable, but its iteration order, which sets the field order in the line,
   * does not follow the caller's order.
   */
  private static Map<String, String> sanitizeFields(final Map<String, ?> fields) {
    if (fields == null || fields.isEmpty()) {
      return Map.of();
    }
    final Map<String, String> sanitized = new LinkedHashMap<>();
    fields.forEach((key, value) -> {
      final String sanitizedKey = sanitizeToken(key, "");
      if (sanitizedKey.isBlank()) {
        return;
      }
      sanitized.put(sanitizedKey, isSensitiveKey(sanitizedKey)
          ? "<redacted>"
          : sanitizeValue(value));
    });
    return Map.copyOf(sanitized);
  }

  /**
   * Matches substrings without regard to case, so keys such as apiToken or DB_PASSWORD_FILE are
   * redacted too.
   */
  private static boolean isSensitiveKey(final String key) {
    final String normalized = key == null ? "" : key.toLowerCase(Locale.ROOT);
    return normalized.contains("password")
        || normalized.contains("secret")
        || normalized.contains("token")
        || normalized.contains("credential");
  }

  /**
   * Every character other than a letter, digit, dot, underscore or hyphen becomes an underscore,
   * and runs of underscores collapse to one, so "open  file!" gives "open_file_". Null or blank
   * input yields the fallback.
   */
  private static String sanitizeToken(final String value, final String fallback) {
    if (value == null || value.isBlank()) {
      return fallback;
    }
    final StringBuilder builder = new StringBuilder();
    for (int index = 0; index < value.length(); index++) {
      final char current = value.charAt(index);
      if (Character.isLetterOrDigit(current) || current == '.' || current == '_' || current == '-') {
        builder.append(current);
      } else {
        builder.append('_');
      }
    }
    final String sanitized = builder.toString().replaceAll("_+", "_");
    return sanitized.isBlank() ? fallback : sanitized;
  }

  private static String sanitizeValue(final Object value) {
    if (value == null) {
      return "<null>";
    }
    // Carriage returns, line feeds and tabs become spaces, so each record stays on one line.
    final String sanitized = String.valueOf(value)
        .replace('\r', ' ')
        .replace('\n', ' ')
        .replace('\t', ' ')
        .trim();
    if (sanitized.isBlank()) {
      return "<blank>";
    }
    // A value longer than 240 characters keeps its first 237 plus "...", so a 300-character value
    // becomes exactly 240.
    return sanitized.length() > 240
        ? sanitized.substring(0, 237) + "..."
        : sanitized;
  }

  private static String format(final DiagnosticEvent event) {
    final StringBuilder builder = new StringBuilder(256);
    builder.append(DateTimeFormatter.ISO_INSTANT.format(event.timestamp()))
        .append(' ')
        .append(event.level().getName())
        .append(' ')
        .append(event.event());
    event.fields().forEach((key, value) -> appendField(builder, key, value));
    // error_type and error_message are added after the caller's fields, and only when they are
    // non-blank.
    if (event.errorType() != null && !event.errorType().isBlank()) {
      appendField(builder, "error_type", event.errorType());
    }
    if (event.errorMessage() != null && !event.errorMessage().isBlank()) {
      appendField(builder, "error_message", event.errorMessage());
    }
    return builder.toString();
  }

  private static void appendField(final StringBuilder builder, final String key, final String value) {
    builder.append(' ')
        .append(key)
        .append("=\"")
        .append(escape(value))
        .append('"');
  }

  private static String escape(final String value) {
    if (value == null) {
      return "";
    }
    // Backslashes are doubled before quotes are escaped, because the other order would double the
    // backslash just added for a quote. For example, a"b\c becomes a\"b\\c.
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /** Structured diagnostics event before sink-specific formatting. */
  public record DiagnosticEvent(
      Instant timestamp,
      Level level,
      String event,
      Map<String, String> fields,
      String errorType,
      String errorMessage) {

    /**
     * Every component gets a non-null default, so format can read them without checks. fields is
     * copied to an immutable map.
     */
    public DiagnosticEvent {
      timestamp = Objects.requireNonNullElse(timestamp, Instant.EPOCH);
      level = level == null ? Level.WARNING : level;
      event = event == null || event.isBlank() ? "unknown_event" : event;
      fields = fields == null ? Map.of() : Map.copyOf(fields);
      errorType = errorType == null ? "" : errorType;
      errorMessage = errorMessage == null ? "" : errorMessage;
    }
  }

  /** Custom diagnostics sink, e.g. for tests. */
  @FunctionalInterface
  public interface EventSink {
    void log(DiagnosticEvent event);
  }

  /** Auto-closeable override scope. */
  @FunctionalInterface
  public interface Scope extends AutoCloseable {
    /**
     * Narrows close so it throws no checked exception, which lets try-with-resources work without
     * a catch.
     */
    @Override
    void close();
  }

  /**
   * Used by both the file handler and the console handler. A record with a Throwable, such as the
   * fallback warning, gets the throwable's simple class name and sanitized message in a thrown
   * field, and no stack trace is written.
   */
  private static final class OneLineFormatter extends Formatter {
    @Override
    public String format(final LogRecord record) {
      final String message = formatMessage(record);
      if (record.getThrown() == null) {
        return message + System.lineSeparator();
      }
      final String thrown = record.getThrown().getClass().getSimpleName() + ": "
          + sanitizeValue(record.getThrown().getMessage());
      return message + " thrown=\"" + DiagnosticsLog.escape(thrown) + "\"" + System.lineSeparator();
    }
  }
}
