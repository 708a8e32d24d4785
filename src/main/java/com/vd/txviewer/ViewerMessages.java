package com.vd.txviewer;

import com.vd.tyrix.i18n.I18n;

/** Localized texts for the viewers, looked up by key with MessageFormat arguments. */
@FunctionalInterface
public interface ViewerMessages {
    String text(String key, Object... args);

    /** The application's message bundle. */
    static ViewerMessages defaults() {
        return I18n::tr;
    }
}
