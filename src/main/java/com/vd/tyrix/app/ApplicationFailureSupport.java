/*
 * Records startup failures and unhandled failures. Each report appends a timestamped entry to a
 * log file in the user's home directory; the entry holds the root-cause summary and the full stack
 * trace. It then shows at most one error dialog at a time on the Swing event thread and finally
 * passes the stack trace to a sink. Log writing, dialog display, owner lookup and the sink are all
 * injectable; the one-argument constructor wires file append, a JOptionPane dialog, the active
 * window and standard error. A static handler, when set, adds a support-bundle button to the
 * dialog.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.storage.AppPreferences;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Collects startup/runtime failures on a best-effort basis and is strictly additive to the normal application flow.
 *
 * <p>When a launch passes the first-run test flag, stored preferences are cleared intentionally so that
 * the run behaves like a blank installation.
 */
final class ApplicationFailureSupport {
    /**
     * Static, so it is shared across instances: concurrent or nested failures produce a single
     * visible dialog. Reports made while a dialog is open still log and print, but they skip the
     * dialog.
     */
    private static final AtomicBoolean FAILURE_DIALOG_VISIBLE = new AtomicBoolean(false);
    /**
     * Volatile because it may be set from any thread and is read when a dialog is built. Null
     * means the dialog offers no support-bundle button.
     */
    private static volatile Consumer<FailureDialogContent> supportBundleHandler;

    private final String firstRunTestFlag;
    private final Path userHomeDirectory;
    private final FailureLogWriter failureLogWriter;
    private final FailureDialogPresenter failureDialogPresenter;
    private final Supplier<Window> activeWindowSupplier;
    private final Consumer<String> stackTraceSink;

    ApplicationFailureSupport(String firstRunTestFlag) {
        this(
            firstRunTestFlag,
            Paths.get(System.getProperty("user.home")),
            ApplicationFailureSupport::appendFailureLog,
            ApplicationFailureSupport::showFailureDialog,
            () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
            System.err::println
        );
    }

    ApplicationFailureSupport(
        String firstRunTestFlag,
        Path userHomeDirectory,
        FailureLogWriter failureLogWriter,
        FailureDialogPresenter failureDialogPresenter,
        Supplier<Window> activeWindowSupplier
    ) {
        this(
            firstRunTestFlag,
            userHomeDirectory,
            failureLogWriter,
            failureDialogPresenter,
            activeWindowSupplier,
            System.err::println
        );
    }

    ApplicationFailureSupport(
        String firstRunTestFlag,
        Path userHomeDirectory,
        FailureLogWriter failureLogWriter,
        FailureDialogPresenter failureDialogPresenter,
        Supplier<Window> activeWindowSupplier,
        Consumer<String> stackTraceSink
    ) {
        // A null flag becomes empty, and hasLaunchFlag treats a blank flag as absent, so first-run
        // test mode is not triggered.
        this.firstRunTestFlag = firstRunTestFlag == null ? "" : firstRunTestFlag;
        this.userHomeDirectory = Objects.requireNonNull(userHomeDirectory, "userHomeDirectory");
        this.failureLogWriter = Objects.requireNonNull(failureLogWriter, "failureLogWriter");
        this.failureDialogPresenter = Objects.requireNonNull(failureDialogPresenter, "failureDialogPresenter");
        this.activeWindowSupplier = Objects.requireNonNull(activeWindowSupplier, "activeWindowSupplier");
        // A null sink is replaced by a no-op, so reportFailure can call it without a check.
        this.stackTraceSink = stackTraceSink == null ? ignored -> {
        } : stackTraceSink;
    }

    void prepareFirstRunTestMode(String[] args) {
        if (hasLaunchFlag(args, firstRunTestFlag)) {
            AppPreferences.clearStoredValues();
        }
    }

    void reportStartupFailure(Throwable throwable) {
        reportFailure(throwable, "dialog.startup_error_title", "dialog.startup_error_message", "tyrix-startup.log");
    }

    void reportUnhandledFailure(Throwable throwable) {
        // Known shutdown noise from the SSH executor on Windows is dropped before any logging or
        // dialog.
        if (isBenignSshdWindowsShutdownCallbackFailure(throwable)) {
            return;
        }
        reportFailure(throwable, "dialog.unexpected_error_title", "dialog.unexpected_error_message", "tyrix-error.log");
    }

    static void setSupportBundleHandler(Consumer<FailureDialogContent> handler) {
        supportBundleHandler = handler;
    }

    private void reportFailure(
        Throwable throwable,
        String titleKey,
        String messageKey,
        String logFileName
    ) {
        // A null throwable still produces a log entry and a dialog, using a localized
        // unknown-error exception in its place.
        Throwable effectiveThrowable = throwable == null ? new RuntimeException(I18n.tr("error.unknown_error")) : throwable;
        String stackTrace = stackTraceOf(effectiveThrowable);
        Path logFile = userHomeDirectory.resolve(logFileName);
        String detail = summarizeThrowable(effectiveThrowable);
        FailureDialogContent content = new FailureDialogContent(
            I18n.tr(titleKey),
            I18n.tr(messageKey, logFile.toString()),
            stackTrace,
            logFile
        );

        try {
            failureLogWriter.write(logFile, formatLogEntry(detail, stackTrace));
        } catch (IOException ignored) {
            // Logging is best effort and must not interfere with the main application flow.
        }

        try {
            showFailureDialog(content);
        } catch (Throwable ignored) {
            // Surfacing an error dialog is additive and must not interfere with application startup or shutdown.
        }

        // Runs after logging and the dialog attempt, so standard error gets the trace even when
        // both fail. When a dialog is shown, this waits until the user dismisses it, because the
        // modal dialog blocks inside invokeAndWait.
        stackTraceSink.accept(stackTrace);
    }

    private void showFailureDialog(FailureDialogContent content) {
        // compareAndSet lets exactly one caller claim the dialog. The finally block releases it
        // even if the presenter throws, so a failed dialog does not block later ones.
        if (!FAILURE_DIALOG_VISIBLE.compareAndSet(false, true)) {
            return;
        }
        try {
            runOnEdt(() -> failureDialogPresenter.show(resolveDialogOwner(), content));
        } finally {
            FAILURE_DIALOG_VISIBLE.set(false);
        }
    }

    private Window resolveDialogOwner() {
        Window activeWindow = activeWindowSupplier.get();
        // A missing or hidden active window gives a null owner, so the dialog is not attached to a
        // window that is not on screen.
        return activeWindow != null && activeWindow.isShowing() ? activeWindow : null;
    }

    private static String stackTraceOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Summarizes the deepest cause. For example, a RuntimeException wrapping IOException("disk
     * full") gives "IOException: disk full"; a null or blank message leaves only the simple class
     * name.
     */
    private static String summarizeThrowable(Throwable throwable) {
        Throwable rootCause = throwable;
        while (rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }
        String message = rootCause.getMessage();
        if (message == null || message.isBlank()) {
            return rootCause.getClass().getSimpleName();
        }
        return rootCause.getClass().getSimpleName() + ": " + message;
    }

    /**
     * True only when some exception in the cause chain is an IllegalStateException with exactly
     * this message, and its own stack holds both a NoCloseExecutor.execute frame and a Windows
     * async-socket or Iocp frame. Either frame alone does not qualify.
     */
    private static boolean isBenignSshdWindowsShutdownCallbackFailure(Throwable throwable) {
        Throwable current = throwable;
        while (current != null) {
            if (current instanceof IllegalStateException
                && "Executor has been shut down".equals(current.getMessage())) {
                boolean sshdNoCloseExecutor = false;
                boolean windowsAsyncSocketCallback = false;
                for (StackTraceElement frame : current.getStackTrace()) {
                    String className = frame.getClassName();
                    String methodName = frame.getMethodName();
                    if ("org.apache.sshd.common.util.threads.NoCloseExecutor".equals(className)
                        && "execute".equals(methodName)) {
                        sshdNoCloseExecutor = true;
                    }
                    if (className.startsWith("sun.nio.ch.WindowsAsynchronousSocketChannelImpl")
                        || className.startsWith("sun.nio.ch.Iocp")) {
                        windowsAsyncSocketCallback = true;
                    }
                }
                if (sshdNoCloseExecutor && windowsAsyncSocketCallback) {
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * Builds "[timestamp with offset] summary", a line break, the stack trace and a trailing line
     * break that keeps appended entries apart.
     */
    private static String formatLogEntry(String detail, String stackTrace) {
        return "["
            + DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now())
            + "] "
            + detail
            + System.lineSeparator()
            + stackTrace
            + System.lineSeparator();
    }

    /**
     * CREATE with APPEND makes the file on the first failure and adds to it afterwards, so earlier
     * entries are kept.
     */
    private static void appendFailureLog(Path logFile, String entry) throws IOException {
        Files.writeString(
            logFile,
            entry,
            StandardOpenOption.CREATE,
            StandardOpenOption.APPEND,
            StandardOpenOption.WRITE
        );
    }

    private static void showFailureDialog(Window owner, FailureDialogContent content) {
        String closeLabel = I18n.tr("button.close");
        String supportBundleLabel = I18n.tr("button.create_support_bundle");
        Consumer<FailureDialogContent> handler = supportBundleHandler;
        // Without a handler only Close is offered. With one, the support-bundle option comes first
        // and Close stays the initial selection.
        Object[] options = handler == null
            ? new Object[] { closeLabel }
            : new Object[] { supportBundleLabel, closeLabel };
        JOptionPane optionPane = new JOptionPane(
            content.message(),
            JOptionPane.ERROR_MESSAGE,
            JOptionPane.DEFAULT_OPTION,
            null,
            options,
            closeLabel
        );

        JDialog dialog = optionPane.createDialog(owner, content.title());
        FocusSupport.installDialogFocusRestore(dialog, () -> dialog.getRootPane().getDefaultButton());
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        try {
            dialog.pack();
            dialog.setLocationRelativeTo(owner);
            DialogUi.fitToScreen(dialog);
            // setVisible blocks here because dialogs from createDialog are modal; afterwards
            // getValue holds the label of the clicked option.
            dialog.setVisible(true);
            if (handler != null && supportBundleLabel.equals(optionPane.getValue())) {
                // Disposed before the handler runs, so the dialog is gone while the bundle is
                // created. The finally block covers the other paths, and a second dispose does no
                // harm.
                dialog.dispose();
                handler.accept(content);
            }
        } finally {
            dialog.dispose();
        }
    }

    /**
     * invokeAndWait throws when called from the event thread itself, so the action runs inline
     * there. Otherwise the caller blocks until the action is done, and interruption or failure is
     * wrapped in a RuntimeException, which reportFailure swallows.
     */
    private static void runOnEdt(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(action);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Requires an exact, case-sensitive match with one argument; a null or blank flag does not
     * match.
     */
    private static boolean hasLaunchFlag(String[] args, String flag) {
        if (args == null || flag == null || flag.isBlank()) {
            return false;
        }
        for (String arg : args) {
            if (flag.equals(arg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds what the dialog shows and what the support-bundle handler receives.
     */
    record FailureDialogContent(
        String title,
        String message,
        String stackTrace,
        Path logFile
    ) {
    }

    @FunctionalInterface
    interface FailureLogWriter {
        void write(Path logFile, String entry) throws IOException;
    }

    @FunctionalInterface
    interface FailureDialogPresenter {
        void show(Window owner, FailureDialogContent content);
    }
}
