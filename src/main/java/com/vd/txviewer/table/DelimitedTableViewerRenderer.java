/*
 * Turns delimited text files into a table preview for display. supports accepts only probed file
 * sources that look like text and not binary, with a csv, tsv or tab extension. createComponent
 * resolves a charset, picks a delimiter, parses up to maxRows records of up to maxColumns cells
 * with Commons CSV, and hands the resulting preview to TxDelimitedTableViewerPane. The delimiter
 * is tab for tsv and tab files. For other files, each candidate is scored on up to twelve
 * non-blank sample lines by counting separators outside double quotes.
 */
package com.vd.txviewer.table;

import com.vd.txtext.TextCharsetDetector;
import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Table viewer for comma-, semicolon-, tab- and pipe-delimited files.
 */
public final class DelimitedTableViewerRenderer implements ViewerRenderer {
    /**
     * Caps on the records, and on the cells per record, read into a preview; anything beyond a cap
     * sets the preview's truncated flag.
     */
    static final int DEFAULT_MAX_ROWS = 500;
    static final int DEFAULT_MAX_COLUMNS = 128;

    private final int maxRows;
    private final int maxColumns;

    public DelimitedTableViewerRenderer() {
        this(DEFAULT_MAX_ROWS, DEFAULT_MAX_COLUMNS);
    }

    DelimitedTableViewerRenderer(int maxRows, int maxColumns) {
        if (maxRows <= 0) {
            throw new IllegalArgumentException("maxRows must be positive");
        }
        if (maxColumns <= 0) {
            throw new IllegalArgumentException("maxColumns must be positive");
        }
        this.maxRows = maxRows;
        this.maxColumns = maxColumns;
    }

    @Override
    public String id() {
        return "table";
    }

    @Override
    public String displayName() {
        return "Table";
    }

    @Override
    public int priority() {
        return 85;
    }

    @Override
    public boolean supports(ViewerProbe probe) {
        // Rejects null probes, non-file sources and samples the probe does not flag as text or
        // does flag as binary, before the extension is looked at.
        if (probe == null || probe.sourceKind() != ViewerSourceKind.FILE || !probe.likelyText() || probe.likelyBinary()) {
            return false;
        }
        // Lower-cased with Locale.ROOT, so DATA.CSV matches and the result does not depend on the
        // default locale.
        String extension = probe.extension().toLowerCase(Locale.ROOT);
        return extension.equals("csv") || extension.equals("tsv") || extension.equals("tab");
    }

    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        // Charset order: the probe's detected charset if present, else TextCharsetDetector on the
        // sample and extension, else UTF-8 when detection returns null.
        Charset charset = context.probe().detectedCharset().orElseGet(() -> {
            Charset detected = TextCharsetDetector.detect(context.probe().sample(), context.probe().extension());
            return detected == null ? StandardCharsets.UTF_8 : detected;
        });
        // The footer prefers the probe's display name and falls back to the Java charset name,
        // e.g. UTF-8, when that name is null or blank.
        String encodingDisplayName = context.probe().effectiveDetectedCharsetDisplayName();
        if (encodingDisplayName == null || encodingDisplayName.isBlank()) {
            encodingDisplayName = charset.name();
        }
        DelimitedTablePreview preview = loadPreview(context, charset);
        return new TxDelimitedTableViewerPane(preview, context.settings(), context.messages(), encodingDisplayName);
    }

    private DelimitedTablePreview loadPreview(ViewerContext context, Charset charset) throws IOException {
        DelimitedTableDelimiter delimiter = detectDelimiter(context.probe(), charset);
        // Uses the detected delimiter with double-quote quoting, so a quoted field may hold the
        // delimiter itself.
        CSVFormat format = CSVFormat.DEFAULT.builder()
                .setDelimiter(delimiter.character())
                .setQuote('"')
                .setRecordSeparator(null)
                .get();
        List<String[]> rows = new ArrayList<>();
        int columnCount = 0;
        boolean truncated = false;
        // The source stream is decoded with the same charset used for detection, and it is closed
        // together with the parser even when parsing fails.
        try (Reader reader = new BufferedReader(new InputStreamReader(context.source().openInput(), charset));
             CSVParser parser = format.parse(reader)) {
            for (CSVRecord record : parser) {
                // Truncation is reported only when a record beyond the limit exists. With maxRows
                // 500, a file of exactly 500 records ends the loop normally and stays untruncated.
                // A 501st record sets the flag and stops reading.
                if (rows.size() >= maxRows) {
                    truncated = true;
                    break;
                }
                // Extra cells are dropped per record: with maxColumns 128, a 130-field record
                // keeps fields 0 to 127 and marks the preview truncated. Shorter records keep
                // their own length, so rows can differ in width.
                int visibleColumns = Math.min(maxColumns, record.size());
                if (record.size() > maxColumns) {
                    truncated = true;
                }
                // columnCount tracks the widest kept row, and the pane uses it as the table width,
                // padding shorter rows.
                columnCount = Math.max(columnCount, visibleColumns);
                String[] row = new String[visibleColumns];
                for (int index = 0; index < visibleColumns; index++) {
                    row[index] = record.get(index);
                }
                rows.add(row);
            }
        }
        return new DelimitedTablePreview(rows, columnCount, delimiter, truncated);
    }

    /**
     * Tsv and tab extensions always mean tab. Any other file scores all four candidates on the
     * probe's sample, decoded with the charset used for parsing.
     */
    private static DelimitedTableDelimiter detectDelimiter(ViewerProbe probe, Charset charset) {
        String extension = probe.extension().toLowerCase(Locale.ROOT);
        if (extension.equals("tsv") || extension.equals("tab")) {
            return DelimitedTableDelimiter.TAB;
        }
        String sampleText = TextCharsetDetector.decode(probe.sample(), charset);
        DelimitedTableDelimiter best = DelimitedTableDelimiter.COMMA;
        // Starts below any possible score, so the first candidate always becomes best. Because the
        // comparison is strict, ties keep the earlier candidate, so comma wins any tie.
        int bestScore = Integer.MIN_VALUE;
        for (DelimitedTableDelimiter candidate : List.of(
                DelimitedTableDelimiter.COMMA,
                DelimitedTableDelimiter.SEMICOLON,
                DelimitedTableDelimiter.TAB,
                DelimitedTableDelimiter.PIPE)) {
            int score = scoreDelimiter(sampleText, candidate.character());
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * The score is 100 per line containing the delimiter, plus 25 per later line whose count
     * matches the first such line's count, plus the total number of occurrences. For example,
     * three lines with two commas each score 3*100 + 2*25 + 6 = 356.
     */
    private static int scoreDelimiter(String sampleText, char delimiter) {
        // A null or blank sample gives MIN_VALUE/2 for every candidate. That still beats the
        // initial MIN_VALUE, so comma is picked.
        if (sampleText == null || sampleText.isBlank()) {
            return Integer.MIN_VALUE / 2;
        }
        // CRLF and lone CR are normalized to LF before splitting. Each line is scored on its own,
        // so a quoted field spanning lines is counted as separate lines.
        String[] lines = sampleText.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        int linesWithDelimiter = 0;
        int consistentCount = -1;
        int consistencyBonus = 0;
        int totalCount = 0;
        int inspectedLines = 0;
        for (String line : lines) {
            if (line == null || line.isBlank()) {
                continue;
            }
            int count = countOutsideQuotes(line, delimiter);
            inspectedLines++;
            totalCount += count;
            if (count > 0) {
                linesWithDelimiter++;
                // The first line containing the delimiter fixes the reference count, and only
                // later lines with exactly that count earn the bonus.
                if (consistentCount < 0) {
                    consistentCount = count;
                } else if (consistentCount == count) {
                    consistencyBonus++;
                }
            }
            // Only the first twelve non-blank lines are scored; blank lines are skipped without
            // counting toward that limit.
            if (inspectedLines >= 12) {
                break;
            }
        }
        // A delimiter absent from every inspected line scores 0 for comma and -100 for the others,
        // so comma is the fallback. Any delimiter that does occur scores at least 101.
        if (linesWithDelimiter == 0) {
            return delimiter == ',' ? 0 : -100;
        }
        return linesWithDelimiter * 100 + consistencyBonus * 25 + totalCount;
    }

    /**
     * Counts delimiters outside double-quoted sections. A doubled quote inside a quoted section is
     * an escaped quote and is skipped without ending the section; for example, a,"b,""c",d counts
     * 2 commas.
     */
    private static int countOutsideQuotes(String line, char delimiter) {
        boolean quoted = false;
        int count = 0;
        for (int index = 0; index < line.length(); index++) {
            char current = line.charAt(index);
            if (current == '"') {
                if (quoted && index + 1 < line.length() && line.charAt(index + 1) == '"') {
                    index++;
                } else {
                    quoted = !quoted;
                }
                continue;
            }
            if (!quoted && current == delimiter) {
                count++;
            }
        }
        return count;
    }
}
