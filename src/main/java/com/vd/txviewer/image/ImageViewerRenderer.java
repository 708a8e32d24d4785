package com.vd.txviewer.image;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JComponent;

/**
 * Shows images that Java's image readers decode, turned upright by their EXIF orientation, with
 * their metadata beside them. The view decodes large images subsampled; the editor decodes them
 * at full size.
 */
public final class ImageViewerRenderer implements ViewerRenderer {
    /** The view subsamples so that neither side of the decoded image passes this many pixels. */
    static final int MAX_PREVIEW_DIMENSION = 4096;

    @Override
    public String id() {
        return "image";
    }

    @Override
    public String displayName() {
        return "Image";
    }

    @Override
    public int priority() {
        return 90;
    }

    /** The probe must look like an image, and an installed image reader must take its type or extension. */
    @Override
    public boolean supports(ViewerProbe probe) {
        return probe != null
                && probe.sourceKind() == ViewerSourceKind.FILE
                && probe.likelyImage()
                && (ImageIO.getImageReadersByMIMEType(probe.detectedType()).hasNext()
                || ImageIO.getImageReadersBySuffix(probe.extension()).hasNext());
    }

    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        return new TxImageViewerPane(readPreview(context, true), context);
    }

    /** The whole image at full size, for the editor. */
    static ImagePreviewModel readEditablePreview(ViewerContext context) throws IOException {
        return readPreview(context, false);
    }

    private static ImagePreviewModel readPreview(ViewerContext context, boolean subsample) throws IOException {
        Metadata metadata = readMetadata(context);
        ExifOrientation orientation = ExifOrientation.of(metadata);
        try (InputStream source = context.source().openInput();
                ImageInputStream input = ImageIO.createImageInputStream(source)) {
            Iterator<ImageReader> readers = input == null ? null : ImageIO.getImageReaders(input);
            if (readers == null || !readers.hasNext()) {
                throw new IOException(context.messages().text("txviewer.image.decode_failed"));
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(input, false, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                ImageReadParam param = reader.getDefaultReadParam();
                // Example: 10000 x 6000 gives a factor of 3, decoding 3334 x 2000.
                int factor = subsample ? (Math.max(width, height) + MAX_PREVIEW_DIMENSION - 1) / MAX_PREVIEW_DIMENSION : 1;
                if (factor > 1) {
                    param.setSourceSubsampling(factor, factor, 0, 0);
                }
                BufferedImage decoded = reader.read(0, param);
                BufferedImage image = orientation.apply(decoded);
                ImageMetadataModel model = ImagePreviewMetadataBuilder.build(
                        context,
                        reader.getFormatName().toUpperCase(Locale.ROOT),
                        orientation.displayWidth(width, height),
                        orientation.displayHeight(width, height),
                        image.getWidth(),
                        image.getHeight(),
                        imageCount(reader),
                        decoded,
                        metadata);
                return new ImagePreviewModel(image, model);
            } catch (IOException | RuntimeException ex) {
                throw new IOException(context.messages().text("txviewer.image.decode_failed") + " " + ex.getMessage(), ex);
            } finally {
                reader.dispose();
            }
        }
    }

    /** Metadata is optional: an unreadable block only leaves its entries out. */
    private static Metadata readMetadata(ViewerContext context) {
        try (InputStream input = context.source().openInput()) {
            return ImageMetadataReader.readMetadata(input);
        } catch (ImageProcessingException | IOException | RuntimeException ex) {
            return null;
        }
    }

    /** Frames of an animation; null when the reader cannot count them. */
    private static Integer imageCount(ImageReader reader) {
        try {
            int count = reader.getNumImages(true);
            return count < 0 ? null : count;
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }
}
