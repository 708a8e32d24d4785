/*
 * Pairs a decoded image with its metadata; a null metadata argument becomes an empty section list.
 */
package com.vd.txviewer.image;

import java.awt.image.BufferedImage;
import java.util.List;

record ImagePreviewModel(BufferedImage image, ImageMetadataModel metadata) {
    ImagePreviewModel {
        metadata = metadata == null ? new ImageMetadataModel(List.of()) : metadata;
    }
}
