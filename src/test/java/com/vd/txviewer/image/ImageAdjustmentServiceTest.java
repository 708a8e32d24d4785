/*
 * Checks the geometry and colour math of the image operations on a 3×2 sample whose single red
 * pixel shows where the top-left corner ends up. Turns and flips are checked by finding that red
 * pixel, and colour changes by exact pixel values. Crop and resize are checked by size and
 * content, and JPEG writing by how transparency is flattened and by the file count in the
 * directory.
 */
package com.vd.txviewer.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageAdjustmentServiceTest {
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;

    /** 3 x 2, red in the top-left corner, blue elsewhere. */
    private static BufferedImage sample() {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 3; x++) {
                image.setRGB(x, y, x == 0 && y == 0 ? RED : BLUE);
            }
        }
        return image;
    }

    @Test
    void turnsAndMirrorsMovePixelsWhereAsked() {
        // Turning the 3×2 image right gives a 2×3 image and carries the top-left corner to the
        // top-right, at (1, 0).
        BufferedImage right = ImageAdjustmentService.rotateRight(sample());
        assertEquals(2, right.getWidth());
        assertEquals(RED, right.getRGB(1, 0));
        // Turning left carries the top-left corner to the bottom-left, at (0, 2) in the 2×3
        // result.
        assertEquals(RED, ImageAdjustmentService.rotateLeft(sample()).getRGB(0, 2));
        assertEquals(RED, ImageAdjustmentService.flipHorizontal(sample()).getRGB(2, 0));
        assertEquals(RED, ImageAdjustmentService.flipVertical(sample()).getRGB(0, 1));
        // EXIF orientation 7 turns clockwise and mirrors top and bottom.
        assertEquals(RED, ExifOrientation.TRANSVERSE.apply(sample()).getRGB(1, 2));
    }

    @Test
    void colourAdjustmentsChangeEveryPixel() {
        // 0x4C is 76, about 0.299 × 255, the luminance weight of pure red.
        assertEquals(0xFF4C4C4C, ImageAdjustmentService.grayscale(sample()).getRGB(0, 0));
        // Raising the first factor to 1.0 drives a blue pixel to full white.
        assertEquals(0xFFFFFFFF, ImageAdjustmentService.adjust(sample(), 1.0, 0.0, 0.0).getRGB(1, 1));
        assertEquals(0xFF808080, ImageAdjustmentService.adjust(sample(), 0.0, -1.0, 0.0).getRGB(0, 0));
        assertEquals(0xFF4C4C4C, ImageAdjustmentService.adjust(sample(), 0.0, 0.0, -1.0).getRGB(0, 0));
        // All three factors at zero leave the pixel unchanged.
        assertEquals(sample().getRGB(1, 1), ImageAdjustmentService.adjust(sample(), 0.0, 0.0, 0.0).getRGB(1, 1));
    }

    @Test
    void cropAndResizeKeepTheChosenArea() {
        // The rectangle is clipped to the image: it starts at (−5, −5) with size 6, so it covers
        // only (0, 0), leaving a 1×1 crop of the red corner.
        BufferedImage cropped = ImageAdjustmentService.crop(sample(), new Rectangle(-5, -5, 6, 6));
        assertEquals(1, cropped.getWidth());
        assertEquals(RED, cropped.getRGB(0, 0));
        // A rectangle wholly outside the image gives null rather than an empty image.
        assertNull(ImageAdjustmentService.crop(sample(), new Rectangle(10, 10, 2, 2)));
        BufferedImage resized = ImageAdjustmentService.resize(sample(), 30, 20);
        assertEquals(30, resized.getWidth());
        assertEquals(20, resized.getHeight());
        // The bottom-right corner is still blue after a tenfold enlargement, so the red does not
        // bleed that far.
        assertEquals(BLUE, resized.getRGB(29, 19));
    }

    @Test
    void writtenJpegLaysTransparencyOverWhite(@TempDir Path directory) throws Exception {
        // A new ARGB image is fully transparent.
        BufferedImage transparent = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        // A file already exists at the target, so the write must replace it.
        Path target = Files.writeString(directory.resolve("photo.jpg"), "old");

        ImageAdjustmentService.write(transparent, target, "jpg");

        int pixel = ImageIO.read(target.toFile()).getRGB(4, 4);
        // The blue channel is 0xFF, so the transparent pixels were laid over white, not over
        // black.
        assertEquals(0xFF, pixel & 0xFF);
        // Only photo.jpg is left in the directory; no other file remains beside the target.
        assertEquals(1, Files.list(directory).count());
    }
}
