/*
 * Supplies file-type icons on macOS by asking the internal AWT image class for a file's icon at 16
 * pixels, reached by reflection, and falls back to another source (Swing by default) when the
 * native path yields nothing or throws. The native loader is created lazily on first use through a
 * factory and kept in a volatile field with double-checked locking. A factory that returns null
 * leaves the field unset, so the next request tries again. Native images are painted centred onto
 * a fresh 16×16 ARGB image so every icon returned has the same size.
 */
package com.vd.tyrix.ui.view;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.ImageIcon;

final class MacOsFileTypeIconSource implements FileTypeIconSource {
    /**
     * Size passed to the native loader for both width and height, and the side of the square image
     * returned.
     */
    private static final int ICON_SIZE = 16;

    private final FileTypeIconSource fallbackSource;
    private final Supplier<NativeFileIconLoader> nativeIconLoaderFactory;
    /**
     * Volatile so the lock-free read in nativeIconLoader() sees a loader another thread fully
     * published.
     */
    private volatile NativeFileIconLoader nativeIconLoader;

    MacOsFileTypeIconSource(FileTypeIconSource fallbackSource) {
        this(fallbackSource, CImageFileIconLoader::createOrNull);
    }

    /**
     * Uses a fixed loader; passing null makes the factory always return null, so every request
     * goes to the fallback.
     */
    MacOsFileTypeIconSource(FileTypeIconSource fallbackSource, NativeFileIconLoader nativeIconLoader) {
        this(fallbackSource, () -> nativeIconLoader);
    }

    private MacOsFileTypeIconSource(
            FileTypeIconSource fallbackSource,
            Supplier<NativeFileIconLoader> nativeIconLoaderFactory
    ) {
        this.fallbackSource = fallbackSource == null ? new SwingFileTypeIconSource() : fallbackSource;
        this.nativeIconLoaderFactory = nativeIconLoaderFactory == null
                ? CImageFileIconLoader::createOrNull
                : nativeIconLoaderFactory;
    }

    @Override
    public Optional<Icon> iconFor(FileTypeIconRequest request) {
        if (request == null) {
            return Optional.empty();
        }
        try {
            Optional<Icon> nativeIcon = nativeIconFor(request);
            // An empty native result and a thrown error both lead to the fallback source.
            return nativeIcon.isPresent() ? nativeIcon : fallbackIcon(request);
        } catch (LinkageError | RuntimeException ex) {
            return fallbackIcon(request);
        }
    }

    private Optional<Icon> nativeIconFor(FileTypeIconRequest request) {
        if (request.sampleFile() == null) {
            return Optional.empty();
        }
        NativeFileIconLoader loader = nativeIconLoader();
        if (loader == null) {
            return Optional.empty();
        }
        return loader.iconFor(request.sampleFile().getAbsolutePath(), ICON_SIZE);
    }

    /**
     * The fast path reads the volatile field without locking; under the lock the field is checked
     * again so the factory runs at most once per successful creation.
     */
    private NativeFileIconLoader nativeIconLoader() {
        NativeFileIconLoader current = nativeIconLoader;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            if (nativeIconLoader == null) {
                NativeFileIconLoader created = nativeIconLoaderFactory.get();
                // A null result is not stored, so headless or unsupported environments call the
                // factory again on every request.
                if (created == null) {
                    return null;
                }
                nativeIconLoader = created;
            }
            return nativeIconLoader;
        }
    }

    private Optional<Icon> fallbackIcon(FileTypeIconRequest request) {
        try {
            Optional<Icon> icon = fallbackSource.iconFor(request);
            return icon == null ? Optional.empty() : icon;
        } catch (LinkageError | RuntimeException ex) {
            return Optional.empty();
        }
    }

    interface NativeFileIconLoader {
        Optional<Icon> iconFor(String filePath, int targetSize);
    }

    private static final class CImageFileIconLoader implements NativeFileIconLoader {
        private final Method createImageOfFile;

        private CImageFileIconLoader(Method createImageOfFile) {
            this.createImageOfFile = createImageOfFile;
        }

        /**
         * Returns null when headless, or when the class or method cannot be found or made
         * accessible; setAccessible fails with a RuntimeException if the module is not opened.
         */
        private static NativeFileIconLoader createOrNull() {
            if (GraphicsEnvironment.isHeadless()) {
                return null;
            }
            try {
                Toolkit.getDefaultToolkit();
                // The macOS AWT image class is internal, so its file icon factory is reached by reflection.
                Class<?> cImageClass = Class.forName("sun.lwawt.macosx.CImage");
                Method createImageOfFile = cImageClass.getDeclaredMethod(
                        "createImageOfFile",
                        String.class,
                        int.class,
                        int.class
                );
                createImageOfFile.setAccessible(true);
                return new CImageFileIconLoader(createImageOfFile);
            } catch (ClassNotFoundException | LinkageError | NoSuchMethodException | RuntimeException ex) {
                return null;
            }
        }

        @Override
        public Optional<Icon> iconFor(String filePath, int targetSize) {
            // A blank path or a non-positive size yields no icon without calling the native
            // method.
            if (filePath == null || filePath.isBlank() || targetSize <= 0) {
                return Optional.empty();
            }
            try {
                // The target method is static, hence the null receiver; it is asked for a square
                // image of targetSize.
                Object image = createImageOfFile.invoke(null, filePath, targetSize, targetSize);
                if (!(image instanceof Image nativeImage)) {
                    return Optional.empty();
                }
                ImageIcon loadedIcon = new ImageIcon(nativeImage);
                // A non-positive width or height means the image could not be loaded, so no icon
                // is produced.
                if (loadedIcon.getIconWidth() <= 0 || loadedIcon.getIconHeight() <= 0) {
                    return Optional.empty();
                }
                // The result is copied into a fixed-size image rather than wrapping the native
                // image directly.
                return Optional.of(new ImageIcon(iconImage(loadedIcon, targetSize)));
            } catch (IllegalAccessException | InvocationTargetException | LinkageError | RuntimeException ex) {
                return Optional.empty();
            }
        }

        /**
         * The icon is painted at its own size and centred. Example: a 12×12 icon at target 16 is
         * offset by (16-12)/2 = 2, leaving a transparent border; a 32×32 icon is offset by -8 and
         * cropped to its centre.
         */
        private BufferedImage iconImage(ImageIcon loadedIcon, int targetSize) {
            BufferedImage target = new BufferedImage(targetSize, targetSize, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = target.createGraphics();
            try {
                graphics.setRenderingHint(
                        RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC
                );
                graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                loadedIcon.paintIcon(
                        null,
                        graphics,
                        (targetSize - loadedIcon.getIconWidth()) / 2,
                        (targetSize - loadedIcon.getIconHeight()) / 2
                );
            } finally {
                // Releases the graphics context even if painting throws.
                graphics.dispose();
            }
            return target;
        }
    }
}
