package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.VolumeChooserDialog;
import com.vd.tyrix.app.dialog.VolumeDetailsDialog;
import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.tyrix.volumes.VolumeCatalogService;
import com.vd.tyrix.volumes.VolumeDescriptor;
import com.vd.tyrix.volumes.VolumeOperationTracker;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Coordinates volume-chooser, details, and eject actions with the active UI.
 */
public final class VolumeNavigationController {
    private static final Dimension EJECT_ERROR_DIALOG_SIZE = new Dimension(560, 220);
    /**
     * Matches a whole failure message, across lines because of (?s), that contains "dissented by
     * PID", then digits, then a parenthesised path. Group 1 is the PID and group 2 is the path.
     * For example, "... dissented by PID 412 (/usr/libexec/tool)" yields pid "412" and path
     * "/usr/libexec/tool".
     */
    private static final Pattern MAC_DISSENTER_PATTERN = Pattern.compile("(?s).*dissented by PID\\s+(\\d+)\\s+\\(([^)]+)\\).*");
    private final JFrame parentFrame;
    private final Supplier<FilePanel> leftPanelSupplier;
    private final Supplier<FilePanel> rightPanelSupplier;
    private final Consumer<String> statusSink;
    private final Runnable refreshPanelsAction;
    private final VolumeCatalogService catalogService;
    private final VolumeOperationTracker operationTracker;
    private final Consumer<Path> fallbackOnVolumeAction;
    private final AppDialogService dialogService;
    private final VolumeChooser chooser;

    /**
     * Creates a volume-navigation controller with default catalog services.
     *
     * @param parentFrame the main application frame used as dialog owner
     * @param leftPanelSupplier supplies the current left panel
     * @param rightPanelSupplier supplies the current right panel
     * @param statusSink consumes operator-visible status messages
     * @param refreshPanelsAction refreshes panel content after catalog changes
     */
    public VolumeNavigationController(JFrame parentFrame,
                                      Supplier<FilePanel> leftPanelSupplier,
                                      Supplier<FilePanel> rightPanelSupplier,
                                      Consumer<String> statusSink,
                                      Runnable refreshPanelsAction) {
        // Uses a fresh catalog service and tracker, and a fallback that sends panels on the
        // ejected volume home.
        this(parentFrame, leftPanelSupplier, rightPanelSupplier, statusSink, refreshPanelsAction,
                new VolumeCatalogService(), new VolumeOperationTracker());
    }

    /**
     * Creates a volume-navigation controller with explicit catalog and tracking services.
     *
     * @param parentFrame the main application frame used as dialog owner
     * @param leftPanelSupplier supplies the current left panel
     * @param rightPanelSupplier supplies the current right panel
     * @param statusSink consumes operator-visible status messages
     * @param refreshPanelsAction refreshes panel content after catalog changes
     * @param catalogService volume catalog facade
     * @param operationTracker tracker for in-flight work affecting a volume
     */
    public VolumeNavigationController(JFrame parentFrame,
                                      Supplier<FilePanel> leftPanelSupplier,
                                      Supplier<FilePanel> rightPanelSupplier,
                                      Consumer<String> statusSink,
                                      Runnable refreshPanelsAction,
                                      VolumeCatalogService catalogService,
                                      VolumeOperationTracker operationTracker) {
        this(
            parentFrame,
            leftPanelSupplier,
            rightPanelSupplier,
            statusSink,
            refreshPanelsAction,
            catalogService,
            operationTracker,
            defaultFallbackAction(leftPanelSupplier, rightPanelSupplier),
            VolumeChooserDialog::show
        );
    }

    /**
     * Creates a volume-navigation controller with an explicit fallback action.
     *
     * @param parentFrame the main application frame used as dialog owner
     * @param leftPanelSupplier supplies the current left panel
     * @param rightPanelSupplier supplies the current right panel
     * @param statusSink consumes operator-visible status messages
     * @param refreshPanelsAction refreshes panel content after catalog changes
     * @param catalogService volume catalog facade
     * @param operationTracker tracker for in-flight work affecting a volume
     * @param fallbackOnVolumeAction relocates panels displaying an unmounted volume
     */
    public VolumeNavigationController(JFrame parentFrame,
                                      Supplier<FilePanel> leftPanelSupplier,
                                      Supplier<FilePanel> rightPanelSupplier,
                                      Consumer<String> statusSink,
                                      Runnable refreshPanelsAction,
                                      VolumeCatalogService catalogService,
                                      VolumeOperationTracker operationTracker,
                                      Consumer<Path> fallbackOnVolumeAction) {
        // Passes no dialog service, so eject failures produce no dialogs through this path.
        this(
            parentFrame,
            leftPanelSupplier,
            rightPanelSupplier,
            statusSink,
            refreshPanelsAction,
            catalogService,
            operationTracker,
            fallbackOnVolumeAction,
            null,
            VolumeChooserDialog::show
        );
    }

    /**
     * Creates a volume-navigation controller with an explicit application dialog service.
     *
     * @param parentFrame the main application frame used as dialog owner
     * @param leftPanelSupplier supplies the current left panel
     * @param rightPanelSupplier supplies the current right panel
     * @param statusSink consumes operator-visible status messages
     * @param refreshPanelsAction refreshes panel content after catalog changes
     * @param catalogService volume catalog facade
     * @param operationTracker tracker for in-flight work affecting a volume
     * @param fallbackOnVolumeAction relocates panels displaying an unmounted volume
     * @param dialogService application dialog service used for detailed eject failures
     */
    public VolumeNavigationController(JFrame parentFrame,
                                      Supplier<FilePanel> leftPanelSupplier,
                                      Supplier<FilePanel> rightPanelSupplier,
                                      Consumer<String> statusSink,
                                      Runnable refreshPanelsAction,
                                      VolumeCatalogService catalogService,
                                      VolumeOperationTracker operationTracker,
                                      Consumer<Path> fallbackOnVolumeAction,
                                      AppDialogService dialogService) {
        this(
            parentFrame,
            leftPanelSupplier,
            rightPanelSupplier,
            statusSink,
            refreshPanelsAction,
            catalogService,
            operationTracker,
            fallbackOnVolumeAction,
            dialogService,
            VolumeChooserDialog::show
        );
    }

    /**
     * Creates a volume-navigation controller with an injectable volume chooser.
     *
     * @param parentFrame the main application frame used as dialog owner
     * @param leftPanelSupplier supplies the current left panel
     * @param rightPanelSupplier supplies the current right panel
     * @param statusSink consumes operator-visible status messages
     * @param refreshPanelsAction refreshes panel content after catalog changes
     * @param catalogService volume catalog facade
     * @param operationTracker tracker for in-flight work affecting a volume
     * @param fallbackOnVolumeAction relocates panels displaying an unmounted volume
     * @param chooser chooser implementation used to collect one user decision
     */
    VolumeNavigationController(JFrame parentFrame,
                               Supplier<FilePanel> leftPanelSupplier,
                               Supplier<FilePanel> rightPanelSupplier,
                               Consumer<String> statusSink,
                               Runnable refreshPanelsAction,
                               VolumeCatalogService catalogService,
                               VolumeOperationTracker operationTracker,
                               Consumer<Path> fallbackOnVolumeAction,
                               VolumeChooser chooser) {
        this(
            parentFrame,
            leftPanelSupplier,
            rightPanelSupplier,
            statusSink,
            refreshPanelsAction,
            catalogService,
            operationTracker,
            fallbackOnVolumeAction,
            null,
            chooser
        );
    }

    /**
     * Creates a volume-navigation controller with replaceable collaborators.
     *
     * @param parentFrame the main application frame used as dialog owner
     * @param leftPanelSupplier supplies the current left panel
     * @param rightPanelSupplier supplies the current right panel
     * @param statusSink consumes operator-visible status messages
     * @param refreshPanelsAction refreshes panel content after catalog changes
     * @param catalogService volume catalog facade
     * @param operationTracker tracker for in-flight work affecting a volume
     * @param fallbackOnVolumeAction relocates panels displaying an unmounted volume
     * @param dialogService application dialog service used for detailed eject failures
     * @param chooser chooser implementation used to collect one user decision
     */
    VolumeNavigationController(JFrame parentFrame,
                               Supplier<FilePanel> leftPanelSupplier,
                               Supplier<FilePanel> rightPanelSupplier,
                               Consumer<String> statusSink,
                               Runnable refreshPanelsAction,
                               VolumeCatalogService catalogService,
                               VolumeOperationTracker operationTracker,
                               Consumer<Path> fallbackOnVolumeAction,
                               AppDialogService dialogService,
                               VolumeChooser chooser) {
        // Missing suppliers, sinks and actions become no-ops, and a missing tracker becomes a
        // fresh one. The catalog service and chooser are required. dialogService may stay null,
        // and then eject failures reach only the status bar and the diagnostics log.
        this.parentFrame = parentFrame;
        this.leftPanelSupplier = leftPanelSupplier == null ? () -> null : leftPanelSupplier;
        this.rightPanelSupplier = rightPanelSupplier == null ? () -> null : rightPanelSupplier;
        this.statusSink = statusSink == null ? ignored -> {} : statusSink;
        this.refreshPanelsAction = refreshPanelsAction == null ? () -> {} : refreshPanelsAction;
        this.catalogService = Objects.requireNonNull(catalogService, "catalogService");
        this.operationTracker = operationTracker == null ? new VolumeOperationTracker() : operationTracker;
        this.fallbackOnVolumeAction = fallbackOnVolumeAction == null ? ignored -> {} : fallbackOnVolumeAction;
        this.dialogService = dialogService;
        this.chooser = Objects.requireNonNull(chooser, "chooser");
    }

    /**
     * Opens the chooser for the left panel.
     */
    public void chooseLeftPanelVolume() {
        chooseForPanel(leftPanelSupplier.get(), I18n.tr("dialog.choose_left_panel_volume_title"));
    }

    /**
     * Opens the chooser for the right panel.
     */
    public void chooseRightPanelVolume() {
        chooseForPanel(rightPanelSupplier.get(), I18n.tr("dialog.choose_right_panel_volume_title"));
    }

    /**
     * Opens the volume chooser for the provided panel.
     *
     * @param panel the panel receiving the chosen volume
     */
    public void chooseVolumeForPanel(FilePanel panel) {
        chooseForPanel(panel, titleForPanel(panel));
    }

    /**
     * Shows details for the volume containing the panel's current location.
     *
     * @param panel the panel whose current location selects the volume details
     */
    public void showVolumeDetailsForPanel(FilePanel panel) {
        if (panel == null) {
            return;
        }
        List<VolumeDescriptor> volumes = catalogService.listVolumes();
        if (volumes.isEmpty()) {
            statusSink.accept(I18n.tr("status.no_volumes_available"));
            return;
        }
        int currentIndex = currentIndex(volumes, panel.getCurrentPath());
        if (currentIndex < 0) {
            statusSink.accept(I18n.tr("status.no_current_volume_available"));
            return;
        }
        VolumeDetailsDialog.show(parentFrame, volumes.get(currentIndex));
    }

    private void chooseForPanel(FilePanel panel, String title) {
        if (panel == null) {
            return;
        }
        List<VolumeDescriptor> volumes = catalogService.listVolumes();
        if (volumes.isEmpty()) {
            statusSink.accept(I18n.tr("status.no_volumes_available"));
            return;
        }
        int currentIndex = currentIndex(volumes, panel.getCurrentPath());
        // When no volume contains the panel path, the first row is preselected, but -1 is still
        // passed as the current index, so no row is marked current.
        int selectedIndex = currentIndex >= 0 ? currentIndex : 0;
        VolumeChooserDialog.Result result = chooser.choose(parentFrame, title, refreshingVolumesSupplier(volumes), selectedIndex, currentIndex, this::canEject);
        // A null result, Cancel, or a result without a volume all end the action with no status
        // message.
        if (result == null || result.action() == VolumeChooserDialog.RequestedAction.CANCEL || result.volume() == null) {
            return;
        }
        if (result.action() == VolumeChooserDialog.RequestedAction.OPEN) {
            panel.navigateTo(result.volume().rootPath());
            panel.requestPanelFocus();
            return;
        }
        // Eject eligibility is evaluated again after the dialog closes, because the tracker may
        // report new activity on the volume since the chooser last checked it.
        if (!canEject(result.volume())) {
            statusSink.accept(I18n.tr("error.volume_eject_busy", result.volume().effectiveDisplayName()));
            return;
        }
        ejectVolume(result.volume());
    }

    /**
     * The first call returns the list already fetched, with nulls removed, so opening the chooser
     * does not query the catalog twice. getAndSet ensures only that first call sees the snapshot;
     * every later call asks the catalog again.
     */
    private Supplier<List<VolumeDescriptor>> refreshingVolumesSupplier(List<VolumeDescriptor> initialVolumes) {
        List<VolumeDescriptor> initialSnapshot = initialVolumes == null ? List.of() : initialVolumes.stream()
            .filter(Objects::nonNull)
            .toList();
        AtomicBoolean initialRead = new AtomicBoolean(true);
        return () -> initialRead.getAndSet(false) ? initialSnapshot : catalogService.listVolumes();
    }

    private boolean canEject(VolumeDescriptor volume) {
        return volume != null && volume.ejectSupported() && !operationTracker.hasActiveOperationsOn(volume.rootPath());
    }

    private String titleForPanel(FilePanel panel) {
        if (panel != null && panel == leftPanelSupplier.get()) {
            return I18n.tr("dialog.choose_left_panel_volume_title");
        }
        if (panel != null && panel == rightPanelSupplier.get()) {
            return I18n.tr("dialog.choose_right_panel_volume_title");
        }
        return I18n.tr("dialog.choose_panel_volume_title");
    }

    private void ejectVolume(VolumeDescriptor volume) {
        try {
            catalogService.eject(volume);
            // The fallback, refresh and status run only after eject returns normally. If eject
            // throws, the panels keep their locations.
            fallbackOnVolumeAction.accept(volume.rootPath());
            refreshPanelsAction.run();
            statusSink.accept(I18n.tr("status.volume_ejected", volume.effectiveDisplayName()));
        } catch (IOException ex) {
            EjectFailure failure = ejectFailure(volume, ex);
            statusSink.accept(failure.statusMessage());
            DiagnosticsLog.warn(
                "volume.eject_failed",
                Map.of("volume_id", volume.id(), "volume_name", volume.effectiveDisplayName(), "volume_root", volume.rootPath()),
                ex
            );
            showEjectFailure(volume, failure);
        }
    }

    /**
     * Status and detail text are the same message unless a blocking process is recognised. In that
     * case the status names the process and PID, and the dialog text adds the raw reason.
     */
    private static EjectFailure ejectFailure(VolumeDescriptor volume, IOException exception) {
        String volumeName = volume.effectiveDisplayName();
        String reason = rootCauseMessage(exception);
        BlockingProcess blockingProcess = blockingProcess(reason);
        if (blockingProcess == null) {
            String message = I18n.tr("error.volume_eject_failed", volumeName, reason);
            return new EjectFailure(message, message);
        }
        return new EjectFailure(
            I18n.tr("error.volume_eject_failed_by_process", volumeName, blockingProcess.displayName(), blockingProcess.pid()),
            I18n.tr(
                "dialog.volume_eject_failed_by_process_message",
                volumeName,
                blockingProcess.displayName(),
                blockingProcess.pid(),
                reason
            )
        );
    }

    /**
     * matches() must cover the whole string, which is why the pattern starts and ends with ".*". A
     * null or blank reason, or one without the dissenter phrase, yields null.
     */
    private static BlockingProcess blockingProcess(String reason) {
        if (reason == null || reason.isBlank()) {
            return null;
        }
        Matcher matcher = MAC_DISSENTER_PATTERN.matcher(reason);
        if (!matcher.matches()) {
            return null;
        }
        return new BlockingProcess(matcher.group(1), processDisplayName(matcher.group(2)));
    }

    /**
     * Keeps the text after the last slash. For example, "/usr/libexec/tool" becomes "tool". A
     * trailing slash, as in "/a/b/", or a path with no slash returns the whole trimmed string.
     */
    private static String processDisplayName(String processPath) {
        if (processPath == null || processPath.isBlank()) {
            return "";
        }
        String normalized = processPath.trim();
        int lastSlash = normalized.lastIndexOf('/');
        return lastSlash >= 0 && lastSlash < normalized.length() - 1
            ? normalized.substring(lastSlash + 1)
            : normalized;
    }

    private void showEjectFailure(VolumeDescriptor volume, EjectFailure failure) {
        // Without a dialog service, the failure is reported only through the status sink and the
        // log written by the caller.
        if (dialogService == null) {
            return;
        }
        // When force eject is not available for this volume, a plain scrollable error is shown
        // with no force option.
        if (!catalogService.forceEjectSupported(volume)) {
            dialogService.showScrollableText(parentFrame, failure.detailMessage(), I18n.tr("dialog.volume_eject_error_title"), JOptionPane.ERROR_MESSAGE, EJECT_ERROR_DIALOG_SIZE);
            return;
        }
        // Close is the default option. Only a return value of 0 (Force eject) proceeds, and any
        // other value is treated as Close.
        Object[] options = new Object[]{I18n.tr("button.force_eject"), I18n.tr("button.close")};
        int choice = dialogService.choose(
            parentFrame,
            scrollableMessage(failure.detailMessage()),
            I18n.tr("dialog.volume_eject_error_title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.ERROR_MESSAGE,
            options,
            options[1]
        );
        // Force eject needs two explicit choices: one in the error dialog and one in the
        // confirmation below.
        if (choice == 0 && confirmForceEject(volume)) {
            forceEjectVolume(volume);
        }
    }

    private boolean confirmForceEject(VolumeDescriptor volume) {
        // Cancel is the default, so confirmation requires choosing Force eject a second time.
        Object[] options = new Object[]{I18n.tr("button.force_eject"), I18n.tr("button.cancel")};
        int choice = dialogService.choose(
            parentFrame,
            I18n.tr("dialog.volume_force_eject_confirm_message", volume.effectiveDisplayName()),
            I18n.tr("dialog.volume_force_eject_confirm_title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE,
            options,
            options[1]
        );
        return choice == 0;
    }

    private void forceEjectVolume(VolumeDescriptor volume) {
        try {
            catalogService.forceEject(volume);
            fallbackOnVolumeAction.accept(volume.rootPath());
            refreshPanelsAction.run();
            statusSink.accept(I18n.tr("status.volume_force_ejected", volume.effectiveDisplayName()));
            DiagnosticsLog.fine(
                "volume.force_ejected",
                Map.of("volume_id", volume.id(), "volume_name", volume.effectiveDisplayName(), "volume_root", volume.rootPath())
            );
        } catch (IOException ex) {
            // Unlike a normal eject failure, a failed force eject is not parsed for a blocking
            // process and offers no further retry.
            String message = I18n.tr("error.volume_force_eject_failed", volume.effectiveDisplayName(), rootCauseMessage(ex));
            statusSink.accept(message);
            DiagnosticsLog.warn(
                "volume.force_eject_failed",
                Map.of("volume_id", volume.id(), "volume_name", volume.effectiveDisplayName(), "volume_root", volume.rootPath()),
                ex
            );
            dialogService.showScrollableText(parentFrame, message, I18n.tr("dialog.volume_force_eject_error_title"), JOptionPane.ERROR_MESSAGE, EJECT_ERROR_DIALOG_SIZE);
        }
    }

    /**
     * The caret is set to 0 so a long message opens scrolled to the top. Word wrapping keeps the
     * text within the shared dialog width.
     */
    private static JScrollPane scrollableMessage(String text) {
        JTextArea textArea = new JTextArea(text == null ? "" : text);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setCaretPosition(0);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(EJECT_ERROR_DIALOG_SIZE);
        return scrollPane;
    }

    /**
     * The suppliers are read when the returned action runs, so the panels current at eject time
     * are checked, not the ones present at construction.
     */
    private static Consumer<Path> defaultFallbackAction(Supplier<FilePanel> leftPanelSupplier, Supplier<FilePanel> rightPanelSupplier) {
        return rootPath -> {
            fallbackIfInside(leftPanelSupplier == null ? null : leftPanelSupplier.get(), rootPath);
            fallbackIfInside(rightPanelSupplier == null ? null : rightPanelSupplier.get(), rootPath);
        };
    }

    private static void fallbackIfInside(FilePanel panel, Path rootPath) {
        if (panel == null || rootPath == null) {
            return;
        }
        PanelLocation location = panel.getCurrentLocation();
        Path normalizedLocation = normalizePath(location == null ? null : location.localPath());
        Path normalizedRoot = normalizePath(rootPath);
        // Only panels on the local provider whose resolved location is at or under the resolved
        // volume root are moved. Any path that cannot be resolved leaves the panel where it is.
        if (location == null || normalizedRoot == null || !EntryProviders.local().id().equals(location.providerId())
                || normalizedLocation == null || !normalizedLocation.startsWith(normalizedRoot)) {
            return;
        }
        // Panels on the ejected volume are sent to the user's home directory.
        panel.navigateTo(Path.of(System.getProperty("user.home")));
    }

    /**
     * Resolves symbolic links on the deepest existing ancestor and re-appends the missing tail, so
     * a location under an unmounted or deleted folder still compares against the real root. For
     * example, if "/mnt/disk" exists but "/mnt/disk/gone/x" does not, the result is the real
     * "/mnt/disk" plus "gone/x". Any exception yields null.
     */
    private static Path normalizePath(Path path) {
        if (path == null) {
            return null;
        }
        try {
            Path absolutePath = path.toAbsolutePath().normalize();
            Path existingAncestor = absolutePath;
            while (existingAncestor != null && !Files.exists(existingAncestor)) {
                existingAncestor = existingAncestor.getParent();
            }
            // No part of the path exists, so the absolute, normalised path is returned without
            // resolving links.
            if (existingAncestor == null) {
                return absolutePath;
            }
            Path resolvedAncestor = existingAncestor.toRealPath();
            if (existingAncestor.equals(absolutePath)) {
                return resolvedAncestor;
            }
            return resolvedAncestor.resolve(existingAncestor.relativize(absolutePath)).normalize();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same rule as the chooser preselection: the containing volume, or 0 when none contains the
     * path.
     */
    static int preferredIndex(List<VolumeDescriptor> volumes, Path currentPath) {
        int currentIndex = currentIndex(volumes, currentPath);
        return currentIndex >= 0 ? currentIndex : 0;
    }

    static int currentIndex(List<VolumeDescriptor> volumes, Path currentPath) {
        if (volumes == null || volumes.isEmpty() || currentPath == null) {
            return -1;
        }
        // When volumes are nested, the one with the deepest root wins. For example, roots "/" (0
        // names) and "/mnt/disk" (2 names) both contain "/mnt/disk/a", so the second is chosen. On
        // equal depth, Stream.max keeps the lower index. Returns -1 when no volume contains the
        // path.
        return IntStream.range(0, volumes.size())
            .filter(index -> volumes.get(index).contains(currentPath))
            .boxed()
            .max(Comparator.comparingInt(index -> rootDepth(volumes.get(index).rootPath())))
            .orElse(-1);
    }

    private static int rootDepth(Path path) {
        return path == null ? 0 : path.getNameCount();
    }

    /**
     * Walks to the innermost cause. A null or blank message falls back to that cause's simple
     * class name, so the reason is never empty.
     */
    private static String rootCauseMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    /**
     * Blocking app identity extracted from a macOS unmount dissenter message.
     *
     * @param pid process identifier reported by the dissenter
     * @param displayName best-effort application or executable name
     */
    private record BlockingProcess(String pid, String displayName) {
    }

    /**
     * Localized text shown to the user for eject failures.
     *
     * @param statusMessage short status-bar message
     * @param detailMessage dialog-ready full message
     */
    private record EjectFailure(String statusMessage, String detailMessage) {
    }

    /**
     * Seam for the chooser dialog. The public constructors pass VolumeChooserDialog::show, and
     * package-private constructors accept a replacement.
     */
    @FunctionalInterface
    interface VolumeChooser {
        VolumeChooserDialog.Result choose(
            JFrame parentFrame,
            String title,
            Supplier<List<VolumeDescriptor>> volumesSupplier,
            int selectedIndex,
            int currentIndex,
            Predicate<VolumeDescriptor> ejectable
        );
    }
}
