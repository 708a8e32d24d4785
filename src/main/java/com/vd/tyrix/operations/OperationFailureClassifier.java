package com.vd.tyrix.operations;

import com.vd.txvault.TxVaultAuthenticationException;
import com.vd.txvault.TxVaultIntegrityException;
import com.vd.txvault.TxVaultLockedException;
import com.vd.txvault.TxVaultNotFoundException;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.vfs.FtpAuthenticationException;
import com.vd.tyrix.vfs.FtpConnectionTimeoutException;
import com.vd.tyrix.vfs.FtpsAuthenticationException;
import com.vd.tyrix.vfs.FtpsConnectionTimeoutException;
import com.vd.tyrix.vfs.ProviderUnavailableException;
import com.vd.tyrix.vfs.S3AuthenticationException;
import com.vd.tyrix.vfs.S3ConnectionTimeoutException;
import com.vd.tyrix.vfs.SftpAuthenticationException;
import com.vd.tyrix.vfs.SftpConnectionTimeoutException;
import com.vd.tyrix.vfs.SmbAuthenticationException;
import com.vd.tyrix.vfs.SmbConnectionTimeoutException;
import com.vd.tyrix.vfs.WebDavAuthenticationException;
import com.vd.tyrix.vfs.WebDavConnectionTimeoutException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipException;

/**
 * Sorts failures into kinds. Authentication, connection, provider and disk-space failures hit
 * every later item too, so they abort the operation; the other kinds fail only their item.
 */
public final class OperationFailureClassifier {

    /**
     * Exception types of each kind. The cause chain is checked from the outside in, so a
     * provider's own exception wins over the socket error it wraps.
     */
    private static final Map<OperationFailureKind, List<Class<? extends Throwable>>> KINDS_BY_TYPE = kindsByType();

    private OperationFailureClassifier() {}

    static OperationFailure failure(String pathLabel, String message, Throwable cause) {
        OperationFailureKind kind = classify(cause);
        String text = message == null || message.isBlank()
            ? (cause == null ? null : cause.toString())
            : message;
        return new OperationFailure(pathLabel, text, kind, aborts(kind));
    }

    static boolean abortsOperation(OperationFailure failure) {
        return failure != null && failure.abortsOperation();
    }

    /**
     * Unwraps execution and reflection wrappers down to the exception that names the problem. A
     * throwable that is not an Exception, such as an Error, is wrapped in an IOException.
     */
    public static Exception toUserFacingException(Throwable throwable) {
        Throwable current = throwable;
        while (isWrapper(current) && current.getCause() != null) {
            current = current.getCause();
        }
        if (current == null) {
            return null;
        }
        if (current instanceof Exception exception) {
            return exception;
        }
        String message = current.getMessage();
        return new IOException(message == null || message.isBlank() ? I18n.tr("error.unknown_error") : message, current);
    }

    private static OperationFailureKind classify(Throwable throwable) {
        if (throwable == null) {
            return OperationFailureKind.UNKNOWN;
        }
        // The first cause in the chain with a known kind decides.
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            OperationFailureKind kind = directKind(current);
            if (kind != null) {
                return kind;
            }
        }
        return throwable instanceof IOException ? OperationFailureKind.ITEM : OperationFailureKind.UNKNOWN;
    }

    private static OperationFailureKind directKind(Throwable throwable) {
        for (Map.Entry<OperationFailureKind, List<Class<? extends Throwable>>> kind : KINDS_BY_TYPE.entrySet()) {
            if (kind.getValue().stream().anyMatch(type -> type.isInstance(throwable))) {
                return kind.getKey();
            }
        }
        // Disk-full and busy errors come as plain IOExceptions; only their system text tells them
        // apart.
        String message = throwable.getMessage() == null ? "" : throwable.getMessage().toLowerCase(Locale.ROOT);
        if (message.contains("no space left") || message.contains("not enough space") || message.contains("disk full")) {
            return OperationFailureKind.NO_SPACE;
        }
        if (message.contains("resource busy") || message.contains("being used by another process")) {
            return OperationFailureKind.TARGET_BUSY;
        }
        return null;
    }

    private static Map<OperationFailureKind, List<Class<? extends Throwable>>> kindsByType() {
        Map<OperationFailureKind, List<Class<? extends Throwable>>> kinds = new LinkedHashMap<>();
        kinds.put(OperationFailureKind.PROVIDER_UNAVAILABLE, List.of(ProviderUnavailableException.class));
        kinds.put(OperationFailureKind.AUTHENTICATION, List.of(
            FtpAuthenticationException.class, FtpsAuthenticationException.class, SftpAuthenticationException.class,
            SmbAuthenticationException.class, WebDavAuthenticationException.class, S3AuthenticationException.class,
            TxVaultAuthenticationException.class));
        kinds.put(OperationFailureKind.CONNECTION, List.of(
            FtpConnectionTimeoutException.class, FtpsConnectionTimeoutException.class, SftpConnectionTimeoutException.class,
            SmbConnectionTimeoutException.class, WebDavConnectionTimeoutException.class, S3ConnectionTimeoutException.class,
            SocketException.class, SocketTimeoutException.class, UnknownHostException.class));
        kinds.put(OperationFailureKind.NOT_FOUND, List.of(
            NoSuchFileException.class, FileNotFoundException.class, TxVaultNotFoundException.class));
        kinds.put(OperationFailureKind.ACCESS_DENIED, List.of(AccessDeniedException.class));
        kinds.put(OperationFailureKind.CONFLICT, List.of(FileAlreadyExistsException.class, DirectoryNotEmptyException.class));
        kinds.put(OperationFailureKind.INTEGRITY, List.of(TxVaultIntegrityException.class, ZipException.class));
        kinds.put(OperationFailureKind.TARGET_BUSY, List.of(TxVaultLockedException.class));
        return kinds;
    }

    private static boolean aborts(OperationFailureKind kind) {
        return kind == OperationFailureKind.AUTHENTICATION
            || kind == OperationFailureKind.CONNECTION
            || kind == OperationFailureKind.PROVIDER_UNAVAILABLE
            || kind == OperationFailureKind.NO_SPACE;
    }

    private static boolean isWrapper(Throwable throwable) {
        return throwable instanceof ExecutionException
            || throwable instanceof CompletionException
            || throwable instanceof InvocationTargetException
            || throwable instanceof UndeclaredThrowableException
            || throwable instanceof UncheckedIOException;
    }
}
