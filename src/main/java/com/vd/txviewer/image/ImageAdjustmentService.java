package com.vd.txviewer.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * The image editor's operations. Each returns a new image and leaves its input unchanged; results
 * are RGB, or ARGB when the input has alpha.
 */
final class ImageAdjustmentService {
    private ImageAdjustmentService() {
    }

    /** A quarter turn counter-clockwise. */
    static BufferedImage rotateLeft(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        BufferedImage result = blank(image, height, width);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result.setRGB(y, width - 1 - x, image.getRGB(x, y));
            }
        }
        return result;
    }

    /** A quarter turn clockwise. */
    static BufferedImage rotateRight(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        BufferedImage result = blank(image, height, width);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result.setRGB(height - 1 - y, x, image.getRGB(x, y));
            }
        }
        return result;
    }

    /** Mirrors left and right. */
    static BufferedImage flipHorizontal(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        BufferedImage result = blank(image, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result.setRGB(width - 1 - x, y, image.getRGB(x, y));
            }
        }
        return result;
    }

    /** Mirrors top and bottom. */
    static BufferedImage flipVertical(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        BufferedImage result = blank(image, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result.setRGB(x, height - 1 - y, image.getRGB(x, y));
            }
        }
        return result;
    }

    /** Replaces each colour by its luma, 0.299 R + 0.587 G + 0.114 B; alpha is kept. */
    static BufferedImage grayscale(BufferedImage image) {
        BufferedImage result = blank(image, image.getWidth(), image.getHeight());
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                int luma = clamp(luma(argb));
                result.setRGB(x, y, (argb & 0xFF000000) | luma << 16 | luma << 8 | luma);
            }
        }
        return result;
    }

    /**
     * Keeps the part of the image inside selection, clipped to the image. A selection wholly
     * outside gives null, which the editor ignores.
     */
    static BufferedImage crop(BufferedImage image, Rectangle selection) {
        Rectangle area = selection.intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
        if (area.isEmpty()) {
            return null;
        }
        BufferedImage result = blank(image, area.width, area.height);
        Graphics2D g = result.createGraphics();
        try {
            g.drawImage(image, -area.x, -area.y, null);
        } finally {
            g.dispose();
        }
        return result;
    }

    /**
     * Scales to width × height with bicubic interpolation; a size that is not positive throws
     * IllegalArgumentException.
     */
    static BufferedImage resize(BufferedImage image, int width, int height) {
        BufferedImage result = blank(image, width, height);
        Graphics2D g = result.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(image, 0, 0, width, height, null);
        } finally {
            g.dispose();
        }
        return result;
    }

    /**
     * Each amount runs from -1 to 1, and 0 leaves that property as it is. Brightness adds up to a
     * full 255 to each channel; contrast scales the distance from mid-grey by 1 + contrast;
     * saturation scales the distance from the pixel's luma by 1 + saturation, so -1 gives grey.
     */
    static BufferedImage adjust(BufferedImage image, double brightness, double contrast, double saturation) {
        BufferedImage result = blank(image, image.getWidth(), image.getHeight());
        double offset = brightness * 255.0;
        double contrastFactor = 1.0 + contrast;
        double saturationFactor = 1.0 + saturation;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                double luma = luma(argb);
                int red = adjustChannel(argb >> 16 & 0xFF, luma, offset, contrastFactor, saturationFactor);
                int green = adjustChannel(argb >> 8 & 0xFF, luma, offset, contrastFactor, saturationFactor);
                int blue = adjustChannel(argb & 0xFF, luma, offset, contrastFactor, saturationFactor);
                result.setRGB(x, y, (argb & 0xFF000000) | red << 16 | green << 8 | blue);
            }
        }
        return result;
    }

    /** Decoded size in memory, used to bound the undo history. */
    static long estimatedBytes(BufferedImage image) {
        int bytesPerPixel = Math.max(1, (image.getColorModel().getPixelSize() + 7) / 8);
        return (long) image.getWidth() * image.getHeight() * bytesPerPixel;
    }

    /**
     * Writes in the format the extension names: png, jpg or jpeg, bmp, tif or tiff. JPEG and BMP
     * have no alpha, so transparent pixels are laid over white. The file is written beside the
     * target first and then moved over it, so a failed write leaves an existing file intact.
     */
    static void write(BufferedImage image, Path target, String extension) throws IOException {
        String format = switch (extension == null ? "" : extension.toLowerCase(Locale.ROOT)) {
            case "png" -> "png";
            case "jpg", "jpeg" -> "jpeg";
            case "bmp" -> "bmp";
            case "tif", "tiff" -> "tiff";
            default -> throw new IOException("Unsupported image format: " + extension);
        };
        BufferedImage output = image;
        if (("jpeg".equals(format) || "bmp".equals(format)) && image.getColorModel().hasAlpha()) {
            output = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = output.createGraphics();
            try {
                g.drawImage(image, 0, 0, Color.WHITE, null);
            } finally {
                g.dispose();
            }
        }
        Path directory = target.toAbsolutePath().getParent();
        Path temporary = Files.createTempFile(directory, ".tyrix-image-", "." + format);
        try {
            if (!ImageIO.write(output, format, temporary.toFile())) {
                throw new IOException("No image writer for " + format);
            }
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private static int adjustChannel(int value, double luma, double offset, double contrastFactor, double saturationFactor) {
        double saturated = luma + (value - luma) * saturationFactor;
        double contrasted = (saturated + offset - 128.0) * contrastFactor + 128.0;
        return clamp(contrasted);
    }

    private static double luma(int argb) {
        return 0.299 * (argb >> 16 & 0xFF) + 0.587 * (argb >> 8 & 0xFF) + 0.114 * (argb & 0xFF);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    private static BufferedImage blank(BufferedImage source, int width, int height) {
        int type = source.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        return new BufferedImage(width, height, type);
    }
}
