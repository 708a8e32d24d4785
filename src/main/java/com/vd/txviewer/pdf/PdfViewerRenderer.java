/*
 * Claims PDF files by extension, by MIME type or by a leading %PDF- in the sample, reads the file
 * into memory up to maxBytes and opens it with PDFBox. When the document is encrypted, it prompts
 * the user for a password. The loaded PDDocument is handed to TxPdfViewerPane: if the pane
 * constructor fails, the document is closed here, otherwise the pane owns it. Failures while
 * loading or building the pane are rewrapped as an IOException whose text is the localized
 * load_failed message followed by the cause's message.
 */
package com.vd.txviewer.pdf;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;
import com.vd.txviewer.swing.ViewerContentSizePreference;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JComponent;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

/** Memory-bounded PDFBox renderer for PDF files. */
public final class PdfViewerRenderer implements ViewerRenderer, ViewerContentSizePreference {
    /**
     * 64 MiB default cap. It is held as an int because it is passed to readNBytes.
     */
    static final int DEFAULT_MAX_BYTES = 64 * 1024 * 1024;

    private final int maxBytes;

    public PdfViewerRenderer() {
        this(DEFAULT_MAX_BYTES);
    }

    PdfViewerRenderer(int maxBytes) {
        if (maxBytes <= 0) {
            throw new IllegalArgumentException("maxBytes must be positive");
        }
        this.maxBytes = maxBytes;
    }

    @Override
    public String id() {
        return "pdf";
    }

    @Override
    public String displayName() {
        return "PDF";
    }

    @Override
    public int priority() {
        return 89;
    }

    @Override
    public boolean supports(ViewerProbe probe) {
        if (probe == null || probe.sourceKind() != ViewerSourceKind.FILE) {
            return false;
        }
        // The extension is checked first; failing that, a MIME type of application/pdf or the
        // magic header in the probe sample is enough, so renamed PDFs are still claimed.
        String extension = probe.extension().toLowerCase(Locale.ROOT);
        if (extension.equals("pdf")) {
            return true;
        }
        String detectedType = probe.detectedType().toLowerCase(Locale.ROOT);
        return detectedType.equals("application/pdf") || hasPdfHeader(probe.sample());
    }

    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        if (context.source().size().isPresent()
                && context.source().size().getAsLong() > maxBytes) {
            throw new IOException(context.messages().text("txviewer.pdf.too_large"));
        }
        // readBounded takes ownership of the opened stream and closes it, so no try-with-resources
        // is needed at this call.
        byte[] bytes = readBounded(
                context.source().openInput(),
                context.messages().text("txviewer.pdf.too_large"));
        try {
            PDDocument document = loadDocument(bytes, context);
            // success flips only after the pane is built; if the constructor throws, the finally
            // closes the document, and on success ownership passes to the pane.
            boolean success = false;
            try {
                JComponent component = new TxPdfViewerPane(document, context.settings(), context.messages());
                success = true;
                return component;
            } finally {
                if (!success) {
                    document.close();
                }
            }
        } catch (IOException | RuntimeException exception) {
            throw new IOException(context.messages().text("txviewer.pdf.load_failed")
                    + " " + safeMessage(exception), exception);
        }
    }

    /**
     * First attempt is made without a password; only InvalidPasswordException switches to the
     * prompt loop, and other load errors propagate unchanged.
     */
    private static PDDocument loadDocument(byte[] bytes, ViewerContext context) throws IOException {
        try {
            return Loader.loadPDF(bytes);
        } catch (InvalidPasswordException exception) {
            return loadPasswordProtectedDocument(bytes, context, exception);
        }
    }

    private static PDDocument loadPasswordProtectedDocument(
            byte[] bytes,
            ViewerContext context,
            InvalidPasswordException initialFailure) throws IOException {
        InvalidPasswordException lastFailure = initialFailure;
        String retryMessage = null;
        // Loops until a password opens the document or the user gives none; the first prompt has
        // no retry message, and later prompts show password_invalid.
        while (true) {
            char[] password = context.promptForPassword(context.source().displayName(), retryMessage);
            // A null or empty answer is treated as a cancel and ends the loop, with the most
            // recent password failure as the cause.
            if (password == null || password.length == 0) {
                throw new IOException(context.messages().text("txviewer.pdf.password_required"), lastFailure);
            }
            try {
                return Loader.loadPDF(bytes, new String(password));
            } catch (InvalidPasswordException exception) {
                lastFailure = exception;
                retryMessage = context.messages().text("txviewer.pdf.password_invalid");
            } finally {
                // The entered characters are overwritten with NUL after every attempt, whether the
                // load succeeded or threw.
                Arrays.fill(password, '\0');
            }
        }
    }

    private byte[] readBounded(InputStream input, String tooLargeMessage) throws IOException {
        try (InputStream source = input) {
            // Reading one byte past the cap distinguishes a file of exactly the cap size from a
            // larger one: with maxBytes 10, an 11-byte result means too large, while 10 bytes
            // pass.
            byte[] bytes = source.readNBytes(maxBytes + 1);
            if (bytes.length > maxBytes) {
                throw new IOException(tooLargeMessage);
            }
            return bytes;
        }
    }

    /**
     * Needs at least five sample bytes and compares them with the ASCII characters %PDF- starting
     * at offset 0.
     */
    private static boolean hasPdfHeader(byte[] sample) {
        return sample != null
                && sample.length >= 5
                && sample[0] == '%'
                && sample[1] == 'P'
                && sample[2] == 'D'
                && sample[3] == 'F'
                && sample[4] == '-';
    }

    /**
     * A null or blank message becomes an empty string, which leaves only the prefix and a trailing
     * space in the wrapped message.
     */
    private static String safeMessage(Throwable throwable) {
        return throwable == null || throwable.getMessage() == null || throwable.getMessage().isBlank()
                ? ""
                : throwable.getMessage();
    }
}
