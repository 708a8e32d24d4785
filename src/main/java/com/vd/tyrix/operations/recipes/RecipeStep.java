/*
 * Immutable step that holds the settings for every step type. The canonical constructor fills
 * defaults and repairs invalid combinations, so later code gets non-null values that match the
 * archive format. The shorter constructor is for callers without compression or encryption
 * settings. copyStep gives a ready-made COPY step.
 */
package com.vd.tyrix.operations.recipes;

import com.vd.tyrix.operations.archive.ArchiveCompressionLevel;
import com.vd.tyrix.operations.archive.ArchiveCompressionMethod;
import com.vd.tyrix.operations.archive.ArchiveEncryption;
import com.vd.tyrix.operations.archive.ArchiveFormat;

import java.util.UUID;

public record RecipeStep(
        String id,
        RecipeStepType type,
        RecipeLocationSpec source,
        RecipeLocationSpec target,
        RecipeConflictPolicy conflictPolicy,
        String nameTemplate,
        ArchiveFormat archiveFormat,
        ArchiveCompressionMethod compressionMethod,
        ArchiveCompressionLevel compressionLevel,
        ArchiveEncryption encryption,
        RecipeSecretMode secretMode,
        String secretKey,
        String renameTemplate,
        String timestamp,
        boolean includeDirectoryContents,
        boolean permanentDelete
) {
    public static final String DEFAULT_NAME_TEMPLATE = "{name}-{date}-{counter}";
    public static final String DEFAULT_RENAME_TEMPLATE = "{name}-{counter}{ext}";

    /**
     * Order matters here. The type is defaulted before the target because the target depends on
     * it. The archive format is defaulted before the compression method and encryption because
     * both are checked against it. An unsupported method is replaced by the format's default, and
     * unsupported encryption by NONE. Blank templates get their defaults, and a blank timestamp
     * becomes "{now}".
     */
    public RecipeStep {
        id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id.trim();
        type = type == null ? RecipeStepType.COPY : type;
        source = source == null ? RecipeLocationSpec.selectedEntries() : source;
        // Example: a DELETE step needs no target, so any target passed in is dropped and stored as
        // null.
        target = type.requiresTarget() ? (target == null ? RecipeLocationSpec.otherPanelFolder() : target) : null;
        conflictPolicy = conflictPolicy == null ? RecipeConflictPolicy.ASK : conflictPolicy;
        nameTemplate = normalize(nameTemplate, DEFAULT_NAME_TEMPLATE);
        archiveFormat = archiveFormat == null ? ArchiveFormat.ZIP : archiveFormat;
        compressionMethod = compressionMethod == null
                ? ArchiveCompressionMethod.defaultFor(archiveFormat)
                : compressionMethod;
        compressionMethod = supportsCompressionMethod(archiveFormat, compressionMethod)
                ? compressionMethod
                : ArchiveCompressionMethod.defaultFor(archiveFormat);
        compressionLevel = compressionLevel == null ? ArchiveCompressionLevel.NORMAL : compressionLevel;
        encryption = encryption == null ? ArchiveEncryption.NONE : encryption;
        encryption = supportsEncryption(archiveFormat, encryption) ? encryption : ArchiveEncryption.NONE;
        secretMode = secretMode == null ? RecipeSecretMode.PROMPT : secretMode;
        secretKey = secretKey == null ? "" : secretKey.trim();
        renameTemplate = normalize(renameTemplate, DEFAULT_RENAME_TEMPLATE);
        timestamp = normalize(timestamp, "{now}");
    }

    /**
     * Uses the default compression method for the given format, NORMAL level and no encryption,
     * and then runs the canonical constructor's repairs.
     */
    public RecipeStep(String id,
                      RecipeStepType type,
                      RecipeLocationSpec source,
                      RecipeLocationSpec target,
                      RecipeConflictPolicy conflictPolicy,
                      String nameTemplate,
                      ArchiveFormat archiveFormat,
                      RecipeSecretMode secretMode,
                      String secretKey,
                      String renameTemplate,
                      String timestamp,
                      boolean includeDirectoryContents,
                      boolean permanentDelete) {
        this(id, type, source, target, conflictPolicy, nameTemplate, archiveFormat,
                ArchiveCompressionMethod.defaultFor(archiveFormat),
                ArchiveCompressionLevel.NORMAL,
                ArchiveEncryption.NONE,
                secretMode, secretKey, renameTemplate, timestamp,
                includeDirectoryContents, permanentDelete);
    }

    public com.vd.tyrix.operations.recipes.StepOutputKind outputKind() {
        return type.outputKind();
    }

    /**
     * TXVAULT steps always need a secret. ARCHIVE steps need one only when the encryption is
     * encrypted. The secret mode is not consulted.
     */
    public boolean needsSecret() {
        return type == RecipeStepType.TXVAULT
                || (type == RecipeStepType.ARCHIVE && encryption.encrypted());
    }

    public static RecipeStep copyStep() {
        return new RecipeStep(null, RecipeStepType.COPY, RecipeLocationSpec.selectedEntries(),
                RecipeLocationSpec.otherPanelFolder(), RecipeConflictPolicy.ASK,
                DEFAULT_NAME_TEMPLATE, ArchiveFormat.ZIP, ArchiveCompressionMethod.DEFLATE,
                ArchiveCompressionLevel.NORMAL, ArchiveEncryption.NONE, RecipeSecretMode.PROMPT, "",
                DEFAULT_RENAME_TEMPLATE, "{now}", false, false);
    }

    private static String normalize(String value, String fallback) {
        String text = value == null ? "" : value.trim();
        return text.isBlank() ? fallback : text;
    }

    /**
     * A method is supported only if it is among the format's listed options.
     */
    private static boolean supportsCompressionMethod(ArchiveFormat format, ArchiveCompressionMethod method) {
        for (ArchiveCompressionMethod candidate : ArchiveCompressionMethod.optionsFor(format)) {
            if (candidate == method) {
                return true;
            }
        }
        return false;
    }

    /**
     * NONE is always allowed. Zip-family formats accept any encryption, and 7z-family formats
     * accept only AES_256. Any other or null format gets no encryption.
     */
    private static boolean supportsEncryption(ArchiveFormat format, ArchiveEncryption encryption) {
        if (encryption == ArchiveEncryption.NONE) {
            return true;
        }
        if (format != null && format.zipFamily()) {
            return true;
        }
        return format != null && format.sevenZFamily() && encryption == ArchiveEncryption.AES_256;
    }
}
