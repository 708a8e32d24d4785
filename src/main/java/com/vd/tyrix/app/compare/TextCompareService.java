/*
 * Decides whether two sources are equal and, when both are text, lines them up row by row. Each
 * load is capped at MAX_COMPARE_BYTES. Every public overload ends in the ViewerSource forms of
 * summarize or compare. Path overloads wrap files with pathSource, and BooleanSupplier overloads
 * wrap the flag with runtimeControl. load reads each side into memory and sorts it into text,
 * binary, too large or non-UTF-8. summarizeOutcome then settles byte equality, and align pairs
 * lines for text. Progress goes to the sink per phase, and checkpoint turns cancellation into
 * InterruptedIOException.
 */
package com.vd.tyrix.app.compare;

import com.vd.txviewer.ViewerSource;
import com.vd.txviewer.ViewerSourceKind;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.OperationRuntimeControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Compares two sources line by line when both are UTF-8 text, and falls back to a byte-level
 * comparison otherwise.
 */
public final class TextCompareService {
    /**
     * Cap on in-memory loading: 2 × 1024 × 1024 = 2,097,152 bytes. load marks larger sources
     * TOO_LARGE without reading them, and readBytes aborts if a stream delivers more than this.
     */
    public static final long MAX_COMPARE_BYTES = 2L * 1024L * 1024L;

    /**
     * How many lines ahead findMatch searches after a mismatch. A line moved further than this
     * becomes DIFFERENT or one-sided rows instead of resynchronising.
     */
    private static final int REALIGN_WINDOW = 8;
    private static final int READ_BUFFER_SIZE = 64 * 1024;
    /**
     * Bytes shown in each hex preview from the first difference, fewer near the end of a source.
     */
    private static final int PREVIEW_BYTES = 16;
    /**
     * Gap of 8 MiB between progress reports. Loaded sources never exceed 2 MiB, so readBytes
     * reports only at start, on its first chunk, on reaching the declared size and at the end. The
     * gap matters in compareStreaming over oversized sources.
     */
    private static final long PROGRESS_REPORT_BYTES = 8L * 1024L * 1024L;

    public CompareSummary summarize(Path leftPath, String leftDisplayPath,
                                    Path rightPath, String rightDisplayPath) throws IOException {
        // Convenience form with no progress output and no cancellation.
        return summarize(
                leftPath,
                leftDisplayPath,
                rightPath,
                rightDisplayPath,
                ignored -> {
                },
                () -> false
        );
    }

    public CompareSummary summarize(Path leftPath, String leftDisplayPath,
                                    Path rightPath, String rightDisplayPath,
                                    Consumer<CompareProgress> progressSink,
                                    BooleanSupplier cancellationRequested) throws IOException {
        // The adapter's pause and cancel checks both only poll this flag and the thread's
        // interrupt status.
        return summarize(leftPath, leftDisplayPath, rightPath, rightDisplayPath, progressSink, runtimeControl(cancellationRequested));
    }

    public CompareSummary summarize(Path leftPath, String leftDisplayPath,
                                    Path rightPath, String rightDisplayPath,
                                    Consumer<CompareProgress> progressSink,
                                    OperationRuntimeControl runtimeControl) throws IOException {
        // Files.size runs inside pathSource, so a missing file fails with IOException before any
        // progress is reported.
        return summarize(
                pathSource(leftPath, leftDisplayPath),
                pathSource(rightPath, rightDisplayPath),
                progressSink,
                runtimeControl
        );
    }

    public CompareSummary summarize(ViewerSource leftSource,
                                    ViewerSource rightSource,
                                    Consumer<CompareProgress> progressSink,
                                    OperationRuntimeControl runtimeControl) throws IOException {
        // Null sink and control are replaced so the helpers always receive usable ones.
        Consumer<CompareProgress> effectiveProgressSink = progressSink == null ? ignored -> {
        } : progressSink;
        OperationRuntimeControl effectiveRuntimeControl = runtimeControl == null ? runtimeControl(null) : runtimeControl;
        // Lines are not requested here, so UTF-8 validity is never checked and any content that
        // passes looksBinary stays TEXT. The left side is read completely before the right, so
        // LEFT_INPUT progress precedes RIGHT_INPUT.
        LoadedDocument left = load(leftSource, effectiveProgressSink, effectiveRuntimeControl, ComparePhase.LEFT_INPUT, false);
        LoadedDocument right = load(rightSource, effectiveProgressSink, effectiveRuntimeControl, ComparePhase.RIGHT_INPUT, false);
        // Equality is always decided on bytes here, even for two text documents.
        CompareOutcomeData outcome = summarizeOutcome(leftSource, rightSource, left, right, effectiveProgressSink, effectiveRuntimeControl);
        return new CompareSummary(
                left.toFileInfo(),
                right.toFileInfo(),
                outcome.sameContent(),
                outcome.binaryComparison(),
                detailViewerKind(left, right)
        );
    }

    public CompareResult compare(Path leftPath, String leftDisplayPath,
                                 Path rightPath, String rightDisplayPath) throws IOException {
        return compare(
                leftPath,
                leftDisplayPath,
                rightPath,
                rightDisplayPath,
                ignored -> {
                },
                () -> false
        );
    }

    public CompareResult compare(Path leftPath, String leftDisplayPath,
                                 Path rightPath, String rightDisplayPath,
                                 Consumer<CompareProgress> progressSink,
                                 BooleanSupplier cancellationRequested) throws IOException {
        // Same adapter as the matching summarize overload.
        return compare(leftPath, leftDisplayPath, rightPath, rightDisplayPath, progressSink, runtimeControl(cancellationRequested));
    }

    public CompareResult compare(Path leftPath, String leftDisplayPath,
                                 Path rightPath, String rightDisplayPath,
                                 Consumer<CompareProgress> progressSink,
                                 OperationRuntimeControl runtimeControl) throws IOException {
        return compare(
                pathSource(leftPath, leftDisplayPath),
                pathSource(rightPath, rightDisplayPath),
                progressSink,
                runtimeControl
        );
    }

    public CompareResult compare(ViewerSource leftSource,
                                 ViewerSource rightSource) throws IOException {
        // The control built from null still stops when the thread is interrupted.
        return compare(leftSource, rightSource, ignored -> {
        }, runtimeControl(null));
    }

    public CompareResult compare(ViewerSource leftSource,
                                 ViewerSource rightSource,
                                 Consumer<CompareProgress> progressSink,
                                 OperationRuntimeControl runtimeControl) throws IOException {
        Consumer<CompareProgress> effectiveProgressSink = progressSink == null ? ignored -> {
        } : progressSink;
        OperationRuntimeControl effectiveRuntimeControl = runtimeControl == null ? runtimeControl(null) : runtimeControl;
        // Lines are requested, so text is strictly decoded and invalid UTF-8 becomes
        // UNSUPPORTED_ENCODING.
        LoadedDocument left = load(leftSource, effectiveProgressSink, effectiveRuntimeControl, ComparePhase.LEFT_INPUT, true);
        LoadedDocument right = load(rightSource, effectiveProgressSink, effectiveRuntimeControl, ComparePhase.RIGHT_INPUT, true);
        // If either side is binary, too large or undecodable, no rows are built. The result then
        // carries only the byte-level outcome and a zero difference count.
        if (!left.textComparable() || !right.textComparable()) {
            CompareOutcomeData outcome = summarizeOutcome(leftSource, rightSource, left, right, effectiveProgressSink, effectiveRuntimeControl);
            return new CompareResult(
                    left.toCompareDocument(),
                    right.toCompareDocument(),
                    List.of(),
                    0,
                    outcome.binaryComparison(),
                    outcome.sameContent()
            );
        }

        List<Row> rows = align(left.lines(), right.lines());
        // Every non-EQUAL row counts, so three lines present only on the left add three
        // differences.
        int differences = (int) rows.stream().filter(row -> row.kind() != RowKind.EQUAL).count();
        // binaryComparison stays offset-less here, and sameContent comes from the raw bytes, not
        // the rows. Example: left "a\r\nb" and right "a\nb" both split to [a, b], so every row is
        // EQUAL, yet sameContent is false.
        return new CompareResult(
                left.toCompareDocument(),
                right.toCompareDocument(),
                List.copyOf(rows),
                differences,
                BinaryComparison.identical(),
                Arrays.equals(left.bytes(), right.bytes())
        );
    }

    /**
     * Builds a result from a summary without reading anything again. The documents get no lines
     * and the result has no rows. The summary's byte outcome and flags are copied across. A null
     * summary yields empty default documents with sameContent false.
     */
    public CompareResult binaryCompareResult(CompareSummary summary) {
        if (summary == null) {
            return new CompareResult(null, null, List.of(), 0, BinaryComparison.identical(), false);
        }
        return new CompareResult(
                new CompareDocument(summary.left().displayPath(), summary.left().sizeBytes(), summary.left().kind(), List.of()),
                new CompareDocument(summary.right().displayPath(), summary.right().sizeBytes(), summary.right().kind(), List.of()),
                List.of(),
                0,
                summary.binaryComparison(),
                summary.sameContent()
        );
    }

    /**
     * Classifies one source in a fixed order. An unknown size fails. An oversized source is
     * TOO_LARGE and is never read. NUL-bearing or control-heavy content is BINARY. Anything else
     * is TEXT unless strict decoding fails. Every kind except TOO_LARGE keeps the raw bytes for
     * summarizeOutcome.
     */
    private static LoadedDocument load(ViewerSource source,
                                       Consumer<CompareProgress> progressSink,
                                       OperationRuntimeControl runtimeControl,
                                       ComparePhase phase,
                                       boolean includeLines) throws IOException {
        // The size drives both the too-large check and the read buffer's capacity, so a null
        // source or one without a known size is rejected.
        long size = source == null ? -1L : source.size().orElse(-1L);
        if (size < 0) {
            throw new IOException(I18n.tr("error.compare_buffer_size_unsupported"));
        }
        String displayPath = source.displayPath();
        // TOO_LARGE documents carry null bytes, and that null is what routes summarizeOutcome to
        // streaming.
        if (size > MAX_COMPARE_BYTES) {
            return new LoadedDocument(displayPath, size, DocumentKind.TOO_LARGE, null, List.of());
        }

        byte[] bytes = readBytes(source, displayPath, size, phase, progressSink, runtimeControl);
        if (looksBinary(bytes)) {
            return new LoadedDocument(displayPath, size, DocumentKind.BINARY, bytes, List.of());
        }
        // Only decodeUtf8 throws CharacterCodingException, so UNSUPPORTED_ENCODING arises only
        // when includeLines is true.
        try {
            // The text is only decoded when lines are requested.
            return new LoadedDocument(displayPath, size, DocumentKind.TEXT, bytes, includeLines ? splitLines(decodeUtf8(bytes)) : List.of());
        } catch (CharacterCodingException ex) {
            return new LoadedDocument(displayPath, size, DocumentKind.UNSUPPORTED_ENCODING, bytes, List.of());
        }
    }

    /**
     * Reads the whole source in READ_BUFFER_SIZE chunks. Each chunk passes a cancellation
     * checkpoint and may report progress against the declared size.
     */
    private static byte[] readBytes(ViewerSource source,
                                    String displayPath,
                                    long totalBytes,
                                    ComparePhase phase,
                                    Consumer<CompareProgress> progressSink,
                                    OperationRuntimeControl runtimeControl) throws IOException {
        // Guards the int cast for the initial capacity. Every size that load lets through is
        // within 0..MAX_COMPARE_BYTES, so this check passes for those.
        if (totalBytes < 0 || totalBytes > Integer.MAX_VALUE) {
            throw new IOException(I18n.tr("error.compare_buffer_size_unsupported"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) totalBytes);
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        long processedBytes = 0L;
        long nextReportBytes = 0L;
        reportProgress(progressSink, phase, displayPath, 0L, totalBytes);
        // try-with-resources closes the stream even when cancellation or the size limit throws.
        try (InputStream input = source.openInput()) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Cancellation is checked once per chunk, after the read returns.
                checkpoint(runtimeControl);
                // The stream may deliver more or fewer bytes than the declared size. Exceeding
                // MAX_COMPARE_BYTES aborts the read. A shorter stream is accepted, and sizeBytes
                // still records the declared size.
                if (processedBytes + read > MAX_COMPARE_BYTES) {
                    throw new IOException(I18n.tr("error.compare_buffer_size_unsupported"));
                }
                bytes.write(buffer, 0, read);
                processedBytes += read;
                // The first chunk always reports because nextReportBytes starts at 0. After that,
                // a report needs 8 MiB more or an exact hit on the declared size.
                if (processedBytes >= nextReportBytes || processedBytes == totalBytes) {
                    reportProgress(progressSink, phase, displayPath, processedBytes, totalBytes);
                    nextReportBytes = processedBytes + PROGRESS_REPORT_BYTES;
                }
            }
        }
        // Final report with the count actually read.
        reportProgress(progressSink, phase, displayPath, processedBytes, totalBytes);
        return bytes.toByteArray();
    }

    /**
     * Settles byte equality in three steps. Different declared sizes mean different content, with
     * no offset or preview. If both sides are in memory, the arrays are scanned. Otherwise both
     * must be TOO_LARGE, because a too-large size exceeds the cap and a loaded one does not, so a
     * mixed pair already failed the size test. Those sources are then streamed again.
     */
    private static CompareOutcomeData summarizeOutcome(ViewerSource leftSource,
                                                       ViewerSource rightSource,
                                                       LoadedDocument left,
                                                       LoadedDocument right,
                                                       Consumer<CompareProgress> progressSink,
                                                       OperationRuntimeControl runtimeControl) throws IOException {
        if (left.sizeBytes() != right.sizeBytes()) {
            return CompareOutcome.different(BinaryComparison.identical());
        }
        if (left.bytes() != null && right.bytes() != null) {
            return compareLoadedBytes(left.bytes(), right.bytes());
        }
        return compareStreaming(leftSource, rightSource, left, right, progressSink, runtimeControl);
    }

    /**
     * Finds the first differing index. If the common prefix matches but the lengths differ, the
     * offset is the shorter length and that side's preview is empty. Example: left {1,2,3} and
     * right {1,2} give offset 2, left preview "03" and right preview "".
     */
    private static CompareOutcomeData compareLoadedBytes(byte[] leftBytes, byte[] rightBytes) {
        if (leftBytes == null || rightBytes == null) {
            return CompareOutcome.different(BinaryComparison.identical());
        }
        int comparedBytes = Math.min(leftBytes.length, rightBytes.length);
        for (int index = 0; index < comparedBytes; index++) {
            if (leftBytes[index] != rightBytes[index]) {
                return CompareOutcome.different(new BinaryComparison(
                        (long) index,
                        previewBytes(leftBytes, index),
                        previewBytes(rightBytes, index)
                ));
            }
        }
        if (leftBytes.length != rightBytes.length) {
            return CompareOutcome.different(new BinaryComparison(
                    (long) comparedBytes,
                    previewBytes(leftBytes, comparedBytes),
                    previewBytes(rightBytes, comparedBytes)
            ));
        }
        return CompareOutcome.identical();
    }

    /**
     * Reopens both sources and compares them chunk by chunk. readNBytes fills a buffer completely
     * unless the stream ends, so both sides advance by equal amounts. Buffer index i is therefore
     * absolute offset offset + i on both sides.
     */
    private static CompareOutcomeData compareStreaming(ViewerSource leftSource,
                                                       ViewerSource rightSource,
                                                       LoadedDocument left,
                                                       LoadedDocument right,
                                                       Consumer<CompareProgress> progressSink,
                                                       OperationRuntimeControl runtimeControl) throws IOException {
        // Sizes are equal when this is reached, so this is that common size.
        long totalBytes = Math.max(left.sizeBytes(), right.sizeBytes());
        long nextReportBytes = 0L;
        String progressDisplayPath = left.displayPath() + " <-> " + right.displayPath();
        byte[] leftBuffer = new byte[READ_BUFFER_SIZE];
        byte[] rightBuffer = new byte[READ_BUFFER_SIZE];
        reportProgress(progressSink, ComparePhase.CONTENT_COMPARE, progressDisplayPath, 0L, totalBytes);
        try (InputStream leftInput = leftSource.openInput();
             InputStream rightInput = rightSource.openInput()) {
            long offset = 0L;
            while (true) {
                checkpoint(runtimeControl);
                int leftRead = leftInput.readNBytes(leftBuffer, 0, leftBuffer.length);
                int rightRead = rightInput.readNBytes(rightBuffer, 0, rightBuffer.length);
                // Both streams ended together after every chunk matched.
                if (leftRead == 0 && rightRead == 0) {
                    reportProgress(progressSink, ComparePhase.CONTENT_COMPARE, progressDisplayPath, totalBytes, totalBytes);
                    return CompareOutcome.identical();
                }
                // Only the overlap is compared. A shorter read means that side reached end of
                // stream.
                int comparedBytes = Math.min(leftRead, rightRead);
                for (int index = 0; index < comparedBytes; index++) {
                    if (leftBuffer[index] != rightBuffer[index]) {
                        // Previews reopen the sources at this absolute offset rather than reading
                        // the buffers, so a preview may span a chunk boundary.
                        long differenceOffset = offset + index;
                        reportProgress(progressSink, ComparePhase.CONTENT_COMPARE, progressDisplayPath, differenceOffset, totalBytes);
                        return CompareOutcome.different(new BinaryComparison(
                                differenceOffset,
                                previewBytes(leftSource, differenceOffset),
                                previewBytes(rightSource, differenceOffset)
                        ));
                    }
                }
                // The overlap matched but one side ended early, so the first difference is at the
                // end of the shorter stream.
                if (leftRead != rightRead) {
                    long differenceOffset = offset + comparedBytes;
                    reportProgress(progressSink, ComparePhase.CONTENT_COMPARE, progressDisplayPath, differenceOffset, totalBytes);
                    return CompareOutcome.different(new BinaryComparison(
                            differenceOffset,
                            previewBytes(leftSource, differenceOffset),
                            previewBytes(rightSource, differenceOffset)
                    ));
                }
                offset += comparedBytes;
                // Reports at most once per 8 MiB, plus when the offset reaches the common size.
                if (offset >= nextReportBytes || offset == totalBytes) {
                    reportProgress(progressSink, ComparePhase.CONTENT_COMPARE, progressDisplayPath, offset, totalBytes);
                    nextReportBytes = offset + PROGRESS_REPORT_BYTES;
                }
            }
        }
    }

    /**
     * Hex of up to 16 bytes from offset, in upper case and space separated; for example {0x0A,
     * 0xFF} gives "0A FF". An out-of-range offset gives an empty string.
     */
    private static String previewBytes(byte[] bytes, int offset) {
        if (bytes == null || offset < 0 || offset >= bytes.length) {
            return "";
        }
        int endExclusive = Math.min(bytes.length, offset + PREVIEW_BYTES);
        return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(bytes, offset, endExclusive);
    }

    /**
     * Reads up to 16 bytes at offset from a fresh stream. Range-capable sources open directly at
     * the offset, and others are skipped forward. An offset at or past the end gives an empty
     * string.
     */
    private static String previewBytes(ViewerSource source, long offset) throws IOException {
        try (InputStream input = source.supportsRangeRead()
                ? source.openInput(Math.max(0L, offset))
                : source.openInput()) {
            // remaining is zero for range-capable sources, so the skip loop runs only for plain
            // streams.
            long remaining = source.supportsRangeRead() ? 0L : Math.max(0L, offset);
            while (remaining > 0) {
                long skipped = input.skip(remaining);
                // skip may return zero without being at end. Reading one byte tells a stall from
                // end of stream and still advances by one.
                if (skipped <= 0) {
                    if (input.read() == -1) {
                        return "";
                    }
                    skipped = 1L;
                }
                remaining -= skipped;
            }
            byte[] sample = input.readNBytes(PREVIEW_BYTES);
            if (sample.length == 0) {
                return "";
            }
            return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(sample);
        }
    }

    /**
     * A null or blank display path falls back to the path's own string, or to "" when the path is
     * null too.
     */
    private static String displayPath(Path path, String displayPath) {
        if (displayPath != null && !displayPath.isBlank()) {
            return displayPath;
        }
        return path == null ? "" : path.toString();
    }

    /**
     * Adapts a file to ViewerSource. The size is captured once, here, so load's checks use the
     * size at wrap time. Each openInput call opens a new stream.
     */
    private static ViewerSource pathSource(Path path, String displayPath) throws IOException {
        long size = Files.size(path);
        String effectiveDisplayPath = displayPath(path, displayPath);
        return new ViewerSource() {
            @Override
            public ViewerSourceKind kind() {
                return ViewerSourceKind.FILE;
            }

            @Override
            public String displayName() {
                // getFileName is null for a root path, which then shows as its full string.
                Path fileName = path.getFileName();
                return fileName == null ? path.toString() : fileName.toString();
            }

            @Override
            public String displayPath() {
                return effectiveDisplayPath;
            }

            @Override
            public OptionalLong size() {
                return OptionalLong.of(size);
            }

            @Override
            public Map<String, String> metadata() {
                return Map.of("localPath", path.toString());
            }

            @Override
            public InputStream openInput() throws IOException {
                return Files.newInputStream(path);
            }

            @Override
            public boolean supportsRangeRead() {
                // Range reads are reported as supported and are done by skipping from the start of
                // a new stream.
                return true;
            }

            @Override
            public InputStream openInput(long offset) throws IOException {
                // If skipping fails, the stream is closed before rethrowing; for example
                // skipNBytes throws EOFException when the file ends first. The caller thus never
                // receives an unpositioned stream.
                InputStream input = openInput();
                try {
                    input.skipNBytes(Math.max(0L, offset));
                    return input;
                } catch (IOException | RuntimeException ex) {
                    input.close();
                    throw ex;
                }
            }
        };
    }

    /**
     * Clamps negative counts to zero and drops the report when there is no sink or phase.
     */
    private static void reportProgress(Consumer<CompareProgress> progressSink,
                                       ComparePhase phase,
                                       String displayPath,
                                       long processedBytes,
                                       long totalBytes) {
        if (progressSink == null || phase == null) {
            return;
        }
        progressSink.accept(new CompareProgress(
                phase,
                displayPath,
                Math.max(0L, processedBytes),
                Math.max(0L, totalBytes)
        ));
    }

    /**
     * Builds a control from a plain flag. awaitIfPaused never blocks and performs the same test as
     * checkCancelled. Such a control can only cancel, through the flag or thread interruption.
     */
    private static OperationRuntimeControl runtimeControl(BooleanSupplier cancellationRequested) {
        BooleanSupplier effectiveCancellation = cancellationRequested == null ? () -> false : cancellationRequested;
        return new OperationRuntimeControl() {
            @Override
            public boolean isCancellationRequested() {
                return effectiveCancellation.getAsBoolean();
            }

            @Override
            public void awaitIfPaused() {
                TextCompareService.checkCancelledInternal(effectiveCancellation);
            }

            @Override
            public void checkCancelled() {
                TextCompareService.checkCancelledInternal(effectiveCancellation);
            }
        };
    }

    /**
     * Lets the pause hook run before the cancel test. CancellationException is turned into
     * InterruptedIOException so cancellation travels through the IOException signatures used here.
     */
    private static void checkpoint(OperationRuntimeControl runtimeControl) throws InterruptedIOException {
        if (runtimeControl == null) {
            return;
        }
        try {
            runtimeControl.awaitIfPaused();
            runtimeControl.checkCancelled();
        } catch (CancellationException ex) {
            InterruptedIOException ioException = new InterruptedIOException(ex.getMessage() == null ? "cancelled" : ex.getMessage());
            ioException.initCause(ex);
            throw ioException;
        }
    }

    private static void checkCancelledInternal(BooleanSupplier cancellationRequested) {
        // Thread interruption counts as cancellation. isInterrupted leaves the interrupt flag set
        // for the caller.
        if (Thread.currentThread().isInterrupted() || (cancellationRequested != null && cancellationRequested.getAsBoolean())) {
            throw new CancellationException("cancelled");
        }
    }

    /**
     * REPORT makes malformed or unmappable input throw instead of inserting replacement
     * characters; load relies on that throw to detect UNSUPPORTED_ENCODING.
     */
    private static String decodeUtf8(byte[] bytes) throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
    }

    /**
     * Splits on CRLF, CR or LF, and a final terminator ends the last line instead of starting an
     * empty one. "a\r\nb\n" gives [a, b]. "a\n\nb" gives [a, "", b]. "\n" gives [""]. Empty text
     * also gives [""], so the list always has at least one line.
     */
    private static List<String> splitLines(String text) {
        if (text == null || text.isEmpty()) {
            return List.of("");
        }
        // CRLF is replaced before lone CR so a Windows break becomes one newline, not two.
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        // Limit -1 keeps trailing empty strings, so the one empty string from a final newline can
        // be removed exactly.
        String[] split = normalized.split("\n", -1);
        ArrayList<String> lines = new ArrayList<>(List.of(split));
        if (normalized.endsWith("\n") && !lines.isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        if (lines.isEmpty()) {
            lines.add("");
        }
        return List.copyOf(lines);
    }

    // Binary if any NUL byte is present or more than a tenth of the bytes are unusual control characters.
    private static boolean looksBinary(byte[] bytes) {
        // Empty input counts as text. Example: 100 bytes with 11 control characters give 110 >
        // 100, so binary, while 10 give 100, not greater, so text. Bytes 0x80 and above never
        // count, so UTF-8 multibyte text is not pushed toward binary.
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        int controlCount = 0;
        for (byte value : bytes) {
            int unsigned = value & 0xff;
            if (unsigned == 0) {
                return true;
            }
            if (unsigned < 0x20 && unsigned != '\n' && unsigned != '\r' && unsigned != '\t' && unsigned != '\f') {
                controlCount++;
            }
        }
        return controlCount * 10 > bytes.length;
    }

    // Greedy alignment: on a mismatch, looks a few lines ahead on each side to resynchronise.
    private static List<Row> align(List<String> leftLines, List<String> rightLines) {
        // Keeps one cursor per list. Equal lines advance both cursors. On a mismatch, the side
        // whose match is nearer is emitted as one-sided rows up to that match, and the loop then
        // compares again.
        ArrayList<Row> rows = new ArrayList<>();
        int leftIndex = 0;
        int rightIndex = 0;
        while (leftIndex < leftLines.size() && rightIndex < rightLines.size()) {
            String leftLine = leftLines.get(leftIndex);
            String rightLine = rightLines.get(rightIndex);
            if (leftLine.equals(rightLine)) {
                // Row line numbers are 1-based.
                rows.add(new Row(RowKind.EQUAL, leftIndex + 1, leftLine, rightIndex + 1, rightLine));
                leftIndex++;
                rightIndex++;
                continue;
            }

            // skipLeft is how far ahead on the left the current right line reappears, and
            // skipRight the reverse. Example: left [A, B, C] and right [A, X, B, C] at B vs X give
            // skipLeft -1 and skipRight 1. X then becomes one RIGHT_ONLY row, and B and C match.
            int skipLeft = findMatch(leftLines, leftIndex, rightLine);
            int skipRight = findMatch(rightLines, rightIndex, leftLine);
            // On a tie, the left lines are emitted first as LEFT_ONLY rows.
            if (skipLeft >= 0 && (skipRight < 0 || skipLeft <= skipRight)) {
                for (int offset = 0; offset < skipLeft; offset++) {
                    rows.add(new Row(RowKind.LEFT_ONLY, leftIndex + 1, leftLines.get(leftIndex), 0, ""));
                    leftIndex++;
                }
                continue;
            }
            if (skipRight >= 0) {
                for (int offset = 0; offset < skipRight; offset++) {
                    rows.add(new Row(RowKind.RIGHT_ONLY, 0, "", rightIndex + 1, rightLines.get(rightIndex)));
                    rightIndex++;
                }
                continue;
            }

            // With no match in the window on either side, the pair becomes one DIFFERENT row and
            // both cursors move on.
            rows.add(new Row(RowKind.DIFFERENT, leftIndex + 1, leftLine, rightIndex + 1, rightLine));
            leftIndex++;
            rightIndex++;
        }

        // Once one list is exhausted, the rest of the other becomes one-sided rows.
        while (leftIndex < leftLines.size()) {
            rows.add(new Row(RowKind.LEFT_ONLY, leftIndex + 1, leftLines.get(leftIndex), 0, ""));
            leftIndex++;
        }
        while (rightIndex < rightLines.size()) {
            rows.add(new Row(RowKind.RIGHT_ONLY, 0, "", rightIndex + 1, rightLines.get(rightIndex)));
            rightIndex++;
        }
        return rows;
    }

    /**
     * Returns the distance, 1 to REALIGN_WINDOW, to the first later line equal to target, or -1.
     * Offset 0 is skipped because the caller already knows the current lines differ.
     */
    private static int findMatch(List<String> lines, int currentIndex, String target) {
        if (lines == null || target == null) {
            return -1;
        }
        for (int offset = 1; offset <= REALIGN_WINDOW && currentIndex + offset < lines.size(); offset++) {
            if (target.equals(lines.get(currentIndex + offset))) {
                return offset;
            }
        }
        return -1;
    }

    /**
     * One-sided rows carry line number 0 and empty text on the missing side.
     */
    public enum RowKind {
        EQUAL,
        DIFFERENT,
        LEFT_ONLY,
        RIGHT_ONLY
    }

    /**
     * Only TEXT gets line rows; the other kinds fall back to byte-level results.
     */
    public enum DocumentKind {
        TEXT,
        BINARY,
        TOO_LARGE,
        UNSUPPORTED_ENCODING
    }

    /**
     * Null kind becomes EQUAL, and null texts become empty.
     */
    public record Row(RowKind kind, int leftLineNumber, String leftText, int rightLineNumber, String rightText) {
        public Row {
            kind = kind == null ? RowKind.EQUAL : kind;
            leftText = leftText == null ? "" : leftText;
            rightText = rightText == null ? "" : rightText;
        }
    }

    public record CompareFileInfo(String displayPath, long sizeBytes, DocumentKind kind) {
        public CompareFileInfo {
            displayPath = displayPath == null ? "" : displayPath;
            kind = kind == null ? DocumentKind.TEXT : kind;
        }
    }

    /**
     * Chosen by detailViewerKind from the two loaded kinds.
     */
    public enum DetailViewerKind {
        NONE,
        TEXT,
        BINARY
    }

    public record CompareSummary(
            CompareFileInfo left,
            CompareFileInfo right,
            boolean sameContent,
            BinaryComparison binaryComparison,
            DetailViewerKind detailViewerKind
    ) {
        /**
         * Nulls become empty TEXT-kind info, an offset-less comparison and NONE.
         */
        public CompareSummary {
            left = left == null ? new CompareFileInfo("", 0L, DocumentKind.TEXT) : left;
            right = right == null ? new CompareFileInfo("", 0L, DocumentKind.TEXT) : right;
            binaryComparison = binaryComparison == null ? BinaryComparison.identical() : binaryComparison;
            detailViewerKind = detailViewerKind == null ? DetailViewerKind.NONE : detailViewerKind;
        }

        /**
         * False only for NONE, which arises when either side is TOO_LARGE.
         */
        public boolean canOpenDetailedCompare() {
            return detailViewerKind != DetailViewerKind.NONE;
        }
    }

    public record CompareDocument(String displayPath, long sizeBytes, DocumentKind kind, List<String> lines) {
        /**
         * List.copyOf makes the lines unmodifiable and rejects null elements.
         */
        public CompareDocument {
            displayPath = displayPath == null ? "" : displayPath;
            kind = kind == null ? DocumentKind.TEXT : kind;
            lines = lines == null ? List.of() : List.copyOf(lines);
        }

        public boolean textComparable() {
            return kind == DocumentKind.TEXT;
        }
    }

    public record CompareResult(
            CompareDocument left,
            CompareDocument right,
            List<Row> rows,
            int differenceCount,
            BinaryComparison binaryComparison,
            boolean sameContent
    ) {
        public CompareResult {
            left = left == null ? new CompareDocument("", 0L, DocumentKind.TEXT, List.of()) : left;
            right = right == null ? new CompareDocument("", 0L, DocumentKind.TEXT, List.of()) : right;
            rows = rows == null ? List.of() : List.copyOf(rows);
            // Negative counts are clamped to zero.
            differenceCount = Math.max(0, differenceCount);
            binaryComparison = binaryComparison == null ? BinaryComparison.identical() : binaryComparison;
        }

        public boolean textComparable() {
            return left.textComparable() && right.textComparable();
        }
    }

    /**
     * The boxed Long lets null mean no known offset. Identical content has no offset, and so do
     * sources whose sizes differ, so sameContent, not this record, says whether they match.
     */
    public record BinaryComparison(Long firstDifferenceOffset, String leftPreviewHex, String rightPreviewHex) {
        public BinaryComparison {
            leftPreviewHex = leftPreviewHex == null ? "" : leftPreviewHex;
            rightPreviewHex = rightPreviewHex == null ? "" : rightPreviewHex;
        }

        public boolean hasDifferenceOffset() {
            return firstDifferenceOffset != null && firstDifferenceOffset >= 0L;
        }

        public static BinaryComparison identical() {
            return new BinaryComparison(null, "", "");
        }
    }

    /**
     * Input phases are reported left then right. CONTENT_COMPARE appears only when oversized
     * sources are streamed.
     */
    public enum ComparePhase {
        LEFT_INPUT,
        RIGHT_INPUT,
        CONTENT_COMPARE
    }

    public record CompareProgress(ComparePhase phase, String displayPath, long processedBytes, long totalBytes) {
        public CompareProgress {
            // A missing phase defaults to LEFT_INPUT; strings and counts are normalised as in the
            // other records.
            phase = phase == null ? ComparePhase.LEFT_INPUT : phase;
            displayPath = displayPath == null ? "" : displayPath;
            processedBytes = Math.max(0L, processedBytes);
            totalBytes = Math.max(0L, totalBytes);
        }
    }

    /**
     * With no constants this enum can never be instantiated; it only holds the two outcome
     * factories.
     */
    private enum CompareOutcome {
        ;

        private static CompareOutcomeData identical() {
            return new CompareOutcomeData(true, BinaryComparison.identical());
        }

        private static CompareOutcomeData different(BinaryComparison binaryComparison) {
            return new CompareOutcomeData(false, binaryComparison);
        }
    }

    private record CompareOutcomeData(boolean sameContent, BinaryComparison binaryComparison) {
    }

    /**
     * Two TEXT sides give TEXT. Otherwise TOO_LARGE on either side gives NONE. Any other mix, such
     * as BINARY with TEXT or UNSUPPORTED_ENCODING, gives BINARY.
     */
    private static DetailViewerKind detailViewerKind(LoadedDocument left, LoadedDocument right) {
        if (left == null || right == null) {
            return DetailViewerKind.NONE;
        }
        if (left.textComparable() && right.textComparable()) {
            return DetailViewerKind.TEXT;
        }
        if (left.kind() == DocumentKind.TOO_LARGE || right.kind() == DocumentKind.TOO_LARGE) {
            return DetailViewerKind.NONE;
        }
        return DetailViewerKind.BINARY;
    }

    /**
     * bytes is null only for TOO_LARGE, and lines is empty unless TEXT was loaded with
     * includeLines. The byte array is stored as passed.
     */
    private record LoadedDocument(String displayPath, long sizeBytes, DocumentKind kind, byte[] bytes, List<String> lines) {
        private LoadedDocument {
            displayPath = displayPath == null ? "" : displayPath;
            kind = kind == null ? DocumentKind.TEXT : kind;
            lines = lines == null ? List.of() : List.copyOf(lines);
        }

        private boolean textComparable() {
            return kind == DocumentKind.TEXT;
        }

        /**
         * Drops bytes and lines, keeping only what a summary reports.
         */
        private CompareFileInfo toFileInfo() {
            return new CompareFileInfo(displayPath, sizeBytes, kind);
        }

        /**
         * Drops the raw bytes; the lines go to CompareDocument, which copies them.
         */
        private CompareDocument toCompareDocument() {
            return new CompareDocument(displayPath, sizeBytes, kind, lines);
        }
    }
}
