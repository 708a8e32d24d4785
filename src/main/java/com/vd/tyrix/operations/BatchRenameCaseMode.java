/*
 * Lists the case transforms a batch rename can apply to a rendered name, each with an i18n label
 * key. apply maps null to an empty string. Lower and upper casing use Locale.ROOT, so results do
 * not depend on the user's locale.
 */
package com.vd.tyrix.operations;

import java.util.Locale;

public enum BatchRenameCaseMode {
    NONE("dialog.batch_rename_case_none"),
    LOWER("dialog.batch_rename_case_lower"),
    UPPER("dialog.batch_rename_case_upper"),
    TITLE("dialog.batch_rename_case_title");

    private final String labelKey;

    BatchRenameCaseMode(String labelKey) {
        this.labelKey = labelKey;
    }

    public String labelKey() {
        return labelKey;
    }

    public String apply(String value) {
        String safeValue = value == null ? "" : value;
        return switch (this) {
            case NONE -> safeValue;
            case LOWER -> safeValue.toLowerCase(Locale.ROOT);
            case UPPER -> safeValue.toUpperCase(Locale.ROOT);
            case TITLE -> titleCase(safeValue);
        };
    }

    /**
     * Title-cases each run of letters and digits: the first character is title-cased, the rest are
     * lowered, and any other character starts a new run. For example, "my_FILE 2x" becomes
     * "My_File 2x".
     */
    private static String titleCase(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        boolean nextUpper = true;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isLetterOrDigit(character)) {
                builder.append(nextUpper ? Character.toTitleCase(character) : Character.toLowerCase(character));
                nextUpper = false;
            } else {
                builder.append(character);
                nextUpper = true;
            }
        }
        return builder.toString();
    }
}
