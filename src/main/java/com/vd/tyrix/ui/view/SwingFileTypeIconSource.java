/*
 * Resolves file-type icons through a Swing FileSystemView using the request's sample file. When
 * the view returns null or throws a runtime exception, it falls back to the look and feel's
 * generic file or directory icon.
 */
package com.vd.tyrix.ui.view;

import java.util.Optional;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * Swing implementation that delegates icon lookup to the current platform file system view.
 */
final class SwingFileTypeIconSource implements FileTypeIconSource {
    private final FileSystemView fileSystemView;

    SwingFileTypeIconSource() {
        this(FileSystemView.getFileSystemView());
    }

    SwingFileTypeIconSource(FileSystemView fileSystemView) {
        // A null argument falls back to the platform view, so the field is never null.
        this.fileSystemView = fileSystemView == null ? FileSystemView.getFileSystemView() : fileSystemView;
    }

    @Override
    public Optional<Icon> iconFor(FileTypeIconRequest request) {
        if (request == null || request.sampleFile() == null) {
            return Optional.empty();
        }
        try {
            Icon icon = fileSystemView.getSystemIcon(request.sampleFile());
            if (icon == null) {
                icon = fallbackIcon(request.directory());
            }
            return Optional.ofNullable(icon);
        } catch (RuntimeException ex) {
            return Optional.ofNullable(fallbackIcon(request.directory()));
        }
    }

    private Icon fallbackIcon(boolean directory) {
        // UIManager returns null when the key is undefined, which leads to an empty Optional.
        return UIManager.getIcon(directory ? "FileView.directoryIcon" : "FileView.fileIcon");
    }
}
