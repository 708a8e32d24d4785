/*
 * Supplies the application's icons from bundled PNGs named by pixel size. These serve as window
 * icons at every available size, as a 128-pixel About icon, and as an inset dock icon rendered at
 * several resolutions. The dock icon, and the About icon's fallback, are drawn from the 64-pixel
 * PNG and shrunk inside a transparent margin. A missing resource is skipped or yields null rather
 * than throwing.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.platform.PlatformSupport;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Taskbar;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

final class ApplicationIcons {
    static final int[] ICON_SIZES = {16, 32, 64, 128, 256, 512, 1024};

    private static final int ABOUT_ICON_DISPLAY_SIZE = 128;
    private static final String ABOUT_LOGO_RESOURCE = "/icons/about/Tyrix_logo.png";
    private static final int RUNTIME_DOCK_ICON_SOURCE_SIZE = 64;
    private static final int[] DOCK_ICON_VARIANT_SIZES = {64, 128, 256, 512, 1024};
    private static final double RUNTIME_DOCK_ICON_INSET_RATIO = 0.09375d;

    private ApplicationIcons() {
    }

    /**
     * Sizes whose PNG is missing are left out, so the unmodifiable list may be shorter than
     * ICON_SIZES or even empty.
     */
    static List<Image> windowIcons() {
        List<Image> icons = new ArrayList<>();
        for (int size : ICON_SIZES) {
            Image image = imageResource(size);
            if (image != null) {
                icons.add(image);
            }
        }
        return List.copyOf(icons);
    }

    static Icon aboutIcon() {
        Image image = aboutLogoImage();
        if (image == null) {
            // Without the logo resource, the About icon falls back to an inset variant drawn from
            // the 64-pixel PNG. The result is null when that PNG is absent too.
            image = runtimeDockIconVariant(ABOUT_ICON_DISPLAY_SIZE);
        }
        return image == null ? null : new ScaledIcon(image, ABOUT_ICON_DISPLAY_SIZE);
    }

    static Image dockIcon() {
        Image source = imageResource(RUNTIME_DOCK_ICON_SOURCE_SIZE);
        if (source == null) {
            return null;
        }

        List<Image> variants = new ArrayList<>();
        for (int size : DOCK_ICON_VARIANT_SIZES) {
            variants.add(runtimeDockIconVariant(source, size));
        }
        // The multi-resolution image lets the platform pick the variant nearest to the size it
        // needs. Each variant is redrawn from the same 64-pixel source.
        return new BaseMultiResolutionImage(variants.toArray(Image[]::new));
    }

    static void applyDockIconIfSupported() {
        if (!shouldApplyRuntimeDockIcon()) {
            return;
        }
        // Taskbar cannot be used in headless mode or where it is unsupported, so both cases are
        // checked before getTaskbar.
        if (GraphicsEnvironment.isHeadless() || !Taskbar.isTaskbarSupported()) {
            return;
        }
        try {
            Taskbar taskbar = Taskbar.getTaskbar();
            Image icon = dockIcon();
            if (icon != null && taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                taskbar.setIconImage(icon);
            }
        } catch (SecurityException | UnsupportedOperationException ignored) {
        }
    }

    /**
     * Only a packaged macOS app, marked by a non-blank jpackage version property, skips the
     * runtime icon. Any other OS, or an unpackaged run on macOS, applies it.
     */
    static boolean shouldApplyRuntimeDockIcon(String osName, String jpackageAppVersion) {
        boolean packagedApplication = jpackageAppVersion != null && !jpackageAppVersion.isBlank();
        boolean packagedMacApplication = PlatformSupport.family(osName) == PlatformSupport.Family.MAC_OS
            && packagedApplication;
        return !packagedMacApplication;
    }

    private static boolean shouldApplyRuntimeDockIcon() {
        return shouldApplyRuntimeDockIcon(
            System.getProperty("os.name", ""),
            System.getProperty("jpackage.app-version")
        );
    }

    static URL pngResource(int size) {
        return ApplicationIcons.class.getResource("/icons/png/tyrix-" + size + ".png");
    }

    private static Image aboutLogoImage() {
        URL iconUrl = ApplicationIcons.class.getResource(ABOUT_LOGO_RESOURCE);
        return iconUrl == null ? null : new ImageIcon(iconUrl).getImage();
    }

    private static Image imageResource(int size) {
        URL iconUrl = pngResource(size);
        return iconUrl == null ? null : new ImageIcon(iconUrl).getImage();
    }

    private static Image runtimeDockIconVariant(int size) {
        Image source = imageResource(RUNTIME_DOCK_ICON_SOURCE_SIZE);
        return source == null ? null : runtimeDockIconVariant(source, size);
    }

    private static Image runtimeDockIconVariant(Image source, int size) {
        // Worked example: size 64 gives inset round(6.0) = 6 and drawSize 52; size 1024 gives
        // inset 96 and drawSize 832. Both values are clamped to at least 1, so tiny sizes still
        // draw.
        int inset = Math.max(1, (int) Math.round(size * RUNTIME_DOCK_ICON_INSET_RATIO));
        int drawSize = Math.max(1, size - inset * 2);
        // The ARGB type keeps the margin transparent.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            configureQualityRendering(graphics);
            graphics.drawImage(source, inset, inset, drawSize, drawSize, null);
        } finally {
            graphics.dispose();
        }
        return image;
    }

    private static void configureQualityRendering(Graphics2D graphics) {
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    /**
     * Paints the image scaled into a square of size pixels. It draws on a Graphics copy so the
     * rendering hints do not leak into the caller's graphics.
     */
    private record ScaledIcon(Image image, int size) implements Icon {
        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D copy = (Graphics2D) graphics.create();
            try {
                configureQualityRendering(copy);
                copy.drawImage(image, x, y, size, size, null);
            } finally {
                copy.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }
}
