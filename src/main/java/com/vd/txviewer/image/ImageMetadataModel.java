package com.vd.txviewer.image;

import java.util.List;

/** Image facts for the viewer's side panel, in titled sections of labelled values. */
record ImageMetadataModel(List<Section> sections) {
    ImageMetadataModel {
        sections = sections == null ? List.of() : List.copyOf(sections);
    }

    boolean hasSections() {
        return !sections.isEmpty();
    }

    /** titleKey and each entry's labelKey are message keys; values are shown as they are. */
    record Section(String titleKey, List<Entry> entries) {
        Section {
            entries = entries == null ? List.of() : List.copyOf(entries);
        }
    }

    record Entry(String labelKey, String value) {
    }
}
