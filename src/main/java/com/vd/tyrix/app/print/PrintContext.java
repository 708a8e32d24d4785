/*
 * Pairs a print target with a display label and keeps the two consistent. The label falls back to
 * the target's title and then to "Tyrix". When the final label differs from the target's title,
 * the target is wrapped so that title() reports the label. The wrapper and its preview documents
 * pass every other call to the original unchanged.
 */
package com.vd.tyrix.app.print;

import com.vd.tyrix.print.PrintDocument;
import com.vd.tyrix.print.PrintTarget;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Objects;
import java.util.Optional;

/**
 * Active print target plus its user-facing title.
 */
public record PrintContext(String label, PrintTarget target) {
    public PrintContext {
        // A null target throws NullPointerException naming "target".
        target = Objects.requireNonNull(target, "target");
        // Example: a label of "  Report " becomes "Report". A null or blank label takes the
        // target's title instead.
        String safeLabel = label == null || label.isBlank() ? target.title() : label.trim();
        label = safeLabel == null || safeLabel.isBlank() ? "Tyrix" : safeLabel;
        // Wrapping happens only on a mismatch, so a label equal to the title keeps the original
        // target instance.
        if (!Objects.equals(label, target.title())) {
            target = titledTarget(label, target);
        }
    }

    public static Optional<PrintContext> from(PrintTarget target) {
        // The label is the target's own title, so wrapping happens only if that title needs
        // trimming or is blank.
        return target == null ? Optional.empty() : Optional.of(new PrintContext(target.title(), target));
    }

    private static PrintTarget titledTarget(String title, PrintTarget delegate) {
        return new PrintTarget() {
            @Override
            public String title() {
                return title;
            }

            @Override
            public void configure(PrinterJob job) throws PrinterException {
                delegate.configure(job);
            }

            @Override
            public void configure(PrinterJob job, PageFormat pageFormat) throws PrinterException {
                delegate.configure(job, pageFormat);
            }

            @Override
            public Optional<PrintDocument> previewDocument(PageFormat pageFormat) throws PrinterException {
                // Preview documents are wrapped as well, so the label travels with them.
                return delegate.previewDocument(pageFormat)
                        .map(document -> new TitledPrintDocument(title, document));
            }
        };
    }

    /**
     * Carries the label next to the document; every PrintDocument call is forwarded to the
     * delegate.
     */
    private record TitledPrintDocument(String title, PrintDocument delegate) implements PrintDocument {
        @Override
        public int pageCount() {
            return delegate.pageCount();
        }

        @Override
        public boolean pageSetupSupported() {
            return delegate.pageSetupSupported();
        }

        @Override
        public PageFormat pageFormat(int pageIndex) throws PrinterException {
            return delegate.pageFormat(pageIndex);
        }

        @Override
        public int print(Graphics graphics, int pageIndex) throws PrinterException {
            return delegate.print(graphics, pageIndex);
        }
    }
}
