/*
 * Strategy that turns a sample-file request into an optional icon.
 */
package com.vd.tyrix.ui.view;

import java.util.Optional;

import javax.swing.Icon;

interface FileTypeIconSource {
    Optional<Icon> iconFor(FileTypeIconRequest request);
}
