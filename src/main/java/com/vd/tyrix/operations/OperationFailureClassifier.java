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
import java.util.Locale;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipException;

/**
 * Sorts failures into kinds. Authentication, connection, provider and disk-space failures hit
 * every later item too, so they abort the operation; the other kinds fail only their item.
 */
public final class OperationFailureClassifier {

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
        // The first cause in the chain with a known kind decides, so a wrapped timeout still
        // counts as a connection failure.
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            OperationFailureKind kind = directKind(current);
            if (kind != null) {
                return kind;
            }
            if (current.getCause() == current) {
                break;
            }
        }
        return throwable instanceof IOException ? OperationFailureKind.ITEM : OperationFailureKind.UNKNOWN;
    }

    private static OperationFailureKind directKind(Throwable throwable) {
        if (throwable instanceof ProviderUnavailableException) {
            return OperationFailureKind.PROVIDER_UNAVAILABLE;
        }
        if (throwable instanceof FtpAuthenticationException
            || throwable instanceof FtpsAuthenticationException
            || throwable instanceof SftpAuthenticationException
            || throwable instanceof SmbAuthenticationException
            || throwable instanceof WebDavAuthenticationException
            || throwable instanceof S3AuthenticationException
            || throwable instanceof TxVaultAuthenticationException) {
            return OperationFailureKind.AUTHENTICATION;
        }
        if (throwable instanceof FtpConnectionTimeoutException
            || throwable instanceof FtpsConnectionTimeoutException
            || throwable instanceof SftpConnectionTimeoutException
            || throwable instanceof SmbConnectionTimeoutException
            || throwable instanceof WebDavConnectionTimeoutException
            || throwable instanceof S3ConnectionTimeoutException
            || throwable instanceof SocketException
            || throwable instanceof SocketTimeoutException
            || throwable instanceof UnknownHostException) {
            return OperationFailureKind.CONNECTION;
        }
        if (throwable instanceof NoSuchFileException
            || throwable instanceof FileNotFoundException
            || throwable instanceof TxVaultNotFoundException) {
            return OperationFailureKind.NOT_FOUND;
        }
        if (throwable instanceof AccessDeniedException) {
            return OperationFailureKind.ACCESS_DENIED;
        }
        if (throwable instanceof FileAlreadyExistsException || throwable instanceof DirectoryNotEmptyException) {
            return OperationFailureKind.CONFLICT;
        }
        if (throwable instanceof TxVaultIntegrityException || throwable instanceof ZipException) {
            return OperationFailureKind.INTEGRITY;
        }
        if (throwable instanceof TxVaultLockedException) {
            return OperationFailureKind.TARGET_BUSY;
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
