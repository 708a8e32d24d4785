/*
 * Checks that image metadata holding only a vertical resolution tag gives a resolution entry with
 * a single value and its unit.
 */
package com.vd.txviewer.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drew.lang.Rational;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import org.junit.jupiter.api.Test;

class ImagePreviewMetadataBuilderTest {

    @Test
    void loneVerticalResolutionShowsAsSingleFigure() {
        ExifIFD0Directory ifd0 = new ExifIFD0Directory();
        ifd0.setRational(ExifIFD0Directory.TAG_Y_RESOLUTION, new Rational(300, 1));
        Metadata metadata = new Metadata();
        metadata.addDirectory(ifd0);

        // The nulls are arguments this case does not need; only the EXIF metadata carries the
        // resolution.
        ImageMetadataModel model = ImagePreviewMetadataBuilder.build(null, "JPEG", 4, 3, 4, 3, null, null, metadata);

        // Takes the first entry with the resolution label key from any section, or null if there
        // is none.
        String resolution = model.sections().stream()
                .flatMap(section -> section.entries().stream())
                .filter(entry -> entry.labelKey().equals("txviewer.image.resolution"))
                .map(ImageMetadataModel.Entry::value)
                .findFirst()
                .orElse(null);
        assertEquals("300 dpi", resolution);
    }
}
