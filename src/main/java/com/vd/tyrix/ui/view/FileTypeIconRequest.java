/*
 * Carries one icon lookup; a null extension becomes empty.
 */
package com.vd.tyrix.ui.view;

import java.io.File;

record FileTypeIconRequest(File sampleFile, boolean directory, String extension) {
    FileTypeIconRequest {
        extension = extension == null ? "" : extension;
    }
}
