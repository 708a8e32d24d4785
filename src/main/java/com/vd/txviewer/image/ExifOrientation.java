package com.vd.txviewer.image;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The EXIF orientation of a photo: how its stored pixels must be turned to show upright. The
 * constants follow the EXIF values 1 to 8.
 */
public enum ExifOrientation {
    NORMAL,
    FLIP_HORIZONTAL,
    ROTATE_180,
    FLIP_VERTICAL,
    TRANSPOSE,
    ROTATE_90,
    TRANSVERSE,
    ROTATE_270;

    /**
     * Reads the orientation from the first bytes of an image file. Missing, truncated or
     * unreadable metadata gives NORMAL.
     */
    public static ExifOrientation read(byte[] prefix) {
        if (prefix == null || prefix.length == 0) {
            return NORMAL;
        }
        try {
            return of(ImageMetadataReader.readMetadata(new ByteArrayInputStream(prefix)));
        } catch (ImageProcessingException | IOException | RuntimeException ex) {
            return NORMAL;
        }
    }

    /** A missing tag or a value outside 1 to 8 gives NORMAL. */
    static ExifOrientation of(Metadata metadata) {
        ExifIFD0Directory directory = metadata == null ? null : metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
        if (directory == null || !directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
            return NORMAL;
        }
        try {
            int value = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            return value >= 1 && value <= values().length ? values()[value - 1] : NORMAL;
        } catch (MetadataException ex) {
            return NORMAL;
        }
    }

    /** Width as shown: the quarter turns swap width and height. */
    public int displayWidth(int width, int height) {
        return swapsAxes() ? height : width;
    }

    public int displayHeight(int width, int height) {
        return swapsAxes() ? width : height;
    }

    /** Returns the image turned upright; NORMAL returns the same image. */
    public BufferedImage apply(BufferedImage image) {
        return switch (this) {
            case NORMAL -> image;
            case FLIP_HORIZONTAL -> ImageAdjustmentService.flipHorizontal(image);
            case ROTATE_180 -> ImageAdjustmentService.flipVertical(ImageAdjustmentService.flipHorizontal(image));
            case FLIP_VERTICAL -> ImageAdjustmentService.flipVertical(image);
            // Transposing mirrors across the main diagonal: a clockwise turn, then a mirror.
            case TRANSPOSE -> ImageAdjustmentService.flipHorizontal(ImageAdjustmentService.rotateRight(image));
            case ROTATE_90 -> ImageAdjustmentService.rotateRight(image);
            case TRANSVERSE -> ImageAdjustmentService.flipVertical(ImageAdjustmentService.rotateRight(image));
            case ROTATE_270 -> ImageAdjustmentService.rotateLeft(image);
        };
    }

    private boolean swapsAxes() {
        return ordinal() >= TRANSPOSE.ordinal();
    }
}
