package com.vd.tyrix.app.update;

import com.vd.tyrix.i18n.I18n;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A release version in Semantic Versioning 2.0 form, MAJOR.MINOR.PATCH with an optional
 * pre-release ("-beta.2") and build ("+42") part, ordered by the SemVer precedence rules.
 */
public record SemanticVersion(long major, long minor, long patch, List<String> preRelease)
        implements Comparable<SemanticVersion> {

    private static final Pattern FORMAT = Pattern.compile(
            "(0|[1-9]\\d{0,17})\\.(0|[1-9]\\d{0,17})\\.(0|[1-9]\\d{0,17})"
                    + "(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?(?:\\+[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*)?");

    public SemanticVersion {
        preRelease = preRelease == null ? List.of() : List.copyOf(preRelease);
    }

    /**
     * Build metadata is dropped, since it has no part in precedence.
     *
     * @throws IllegalArgumentException if the text is not a version of this form
     */
    public static SemanticVersion parse(String text) {
        String value = text == null ? "" : text.trim();
        Matcher matcher = FORMAT.matcher(value);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(I18n.tr("update.error.version_invalid", value));
        }
        List<String> preRelease = matcher.group(4) == null ? List.of() : List.of(matcher.group(4).split("\\."));
        for (String identifier : preRelease) {
            // Numeric pre-release identifiers take no leading zeros.
            if (identifier.length() > 1 && identifier.startsWith("0") && identifier.chars().allMatch(Character::isDigit)) {
                throw new IllegalArgumentException(I18n.tr("update.error.version_invalid", value));
            }
        }
        return new SemanticVersion(Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2)),
                Long.parseLong(matcher.group(3)), preRelease);
    }

    /**
     * A pre-release ranks below its release. Pre-release identifiers compare one by one: numbers
     * numerically and below words, words in ASCII order, and a shorter list first when all else
     * is equal, so 1.0.0-alpha &lt; 1.0.0-alpha.1 &lt; 1.0.0-beta &lt; 1.0.0.
     */
    @Override
    public int compareTo(SemanticVersion other) {
        int result = Long.compare(major, other.major);
        if (result == 0) {
            result = Long.compare(minor, other.minor);
        }
        if (result == 0) {
            result = Long.compare(patch, other.patch);
        }
        if (result != 0 || preRelease.equals(other.preRelease)) {
            return result;
        }
        if (preRelease.isEmpty() || other.preRelease.isEmpty()) {
            return preRelease.isEmpty() ? 1 : -1;
        }
        for (int index = 0; index < Math.min(preRelease.size(), other.preRelease.size()); index++) {
            result = compareIdentifiers(preRelease.get(index), other.preRelease.get(index));
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(preRelease.size(), other.preRelease.size());
    }

    private static int compareIdentifiers(String left, String right) {
        boolean leftNumeric = left.chars().allMatch(Character::isDigit);
        boolean rightNumeric = right.chars().allMatch(Character::isDigit);
        if (leftNumeric && rightNumeric) {
            // Equal-length digit strings without leading zeros order like their numbers.
            return left.length() != right.length() ? Integer.compare(left.length(), right.length()) : left.compareTo(right);
        }
        if (leftNumeric != rightNumeric) {
            return leftNumeric ? -1 : 1;
        }
        return left.compareTo(right);
    }
}
