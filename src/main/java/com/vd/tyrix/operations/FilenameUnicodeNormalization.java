/*
 * Maps each choice to a label message key and a java.text.Normalizer form, with NONE carrying no
 * form so that apply returns its input unchanged. apply turns null into an empty string first.
 */
package com.vd.tyrix.operations;

import java.text.Normalizer;

/**
 * Supported Unicode normalization forms for filename transformations.
 */
public enum FilenameUnicodeNormalization {
    NONE("dialog.filename_normalization_unicode_none", null),
    NFC("dialog.filename_normalization_unicode_nfc", Normalizer.Form.NFC),
    NFD("dialog.filename_normalization_unicode_nfd", Normalizer.Form.NFD),
    NFKC("dialog.filename_normalization_unicode_nfkc", Normalizer.Form.NFKC),
    NFKD("dialog.filename_normalization_unicode_nfkd", Normalizer.Form.NFKD);

    private final String labelKey;
    private final Normalizer.Form form;

    FilenameUnicodeNormalization(String labelKey, Normalizer.Form form) {
        this.labelKey = labelKey;
        this.form = form;
    }

    public String labelKey() {
        return labelKey;
    }

    /**
     * Applies the selected Unicode normalization form.
     */
    public String apply(String value) {
        String safeValue = value == null ? "" : value;
        // The compatibility forms also fold characters such as the ligature "ﬁ" into "fi", which
        // the canonical forms leave alone.
        return form == null ? safeValue : Normalizer.normalize(safeValue, form);
    }
}
