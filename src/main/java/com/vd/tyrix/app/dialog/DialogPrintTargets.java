/*
 * Attaches to a dialog's root pane a supplier that ActivePrintTargetResolver can call to learn
 * what the dialog would print. Text components and tables are wrapped through SwingPrintTargets,
 * and plain-text reports through TextReportPrintable. The suppliers run lazily on each request, so
 * the title, report text and enabled state are read at print time, not at registration.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.app.print.ActivePrintTargetResolver;
import com.vd.tyrix.app.print.PrintContext;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.print.PrintablePrintTarget;
import com.vd.tyrix.print.SwingPrintTargets;
import com.vd.tyrix.print.TextReportPrintable;

import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

final class DialogPrintTargets {
    private DialogPrintTargets() {
    }

    static void registerText(JDialog dialog, JTextComponent component) {
        register(dialog, () -> java.util.Optional.of(SwingPrintTargets.text(dialog.getTitle(), component)));
    }

    static void registerTable(JDialog dialog, JTable table) {
        register(dialog, () -> java.util.Optional.of(SwingPrintTargets.table(dialog.getTitle(), table)));
    }

    static void registerTextReport(JDialog dialog, Supplier<String> reportSupplier) {
        register(dialog, () -> java.util.Optional.of(textReport(dialog, reportSupplier)));
    }

    /**
     * When enabledSupplier returns false at request time, an empty result is given, so the dialog
     * offers nothing to print.
     */
    static void registerTextReportIf(JDialog dialog, BooleanSupplier enabledSupplier, Supplier<String> reportSupplier) {
        register(dialog, () -> enabledSupplier.getAsBoolean()
            ? java.util.Optional.of(textReport(dialog, reportSupplier))
            : java.util.Optional.empty());
    }

    /**
     * A null dialog is ignored, and a null supplier always yields empty; otherwise the target is
     * turned into a PrintContext through flatMap, so an empty result from PrintContext.from also
     * means nothing to print.
     */
    static void register(JDialog dialog, Supplier<java.util.Optional<PrintTarget>> targetSupplier) {
        if (dialog == null) {
            return;
        }
        ActivePrintTargetResolver.register(
            dialog.getRootPane(),
            () -> targetSupplier == null
                ? java.util.Optional.empty()
                : targetSupplier.get().flatMap(PrintContext::from)
        );
    }

    private static PrintTarget textReport(JDialog dialog, Supplier<String> reportSupplier) {
        // Without a dialog the title falls back to "Tyrix", and a missing or null report prints as
        // empty text.
        String title = dialog == null ? "Tyrix" : dialog.getTitle();
        String report = reportSupplier == null ? "" : reportSupplier.get();
        return new PrintablePrintTarget(title, new TextReportPrintable(title, report == null ? "" : report));
    }
}
