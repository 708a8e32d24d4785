package com.vd.tyrix.print;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

/**
 * Prints one image on one page, centred in the printable area. A larger image is scaled down to
 * fit, keeping its aspect ratio; a smaller one prints at one pixel per point.
 */
public final class ImagePrintable implements Printable {
    private final BufferedImage image;

    public ImagePrintable(BufferedImage image) {
        this.image = image;
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        if (pageIndex > 0) {
            return NO_SUCH_PAGE;
        }
        double areaWidth = pageFormat.getImageableWidth();
        double areaHeight = pageFormat.getImageableHeight();
        // Example: a 2000x1000 image on a 500x700 area is scaled by 0.25 to 500x250.
        double scale = Math.min(1.0, Math.min(areaWidth / image.getWidth(), areaHeight / image.getHeight()));
        double width = image.getWidth() * scale;
        double height = image.getHeight() * scale;
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.translate(pageFormat.getImageableX() + (areaWidth - width) / 2, pageFormat.getImageableY() + (areaHeight - height) / 2);
            g.scale(scale, scale);
            g.drawImage(image, 0, 0, null);
        } finally {
            g.dispose();
        }
        return PAGE_EXISTS;
    }
}
