package com.vd.txviewer.image;

import java.util.List;

/** Image facts for the viewer's side panel, in titled sections of labelled values. */
record ImageMetadataModel(List<Section> sections) {
    boolean hasSections() {
        return !sections.isEmpty();
    }

    /** titleKey and each entry's labelKey are message keys; values are shown as they are. */
    record Section(String titleKey, List<Entry> entries) {
    }

    record Entry(String labelKey, String value) {
    }
}
