/*
 * Guesses the character encoding of a byte sample, or returns null when the bytes do not look like
 * text. detectDetailed runs a fixed sequence of checks and stops at the first that decides: an
 * empty sample, a byte order mark, BOM-less UTF-16, forbidden control bytes, strict UTF-8, a
 * text-shape test for unrecognised extensions, ICU's CharsetDetector, and finally a scored trial
 * of legacy single-byte charsets. The ICU step and the fallback rank decodings with the same score
 * function. Results come back as a Detection holding the chosen charset plus any charsets that
 * decode the sample to identical text. All members are static and keep no state between calls.
 */
package com.vd.txtext;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public final class TextCharsetDetector {
    private static final Charset WINDOWS_1250 = Charset.forName("windows-1250");
    private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");
    private static final Charset ISO_8859_2 = Charset.forName("ISO-8859-2");

    private static final byte[] UTF_8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
    private static final byte[] UTF_16_BE_BOM = {(byte) 0xFE, (byte) 0xFF};
    private static final byte[] UTF_16_LE_BOM = {(byte) 0xFF, (byte) 0xFE};
    private static final Set<String> TEXT_EXTENSIONS = Set.of(
        "txt", "md", "markdown", "mdx", "csv", "tsv", "json", "tyrixtheme", "json5", "jsonc", "webmanifest",
        "har", "map", "ipynb", "xml", "jnlp", "xmp", "svg", "rss", "atom", "wsdl", "xaml", "yaml", "yml",
        "toml", "ini", "inf", "cfg", "conf", "properties", "log", "html", "htm", "css", "less",
        "js", "jsx", "ts", "tsx", "java", "kt", "kts", "sql", "ddl", "dml", "psql", "py", "pyw", "pyi",
        "sh", "bash", "zsh", "ksh", "fish", "ps1", "psm1", "psd1", "bat", "cmd", "vbs", "vbe", "vb",
        "bas", "frm", "as", "asm", "s", "a65", "s65", "bbcode", "tex", "sty", "cls", "bib", "lisp",
        "lsp", "el", "scm", "sas", "c", "h", "cc", "cpp", "cxx", "hpp", "hh", "hxx", "ino", "ipp",
        "tpp", "ixx", "cppm", "cs", "clj", "cljs", "cljc", "d", "di", "dart", "pas", "dpr", "dfm",
        "lpr", "pp", "dtd", "f", "for", "f90", "f95", "f03", "f08", "go", "groovy", "gradle", "gvy",
        "hbs", "handlebars", "rs", "jsp", "jspx", "tag", "tagx", "lua", "mxml", "nsi", "nsh", "pl",
        "pm", "php", "phtml", "inc", "rb", "gemspec", "rake", "ru", "scala", "sc", "proto", "tcl",
        "tk", "dockerfile", "vhd", "vhdl", "mk", "mak", "diff", "patch", "gitignore", "gitattributes",
        "editorconfig", "srt"
    );

    /**
     * ICU confidences run from 0 to 100; a recognised text extension lowers the bar from 35 to 20.
     */
    private static final int MIN_ICU_CONFIDENCE_TEXT_EXTENSION = 20;
    private static final int MIN_ICU_CONFIDENCE_GENERIC = 35;

    private TextCharsetDetector() {
    }

    /**
     * Returns null when detectDetailed judges the sample to be binary.
     */
    public static Charset detect(byte[] sample, String extension) {
        Detection detection = detectDetailed(sample, extension);
        return detection == null ? null : detection.charset();
    }

    /**
     * The order of checks matters: the UTF-16 heuristic must run before
     * containsDisallowedControls, because UTF-16 text is full of zero bytes that the control check
     * would reject. Strict UTF-8 runs before ICU, so any sample that is valid UTF-8, including
     * pure ASCII, is always reported as UTF-8.
     */
    public static Detection detectDetailed(byte[] sample, String extension) {
        byte[] safeSample = sample == null ? new byte[0] : sample;
        if (safeSample.length == 0) {
            return Detection.of(StandardCharsets.UTF_8);
        }

        Charset bomCharset = bomCharset(safeSample);
        if (bomCharset != null) {
            return Detection.of(bomCharset);
        }

        Charset utf16WithoutBom = detectUtf16WithoutBom(safeSample);
        if (utf16WithoutBom != null) {
            return Detection.of(utf16WithoutBom);
        }

        if (containsDisallowedControls(safeSample)) {
            return null;
        }

        if (validUtf8(safeSample)) {
            return Detection.of(StandardCharsets.UTF_8);
        }

        boolean textExtension = isKnownTextExtension(extension);
        // For an unrecognised or missing extension, a sample with no whitespace and fewer than
        // eight ASCII letters or digits is treated as binary before ICU is consulted.
        if (!textExtension && !hasTextStructure(safeSample)) {
            return null;
        }

        Detection icu = detectWithIcu(safeSample, textExtension);
        if (icu != null) {
            return icu;
        }
        return detectLegacyFallback(safeSample, textExtension);
    }

    public static String decode(byte[] bytes, Charset charset) {
        Charset effective = charset == null ? StandardCharsets.UTF_8 : charset;
        // The String constructor substitutes replacement characters for malformed input instead of
        // throwing.
        return new String(bytes == null ? new byte[0] : bytes, effective);
    }

    /**
     * Keeps each ICU match that reaches the confidence floor, maps to a Java charset and yields
     * decoded text, scoring that text with score. Returns null when no match survives, so the
     * caller falls through to the legacy fallback.
     */
    private static Detection detectWithIcu(byte[] sample, boolean textExtension) {
        CharsetDetector detector = new CharsetDetector();
        detector.setText(sample);
        CharsetMatch[] matches = detector.detectAll();
        if (matches == null || matches.length == 0) {
            return null;
        }

        int minimumConfidence = textExtension ? MIN_ICU_CONFIDENCE_TEXT_EXTENSION : MIN_ICU_CONFIDENCE_GENERIC;
        List<Candidate> accepted = new ArrayList<>();
        for (CharsetMatch match : matches) {
            if (match == null) {
                continue;
            }
            int confidence = match.getConfidence();
            if (confidence < minimumConfidence) {
                continue;
            }
            Charset charset = toJavaCharset(match.getName());
            if (charset == null) {
                continue;
            }
            String decoded = safeDecodedText(match, charset, sample);
            if (decoded != null) {
                accepted.add(new Candidate(charset, decoded, confidence, score(decoded)));
            }
        }
        if (accepted.isEmpty()) {
            return null;
        }

        // The winner is the candidate with the highest text quality score; ICU confidence only
        // breaks ties between equal scores.
        Candidate primary = accepted.stream()
            .max((left, right) -> {
                int byQuality = Integer.compare(left.qualityScore(), right.qualityScore());
                if (byQuality != 0) {
                    return byQuality;
                }
                return Integer.compare(left.confidence(), right.confidence());
            })
            .orElse(null);
        if (primary == null) {
            return null;
        }

        // Charsets that decode the sample to exactly the same text are reported as equally valid.
        LinkedHashSet<Charset> compatible = new LinkedHashSet<>();
        for (Candidate candidate : accepted) {
            if (candidate.qualityScore() == primary.qualityScore()
                && candidate.decoded().equals(primary.decoded())) {
                compatible.add(candidate.charset());
            }
        }
        if (compatible.isEmpty()) {
            compatible.add(primary.charset());
        }
        return new Detection(primary.charset(), compatible);
    }

    private static Detection detectLegacyFallback(byte[] sample, boolean textExtension) {
        Candidate best = null;
        int bestScore = Integer.MIN_VALUE;
        // The comparison is strictly greater, so on equal scores the charset that comes earlier in
        // legacyCandidates wins.
        for (Charset candidate : legacyCandidates()) {
            String decoded = decodeStrictOrNull(sample, candidate);
            if (decoded == null) {
                continue;
            }

            int score = score(decoded);
            if (score > bestScore) {
                bestScore = score;
                best = new Candidate(candidate, decoded, 0, score);
            }
        }
        if (best == null) {
            return null;
        }
        // The best score must scale with the sample length. For a 300-byte sample, a text
        // extension requires at least 100 and any other extension at least 150.
        if (bestScore < minimumAcceptedScore(sample.length, textExtension)) {
            return null;
        }
        return Detection.of(best.charset());
    }

    /**
     * Charset.forName throws runtime exceptions for illegal or unsupported names, so ICU names
     * that Java cannot resolve are dropped rather than aborting detection.
     */
    private static Charset toJavaCharset(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        try {
            return Charset.forName(name);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * If ICU cannot produce the string, the sample is decoded strictly with the mapped Java
     * charset. A null result makes the caller discard this match.
     */
    private static String safeDecodedText(CharsetMatch match, Charset charset, byte[] sample) {
        try {
            return match.getString();
        } catch (IOException | RuntimeException ex) {
            return decodeStrictOrNull(sample, charset);
        }
    }

    private static Charset bomCharset(byte[] bytes) {
        if (startsWith(bytes, UTF_8_BOM)) {
            return StandardCharsets.UTF_8;
        }
        if (startsWith(bytes, UTF_16_BE_BOM)) {
            return StandardCharsets.UTF_16BE;
        }
        if (startsWith(bytes, UTF_16_LE_BOM)) {
            return StandardCharsets.UTF_16LE;
        }
        return null;
    }

    /**
     * Only even-length samples of at least four bytes are considered. For "Hi!\n" in UTF-16LE (48
     * 00 69 00 21 00 0A 00) there are 4 pairs, so the threshold is max(2, 4/3) = 2. zeroOdd and
     * printableEven are both 4, so the result is UTF_16LE; the big-endian test fails first because
     * zeroEven is 0.
     */
    private static Charset detectUtf16WithoutBom(byte[] sample) {
        if (sample.length < 4 || sample.length % 2 != 0) {
            return null;
        }

        int zeroEven = 0;
        int zeroOdd = 0;
        int printableEven = 0;
        int printableOdd = 0;
        int pairs = sample.length / 2;

        // ASCII text in UTF-16 has a zero byte on one side of each pair and a printable byte on the other.
        for (int index = 0; index < sample.length; index += 2) {
            int even = sample[index] & 0xFF;
            int odd = sample[index + 1] & 0xFF;
            if (even == 0) {
                zeroEven++;
            }
            if (odd == 0) {
                zeroOdd++;
            }
            if (isAsciiTextByte(even)) {
                printableEven++;
            }
            if (isAsciiTextByte(odd)) {
                printableOdd++;
            }
        }

        // Big-endian is tested first, so a sample that meets both conditions is reported as
        // UTF_16BE.
        if (zeroEven >= Math.max(2, pairs / 3) && printableOdd >= Math.max(2, pairs / 3)) {
            return StandardCharsets.UTF_16BE;
        }
        if (zeroOdd >= Math.max(2, pairs / 3) && printableEven >= Math.max(2, pairs / 3)) {
            return StandardCharsets.UTF_16LE;
        }
        return null;
    }

    private static boolean isAsciiTextByte(int value) {
        return value == '\t'
            || value == '\n'
            || value == '\r'
            || (value >= 0x20 && value <= 0x7E);
    }

    /**
     * Any zero byte, and any byte below 0x20 other than tab, newline, carriage return and form
     * feed, marks the sample as binary. Bytes 0x7F and above pass, since they can belong to
     * multibyte or legacy encodings.
     */
    private static boolean containsDisallowedControls(byte[] sample) {
        for (byte value : sample) {
            int unsigned = value & 0xFF;
            if (unsigned == 0) {
                return true;
            }
            if (unsigned < 0x20
                && unsigned != '\t'
                && unsigned != '\n'
                && unsigned != '\r'
                && unsigned != '\f') {
                return true;
            }
        }
        return false;
    }

    /**
     * Either one whitespace byte or eight ASCII alphanumerics is enough. For example, "abcdefgh12"
     * passes on its ten alphanumerics alone.
     */
    private static boolean hasTextStructure(byte[] sample) {
        int whitespace = 0;
        int asciiWord = 0;
        for (byte value : sample) {
            int unsigned = value & 0xFF;
            if (unsigned == ' ' || unsigned == '\t' || unsigned == '\n' || unsigned == '\r') {
                whitespace++;
            }
            if ((unsigned >= 'A' && unsigned <= 'Z')
                || (unsigned >= 'a' && unsigned <= 'z')
                || (unsigned >= '0' && unsigned <= '9')) {
                asciiWord++;
            }
        }
        return whitespace > 0 || asciiWord >= 8;
    }

    /**
     * Gives each char a weight: replacement, surrogate or undefined chars cost 10, other control
     * chars cost 8, letters and digits earn 4, whitespace 2 and anything else 1. "Zürich 1" scores
     * 6×4 + 2 + 4 = 30, while a decoding full of U+FFFD goes negative.
     */
    private static int score(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        int score = 0;
        for (int index = 0; index < text.length(); index++) {
            char current = text.charAt(index);
            if (current == '\uFFFD' || Character.isSurrogate(current) || !Character.isDefined(current)) {
                score -= 10;
                continue;
            }
            if (Character.isISOControl(current) && current != '\t' && current != '\n' && current != '\r' && current != '\f') {
                score -= 8;
                continue;
            }
            if (Character.isLetterOrDigit(current)) {
                score += 4;
                continue;
            }
            if (Character.isWhitespace(current)) {
                score += 2;
                continue;
            }
            score += 1;
        }
        return score;
    }

    private static int minimumAcceptedScore(int sampleLength, boolean textExtension) {
        return textExtension
            ? Math.max(4, sampleLength / 3)
            : Math.max(12, sampleLength / 2);
    }

    /**
     * The platform default comes first unless it is UTF-8 or UTF-16, which earlier steps already
     * cover. The LinkedHashSet drops a platform default that repeats a listed charset, and keeps
     * insertion order for the tie rule in detectLegacyFallback. ISO-8859-1 maps all 256 byte
     * values, so at least one candidate always decodes.
     */
    private static Set<Charset> legacyCandidates() {
        LinkedHashSet<Charset> charsets = new LinkedHashSet<>();
        Charset platform = Charset.defaultCharset();
        if (!platform.equals(StandardCharsets.UTF_8)
            && !platform.equals(StandardCharsets.UTF_16LE)
            && !platform.equals(StandardCharsets.UTF_16BE)) {
            charsets.add(platform);
        }
        charsets.add(WINDOWS_1250);
        charsets.add(WINDOWS_1252);
        charsets.add(ISO_8859_2);
        charsets.add(StandardCharsets.ISO_8859_1);
        return charsets;
    }

    /**
     * REPORT makes malformed or unmappable bytes throw instead of being replaced, so a non-null
     * result means the whole sample decoded cleanly.
     */
    private static String decodeStrictOrNull(byte[] bytes, Charset charset) {
        try {
            CharsetDecoder decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
            CharBuffer decoded = decoder.decode(ByteBuffer.wrap(bytes));
            return decoded.toString();
        } catch (CharacterCodingException ex) {
            return null;
        }
    }

    private static boolean validUtf8(byte[] sample) {
        return decodeStrictOrNull(sample, StandardCharsets.UTF_8) != null;
    }

    /**
     * The lookup is case-insensitive via Locale.ROOT, but a leading dot is not stripped, so "TXT"
     * matches while ".txt" does not.
     */
    public static boolean isKnownTextExtension(String extension) {
        if (extension == null || extension.isBlank()) {
            return false;
        }
        return TEXT_EXTENSIONS.contains(extension.toLowerCase(Locale.ROOT));
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix) {
        if (bytes.length < prefix.length) {
            return false;
        }
        for (int index = 0; index < prefix.length; index++) {
            if (bytes[index] != prefix[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Confidence is 0 for candidates produced by the legacy fallback, which has no ICU confidence.
     */
    private record Candidate(Charset charset, String decoded, int confidence, int qualityScore) {
    }

    public record Detection(Charset charset, Set<Charset> compatibleCharsets) {
        /**
         * A null charset becomes UTF-8, and the primary charset is always added to
         * compatibleCharsets before the set is copied into an unmodifiable set.
         */
        public Detection {
            charset = charset == null ? StandardCharsets.UTF_8 : charset;
            LinkedHashSet<Charset> normalized = new LinkedHashSet<>();
            normalized.add(charset);
            if (compatibleCharsets != null) {
                normalized.addAll(compatibleCharsets);
            }
            compatibleCharsets = Set.copyOf(normalized);
        }

        public static Detection of(Charset charset) {
            return new Detection(charset, Set.of(charset));
        }

        /**
         * True when more than one charset decodes the sample to the same text as the primary.
         */
        public boolean ambiguous() {
            return compatibleCharsets.size() > 1;
        }

        /**
         * With several compatible charsets, the names are sorted case-insensitively and joined,
         * for example "ISO-8859-1 / windows-1252".
         */
        public String displayName() {
            if (compatibleCharsets.size() <= 1) {
                return charset.name();
            }
            return compatibleCharsets.stream()
                .map(Charset::name)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.joining(" / "));
        }
    }
}
