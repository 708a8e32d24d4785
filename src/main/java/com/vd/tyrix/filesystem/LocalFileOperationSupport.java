/*
 * Runs a file operation, and if it fails with an IOException, clears the target's DOS read-only,
 * hidden, system and archive flags and tries exactly once more. The snapshot record remembers
 * which flags were set and the file key, so a failed retry restores them only on that same file.
 * deleteIfExists and moveReplacing are thin wrappers that aim the retry at the path being deleted
 * or overwritten.
 */
package com.vd.tyrix.filesystem;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.DosFileAttributes;
import java.util.Objects;

public final class LocalFileOperationSupport {
    private LocalFileOperationSupport() {
    }

    @FunctionalInterface
    public interface FileOperation {
        void run() throws IOException;
    }

    public static void deleteIfExists(Path path) throws IOException {
        runWithRetryableDosAttributes(path, () -> Files.deleteIfExists(path));
    }

    public static void moveReplacing(Path source, Path target, CopyOption... options) throws IOException {
        runWithRetryableDosAttributes(target, () -> Files.move(source, target, options));
    }

    public static void runWithRetryableDosAttributes(Path target, FileOperation operation) throws IOException {
        try {
            operation.run();
        } catch (IOException firstFailure) {
            // An atomic-move refusal is rethrown immediately, without touching any flags.
            if (firstFailure instanceof AtomicMoveNotSupportedException) {
                throw firstFailure;
            }
            DosAttributeSnapshot snapshot = DosAttributeSnapshot.clearRetryableAttributes(target, firstFailure);
            // No retry happens when nothing was cleared: the target is missing, there is no DOS
            // view, the attributes are unreadable, or no flag is set.
            if (!snapshot.changed()) {
                throw firstFailure;
            }
            try {
                operation.run();
            } catch (IOException retryFailure) {
                // The original flags are put back, and the first failure is attached as suppressed
                // so both causes stay visible.
                snapshot.restoreIfTargetStillExists();
                retryFailure.addSuppressed(firstFailure);
                throw retryFailure;
            } catch (RuntimeException retryFailure) {
                // A runtime failure also restores the flags, but it is rethrown without the first
                // failure attached.
                snapshot.restoreIfTargetStillExists();
                throw retryFailure;
            }
        }
    }

    private record DosAttributeSnapshot(Path path,
                                        Object fileKey,
                                        boolean readOnly,
                                        boolean hidden,
                                        boolean system,
                                        boolean archive,
                                        boolean changed) {
        private static DosAttributeSnapshot clearRetryableAttributes(Path target, IOException firstFailure) throws IOException {
            // NOFOLLOW_LINKS makes a symbolic link's own attributes the ones checked and changed,
            // not those of the file it points to.
            if (target == null || !Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                return unchanged(target);
            }
            DosFileAttributeView view = dosView(target);
            if (view == null) {
                return unchanged(target);
            }
            final DosFileAttributes attributes;
            final BasicFileAttributes basicAttributes;
            try {
                attributes = view.readAttributes();
                basicAttributes = Files.readAttributes(target, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            } catch (IOException ex) {
                // A read problem is recorded on the original failure rather than replacing it.
                firstFailure.addSuppressed(ex);
                return unchanged(target);
            }

            boolean readOnly = attributes.isReadOnly();
            boolean hidden = attributes.isHidden();
            boolean system = attributes.isSystem();
            boolean archive = attributes.isArchive();
            if (!readOnly && !hidden && !system && !archive) {
                return unchanged(target);
            }
            try {
                if (readOnly) {
                    view.setReadOnly(false);
                }
                if (hidden) {
                    view.setHidden(false);
                }
                if (system) {
                    view.setSystem(false);
                }
                if (archive) {
                    view.setArchive(false);
                }
            } catch (IOException ex) {
                // If clearing fails partway, for example read-only was cleared but hidden was not,
                // every recorded flag is written back before the original failure is thrown.
                firstFailure.addSuppressed(ex);
                new DosAttributeSnapshot(target, basicAttributes.fileKey(), readOnly, hidden, system, archive, true)
                        .restoreIfTargetStillExists();
                throw firstFailure;
            }
            // The file key lets a later restore tell whether the path still names the same file.
            return new DosAttributeSnapshot(target, basicAttributes.fileKey(), readOnly, hidden, system, archive, true);
        }

        private static DosAttributeSnapshot unchanged(Path target) {
            return new DosAttributeSnapshot(target, null, false, false, false, false, false);
        }

        private void restoreIfTargetStillExists() {
            if (!changed || path == null || !Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                return;
            }
            try {
                BasicFileAttributes currentAttributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                // A different file key means the path now holds another file, so its flags are
                // left alone. A null recorded key skips this check.
                if (fileKey != null && !Objects.equals(fileKey, currentAttributes.fileKey())) {
                    return;
                }
                DosFileAttributeView view = dosView(path);
                if (view == null) {
                    return;
                }
                // All four recorded values are written back, false ones included, so the file
                // returns to its state before the operation.
                view.setReadOnly(readOnly);
                view.setHidden(hidden);
                view.setSystem(system);
                view.setArchive(archive);
            } catch (IOException ignored) {
                // Keep the real operation failure visible.
            }
        }

        private static DosFileAttributeView dosView(Path path) {
            return Files.getFileAttributeView(path, DosFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        }
    }
}
