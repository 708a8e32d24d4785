/*
 * Turns decoded-image facts and metadata-extractor directories into an ImageMetadataModel of
 * titled sections of label-key/value entries for an image preview. build takes the first EXIF
 * IFD0, EXIF SubIFD, GPS and IPTC directories. It then assembles file, image, camera, capture,
 * location and rights sections from small helpers. Every tag read goes through wrappers that turn
 * a missing directory or a RuntimeException into null. firstNonBlank picks the first trimmed,
 * non-empty candidate, so a formatted description wins over the raw tag string. Blank entries and
 * empty sections are dropped, so the model holds only data the image actually carries.
 */
package com.vd.txviewer.image;

import com.drew.lang.GeoLocation;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerMessages;
import com.vd.tyrix.ui.table.FileFormatters;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalLong;

/**
 * Holds static helpers only; the private constructor keeps it from being instantiated.
 */
final class ImagePreviewMetadataBuilder {
    private ImagePreviewMetadataBuilder() {
    }

    /**
     * Any argument may be null or absent. A null context gives default messages and no file size,
     * and null metadata gives no tag-derived entries. Sections appear in the order they are added
     * below.
     */
    static ImageMetadataModel build(
        ViewerContext context,
        String format,
        int originalWidth,
        int originalHeight,
        int renderedWidth,
        int renderedHeight,
        Integer imageCount,
        BufferedImage decodedImage,
        Metadata metadata
    ) {
        // Falls back to default messages when the context or its messages are missing, so the
        // alpha yes/no labels still resolve.
        ViewerMessages messages = context == null || context.messages() == null ? ViewerMessages.defaults() : context.messages();
        // Only the first directory of each type is read, and later ones of the same type are
        // ignored; every helper accepts a null directory.
        ExifIFD0Directory ifd0 = metadata == null ? null : metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
        ExifSubIFDDirectory subIfd = metadata == null ? null : metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
        GpsDirectory gps = metadata == null ? null : metadata.getFirstDirectoryOfType(GpsDirectory.class);
        IptcDirectory iptc = metadata == null ? null : metadata.getFirstDirectoryOfType(IptcDirectory.class);
        List<ImageMetadataModel.Section> sections = new ArrayList<>();
        sections.add(section(
            "txviewer.image.section.file",
            entry("txviewer.image.format", safeText(format)),
            entry("txviewer.image.size", formatSize(context == null ? OptionalLong.empty() : context.source().size()))
        ));
        sections.add(section(
            "txviewer.image.section.image",
            entry("txviewer.image.dimensions", dimensions(renderedWidth, renderedHeight)),
            renderedWidth != originalWidth || renderedHeight != originalHeight
                ? entry("txviewer.image.original_dimensions", dimensions(originalWidth, originalHeight))
                : null,
            entry("txviewer.image.orientation", firstNonBlank(description(ifd0, ExifIFD0Directory.TAG_ORIENTATION), rawString(ifd0, ExifIFD0Directory.TAG_ORIENTATION))),
            entry("txviewer.image.color_model", colorModelName(decodedImage)),
            entry("txviewer.image.bits_per_pixel", bitsPerPixel(decodedImage)),
            entry("txviewer.image.alpha", decodedImage == null ? null : decodedImage.getColorModel().hasAlpha() ? messages.text("txviewer.image.yes") : messages.text("txviewer.image.no")),
            entry("txviewer.image.resolution", resolution(ifd0)),
            imageCount != null && imageCount > 1 ? entry("txviewer.image.frames", Integer.toString(imageCount)) : null
        ));
        sections.add(section(
            "txviewer.image.section.camera",
            entry("txviewer.image.make", firstNonBlank(rawString(ifd0, ExifIFD0Directory.TAG_MAKE))),
            entry("txviewer.image.model", firstNonBlank(rawString(ifd0, ExifIFD0Directory.TAG_MODEL))),
            entry("txviewer.image.lens", lensInfo(subIfd))
        ));
        sections.add(section(
            "txviewer.image.section.capture",
            entry("txviewer.image.date_time", firstNonBlank(description(subIfd, ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL), rawString(subIfd, ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL))),
            entry("txviewer.image.exposure_time", firstNonBlank(description(subIfd, ExifSubIFDDirectory.TAG_EXPOSURE_TIME), rawString(subIfd, ExifSubIFDDirectory.TAG_EXPOSURE_TIME))),
            entry("txviewer.image.aperture", firstNonBlank(description(subIfd, ExifSubIFDDirectory.TAG_FNUMBER), rawString(subIfd, ExifSubIFDDirectory.TAG_FNUMBER))),
            entry("txviewer.image.iso", firstNonBlank(description(subIfd, ExifSubIFDDirectory.TAG_ISO_EQUIVALENT), rawString(subIfd, ExifSubIFDDirectory.TAG_ISO_EQUIVALENT))),
            entry("txviewer.image.focal_length", firstNonBlank(description(subIfd, ExifSubIFDDirectory.TAG_FOCAL_LENGTH), rawString(subIfd, ExifSubIFDDirectory.TAG_FOCAL_LENGTH))),
            entry("txviewer.image.flash", firstNonBlank(description(subIfd, ExifSubIFDDirectory.TAG_FLASH), rawString(subIfd, ExifSubIFDDirectory.TAG_FLASH)))
        ));
        // locationSection may return null; the filter in the return statement removes it.
        sections.add(locationSection(gps));
        sections.add(section(
            "txviewer.image.section.rights",
            entry("txviewer.image.copyright", firstNonBlank(rawString(ifd0, ExifIFD0Directory.TAG_COPYRIGHT), rawString(iptc, IptcDirectory.TAG_COPYRIGHT_NOTICE))),
            entry("txviewer.image.artist", firstNonBlank(rawString(ifd0, ExifIFD0Directory.TAG_ARTIST), rawString(iptc, IptcDirectory.TAG_BY_LINE)))
        ));
        // section() already returns null for sections with no entries, so this filter mainly drops
        // those nulls.
        return new ImageMetadataModel(sections.stream()
            .filter(section -> section != null && !section.entries().isEmpty())
            .toList());
    }

    private static ImageMetadataModel.Section locationSection(GpsDirectory gps) {
        if (gps == null) {
            return null;
        }
        GeoLocation location = gps.getGeoLocation();
        // A zero location is treated as absent, so latitude and longitude are omitted while
        // altitude can still appear.
        boolean hasLocation = location != null && !location.isZero();
        String latitude = hasLocation ? formatCoordinate(location.getLatitude()) : null;
        String longitude = hasLocation ? formatCoordinate(location.getLongitude()) : null;
        String altitude = firstNonBlank(description(gps, GpsDirectory.TAG_ALTITUDE), rawString(gps, GpsDirectory.TAG_ALTITUDE));
        return section(
            "txviewer.image.section.location",
            entry("txviewer.image.latitude", latitude),
            entry("txviewer.image.longitude", longitude),
            entry("txviewer.image.altitude", altitude)
        );
    }

    /**
     * Candidates are tried in order: lens model, vendor tag, lens specification, and finally the
     * make/model combination, each as description first and raw string second.
     */
    private static String lensInfo(ExifSubIFDDirectory directory) {
        // 65002 (0xFDEA) is the vendor "Lens" tag
        return firstNonBlank(
            description(directory, ExifSubIFDDirectory.TAG_LENS_MODEL),
            rawString(directory, ExifSubIFDDirectory.TAG_LENS_MODEL),
            description(directory, 65002),
            rawString(directory, 65002),
            description(directory, ExifSubIFDDirectory.TAG_LENS_SPECIFICATION),
            rawString(directory, ExifSubIFDDirectory.TAG_LENS_SPECIFICATION),
            combineLensMakeAndModel(directory)
        );
    }

    /**
     * Joins lens make and model with a space, or returns whichever one is non-blank, or null when
     * both are blank.
     */
    private static String combineLensMakeAndModel(ExifSubIFDDirectory directory) {
        String make = safeText(rawString(directory, ExifSubIFDDirectory.TAG_LENS_MAKE));
        String model = safeText(rawString(directory, ExifSubIFDDirectory.TAG_LENS_MODEL));
        if (make == null && model == null) {
            return null;
        }
        if (make == null) {
            return model;
        }
        if (model == null) {
            return make;
        }
        return make + " " + model;
    }

    /**
     * Keeps only entries with non-blank values, in the given order. It returns null rather than an
     * empty section, so build can drop the section.
     */
    private static ImageMetadataModel.Section section(String titleKey, ImageMetadataModel.Entry... entries) {
        List<ImageMetadataModel.Entry> values = new ArrayList<>();
        if (entries != null) {
            for (ImageMetadataModel.Entry entry : entries) {
                if (entry != null && entry.value() != null && !entry.value().isBlank()) {
                    values.add(entry);
                }
            }
        }
        if (values.isEmpty()) {
            return null;
        }
        return new ImageMetadataModel.Section(titleKey, values);
    }

    private static ImageMetadataModel.Entry entry(String labelKey, String value) {
        // Values are stored trimmed; a null or whitespace-only value yields a null entry that
        // section() skips.
        String safeValue = safeText(value);
        return safeValue == null ? null : new ImageMetadataModel.Entry(labelKey, safeValue);
    }

    /**
     * Trims the value and maps blank to null, so whitespace-only tag values count as missing
     * everywhere.
     */
    private static String safeText(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static String formatSize(OptionalLong size) {
        // Absent or negative sizes yield null; formatting is left to FileFormatters.
        return size == null || size.isEmpty() || size.getAsLong() < 0 ? null : FileFormatters.formatSize(size.getAsLong());
    }

    private static String dimensions(int width, int height) {
        // For example, 800 and 600 give "800 × 600 px"; a zero or negative side gives null.
        return width > 0 && height > 0 ? width + " × " + height + " px" : null;
    }

    private static String bitsPerPixel(BufferedImage image) {
        return image == null || image.getColorModel() == null
            ? null
            : image.getColorModel().getPixelSize() + " bpp";
    }

    private static String colorModelName(BufferedImage image) {
        if (image == null) {
            return null;
        }
        ColorModel colorModel = image.getColorModel();
        if (colorModel == null) {
            return null;
        }
        // Checked before the colour space, so palette images are labelled Indexed instead of by
        // the RGB space their palette uses.
        if (colorModel instanceof IndexColorModel) {
            return "Indexed";
        }
        ColorSpace colorSpace = colorModel.getColorSpace();
        if (colorSpace == null) {
            return null;
        }
        return switch (colorSpace.getType()) {
            case ColorSpace.TYPE_GRAY -> "Grayscale";
            // Separates the standard sRGB space from other RGB spaces.
            case ColorSpace.TYPE_RGB -> colorSpace.isCS_sRGB() ? "sRGB" : "RGB";
            case ColorSpace.TYPE_CMYK -> "CMYK";
            case ColorSpace.TYPE_HSV -> "HSV";
            case ColorSpace.TYPE_HLS -> "HLS";
            case ColorSpace.TYPE_YCbCr -> "YCbCr";
            case ColorSpace.TYPE_Lab -> "Lab";
            case ColorSpace.TYPE_XYZ -> "CIE XYZ";
            // Unknown space types show their numeric ColorSpace type constant.
            default -> "Color type " + colorSpace.getType();
        };
    }

    private static String resolution(ExifIFD0Directory directory) {
        if (directory == null) {
            return null;
        }
        Rational xResolution = rational(directory, ExifIFD0Directory.TAG_X_RESOLUTION);
        Rational yResolution = rational(directory, ExifIFD0Directory.TAG_Y_RESOLUTION);
        Integer unit = integer(directory, ExifIFD0Directory.TAG_RESOLUTION_UNIT);
        if (xResolution == null && yResolution == null) {
            return null;
        }
        // When only one axis is present it is used for both. For example, only Y = 300 gives "300
        // dpi".
        double x = xResolution == null ? yResolution.doubleValue() : xResolution.doubleValue();
        double y = yResolution == null ? x : yResolution.doubleValue();
        // Unit 3 is pixels per centimetre; convert to dots per inch
        if (unit != null && unit == 3) {
            // For example, 118.11 px/cm × 2.54 ≈ 299.9994, which formats as "300 dpi".
            x *= 2.54;
            y *= 2.54;
        }
        // Returns null only when both axes are non-positive; one positive axis is still shown.
        if (x <= 0.0 && y <= 0.0) {
            return null;
        }
        // Axes within 0.01 of each other are shown once, e.g. 72 and 72.005 give "72 dpi".
        // Otherwise both are shown, e.g. "300 × 150 dpi".
        if (Math.abs(x - y) < 0.01) {
            return formatDecimal(x) + " dpi";
        }
        return formatDecimal(x) + " × " + formatDecimal(y) + " dpi";
    }

    /**
     * Like the other tag readers, this returns null for a null directory and swallows
     * RuntimeException from malformed tag data, so a bad tag only removes its own entry.
     */
    private static Rational rational(Directory directory, int tagType) {
        try {
            return directory == null ? null : directory.getRational(tagType);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static Integer integer(Directory directory, int tagType) {
        try {
            return directory == null ? null : directory.getInteger(tagType);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String formatCoordinate(Double value) {
        // NaN or infinite values give null. The sign of the signed decimal degrees is kept, e.g.
        // -122.4194 gives "-122.42°".
        return value == null || value.isNaN() || value.isInfinite() ? null : formatDecimal(value) + "°";
    }

    private static String formatDecimal(double value) {
        // Locale.ROOT keeps "." as the decimal separator whatever the default locale. The pattern
        // "0.##" allows at most two decimals and drops trailing zeros: 72.0 gives "72" and 2.5
        // gives "2.5".
        DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return format.format(value);
    }

    private static String description(Directory directory, int tagType) {
        try {
            return directory == null ? null : directory.getDescription(tagType);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String rawString(Directory directory, int tagType) {
        try {
            return directory == null ? null : directory.getString(tagType);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns the first candidate that is non-blank after trimming, already trimmed, or null when
     * all are blank or none are given.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            String safeValue = safeText(value);
            if (safeValue != null) {
                return safeValue;
            }
        }
        return null;
    }

}
