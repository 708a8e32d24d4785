package com.vd.txviewer.image;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerSource;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/** Which images the viewer can edit, and where an edited image can be written back. */
public final class ImageEditSupport {
    /** The formats the editor can also write; they match the "Save as" choices. */
    private static final Set<String> EDITABLE_EXTENSIONS = Set.of("png", "jpg", "jpeg", "bmp", "tif", "tiff");
    private static final Set<String> KNOWN_IMAGE_EXTENSIONS = Set.of(
            "png", "jpg", "jpeg", "bmp", "tif", "tiff", "gif", "wbmp", "webp", "ico", "heic", "heif", "avif");

    private ImageEditSupport() {
    }

    /** Matching ignores case; null counts as no extension. */
    public static boolean isKnownImageExtension(String extension) {
        return extension != null && KNOWN_IMAGE_EXTENSIONS.contains(extension.toLowerCase(Locale.ROOT));
    }

    public static boolean isEditableExtension(String extension) {
        return extension != null && EDITABLE_EXTENSIONS.contains(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * Editing is offered for the editable formats wherever the image comes from; only
     * overwriting the original needs a local file.
     */
    static boolean canOfferEdit(ViewerContext context) {
        return context != null && context.probe() != null && isEditableExtension(context.probe().extension());
    }

    /** The source's local file, from its "localPath" metadata, when that names a regular file. */
    public static Optional<Path> localPath(ViewerSource source) {
        String value = source == null ? null : source.metadata().get("localPath");
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            Path path = Path.of(value);
            return Files.isRegularFile(path) ? Optional.of(path) : Optional.empty();
        } catch (InvalidPathException ex) {
            return Optional.empty();
        }
    }
}
