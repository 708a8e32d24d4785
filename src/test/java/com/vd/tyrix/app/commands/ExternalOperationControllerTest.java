/*
 * Runs ExternalOperationController over entries of a super-secure TxVault shown in a FilePanel, in
 * both ONCE and PER_ENTRY modes, with the same controller and dialog stub. RecordingDialogs
 * answers confirm calls from a queue and, at each call, snapshots the tyrix-export- folders in the
 * system temp dir. The test compares that snapshot with a listing taken before the run to find the
 * exports made during it. It then requires all of them to be gone and no message or text dialog to
 * have been shown.
 */
package com.vd.tyrix.app.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.txvault.TxVaultCreateOptions;
import com.vd.txvault.TxVaultCredentials;
import com.vd.txvault.TxVaultKdfParameters;
import com.vd.txvault.TxVaultSecurityMode;
import com.vd.txvault.TxVaultSizeMode;
import com.vd.txvault.TxVaultStore;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.features.FeatureGate;
import com.vd.tyrix.license.DefaultLicenseService;
import com.vd.tyrix.license.InMemoryLicenseStore;
import com.vd.tyrix.license.InMemoryTrialStore;
import com.vd.tyrix.license.SignedLicenseVerifier;
import com.vd.tyrix.settings.model.ExternalOperationContext;
import com.vd.tyrix.settings.model.ExternalOperationDefinition;
import com.vd.tyrix.settings.model.ExternalOperationPreviewPolicy;
import com.vd.tyrix.settings.model.ExternalOperationRefreshPolicy;
import com.vd.tyrix.settings.model.ExternalOperationRunMode;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.Component;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExternalOperationControllerTest {
    /**
     * System temp directory, where exports are found by their tyrix-export- name prefix.
     */
    private static final Path TEMP_ROOT = Path.of(System.getProperty("java.io.tmpdir"));

    /**
     * Two entries of a super-secure vault: the first export is allowed, the warning for the second
     * is declined. Once within one command (${selectedPaths}) and once across per-entry commands.
     */
    @Test
    void decliningAVaultExportCancelsQuietlyAndRemovesTheExportsAlreadyMade(@TempDir Path directory) throws Exception {
        // The vault is created, filled and closed before any panel touches it.
        Path vault = directory.resolve("private.txvault");
        TxVaultCredentials credentials = TxVaultCredentials.superSecure("secret".toCharArray(), new byte[] {1, 2, 3, 4});
        TxVaultStore.create(vault, new TxVaultCreateOptions(TxVaultSecurityMode.SUPER_SECURE, TxVaultSizeMode.VARIABLE, 0L,
                credentials, TxVaultKdfParameters.minimum()));
        try (TxVaultStore store = TxVaultStore.open(vault, credentials)) {
            // Two small files give the two entries whose warnings are answered in turn.
            store.writeFile("/", "a.txt", new ByteArrayInputStream("alpha".getBytes(StandardCharsets.UTF_8)));
            store.writeFile("/", "b.txt", new ByteArrayInputStream("bravo".getBytes(StandardCharsets.UTF_8)));
        }
        FilePanel[] panel = new FilePanel[1];
        // FilePanel is built on the event thread; the vault location is then bound to this panel's
        // id with the same credentials.
        SwingUtilities.invokeAndWait(() -> panel[0] = new FilePanel(directory, status -> { }, () -> { }));
        PanelLocation location = EntryProviders.txVault().bindUnlockedLocationToPanel(vault, panel[0].panelId(), credentials);
        SwingUtilities.invokeAndWait(() -> panel[0].navigateToLocation(location));
        // Waits at most 200 × 25 ms = 5 seconds for b.txt to be listed, then goes on either way;
        // selecting all needs both entries listed.
        for (int attempt = 0; attempt < 200 && panel[0].listedItems().stream().noneMatch(item -> "b.txt".equals(item.fileName())); attempt++) {
            Thread.sleep(25);
        }
        SwingUtilities.invokeAndWait(panel[0]::selectAllEntries);

        RecordingDialogs dialogs = new RecordingDialogs();
        // Only the panel suppliers, the dialog stub and a feature gate backed by in-memory license
        // and trial stores are given; the other arguments are null or suppliers that return null.
        ExternalOperationController controller = new ExternalOperationController(null, () -> panel[0], () -> null,
                () -> panel[0], () -> null, null, dialogs, null,
                FeatureGate.forLicenseService(new DefaultLicenseService(Clock.systemUTC(), new InMemoryTrialStore(),
                        new InMemoryLicenseStore(), SignedLicenseVerifier.loadDefaultOrNotConfigured())),
                null);
        for (ExternalOperationRunMode runMode : List.of(ExternalOperationRunMode.ONCE, ExternalOperationRunMode.PER_ENTRY)) {
            // A fresh snapshot per run mode, so folders left by the first mode or by anything else
            // are not counted as made by this run.
            List<Path> before = exportRoots();
            // YES lets the first export go ahead and NO declines the second; each confirm takes
            // one answer from the front.
            dialogs.answers.addAll(List.of(JOptionPane.YES_OPTION, JOptionPane.NO_OPTION));
            // invokeAndWait returns only after execute has returned on the event thread.
            SwingUtilities.invokeAndWait(() -> controller.execute(definition(runMode)));

            // The first entry was exported when the second warning was declined; it is gone now.
            List<Path> made = dialogs.exportsAtLastWarning.stream().filter(root -> !before.contains(root)).toList();
            // An empty queue shows that both answers were used, so at least two warnings were
            // shown.
            assertTrue(dialogs.answers.isEmpty());
            // At least one export existed at the last warning, so the deletion check below has
            // something to check.
            assertFalse(made.isEmpty());
            // Every export present when the second warning was declined must be deleted;
            // runMode.name() labels which mode failed.
            assertEquals(List.of(), made.stream().filter(Files::exists).toList(), runMode.name());
            // Declining must cancel quietly: neither showMessage nor showScrollableText may have
            // been called.
            assertEquals(List.of(), dialogs.errors, runMode.name());
        }
        // The panel is shut down on the event thread once both modes have run.
        SwingUtilities.invokeAndWait(panel[0]::shutdown);
    }

    /**
     * Builds a "cat" command for the main menu; ONCE passes all selected paths through
     * ${selectedPaths}, PER_ENTRY passes one entry at a time through ${inputPath}.
     */
    private static ExternalOperationDefinition definition(ExternalOperationRunMode runMode) {
        String argument = runMode == ExternalOperationRunMode.ONCE ? "${selectedPaths}" : "${inputPath}";
        return new ExternalOperationDefinition(null, "Inspect", "cat", List.of(argument), "",
                Set.of(ExternalOperationContext.MAIN_MENU), ExternalOperationRefreshPolicy.NONE, "", false, runMode,
                1, 0, true, true, List.of(), ExternalOperationPreviewPolicy.DIRECT, "");
    }

    /**
     * Sorted paths of the export folders present in the temp dir right now; called before each run
     * and again at every confirm.
     */
    private static List<Path> exportRoots() throws IOException {
        try (Stream<Path> stream = Files.list(TEMP_ROOT)) {
            return stream.filter(path -> path.getFileName().toString().startsWith("tyrix-export-")).sorted().toList();
        }
    }

    /**
     * Answers the vault export warnings in order and records every error shown.
     */
    private static final class RecordingDialogs extends AppDialogService {
        private final Deque<Integer> answers = new ArrayDeque<>();
        private final List<String> errors = new ArrayList<>();
        /**
         * Replaced, not appended to, at each confirm, so it holds the listing taken at the latest
         * warning.
         */
        private List<Path> exportsAtLastWarning = List.of();

        @Override
        public int confirm(Component parent, Object message, String title, int optionType, int messageType) {
            try {
                exportsAtLastWarning = exportRoots();
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            // poll on an empty deque returns null, which unboxing to int would turn into a
            // NullPointerException; an extra warning gets NO instead.
            return answers.isEmpty() ? JOptionPane.NO_OPTION : answers.poll();
        }

        @Override
        public void showMessage(Component parent, Object message, String title, int messageType) {
            // Any message shown is recorded as an error for the run's assertion.
            errors.add(String.valueOf(message));
        }

        /**
         * Scrollable text dialogs are recorded too, so any such dialog during a run fails the
         * check.
         */
        @Override
        public void showScrollableText(Component parent, String text, String title, int messageType, Dimension preferredSize) {
            errors.add(text);
        }
    }
}
