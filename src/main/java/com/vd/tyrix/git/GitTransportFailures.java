/*
 * Turns transport exceptions whose cause chain signals an authentication problem into
 * GitAuthenticationException, and returns every other exception unchanged. Detection walks the
 * whole cause chain. It matches either known exception types or lower-cased message fragments, and
 * the wrapper keeps the original exception as its cause.
 */
package com.vd.tyrix.git;

import com.vd.tyrix.i18n.I18n;

import java.util.Locale;
import java.util.regex.Pattern;

import org.eclipse.jgit.transport.resolver.ServiceNotAuthorizedException;

final class GitTransportFailures {
    private GitTransportFailures() {
    }

    /**
     * Fetch failures get exactly the same classification as any other transport failure.
     */
    static Exception classifyFetchFailure(Exception failure) {
        return classifyTransportFailure(failure);
    }

    static Exception classifyTransportFailure(Exception failure) {
        if (isAuthenticationFailure(failure)) {
            // The new exception reuses the original message when one exists and falls back to a
            // translated default otherwise.
            return new GitAuthenticationException(message(failure), failure);
        }
        return failure;
    }

    static boolean isAuthenticationFailure(Throwable failure) {
        // Checks the failure itself first and then each nested cause, so an authentication error
        // wrapped several layers deep still counts. An exception that is already a
        // GitAuthenticationException also matches, so classifying a failure twice is harmless.
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (current instanceof GitAuthenticationException
                    || current instanceof ServiceNotAuthorizedException
                    || authenticationMessage(current.getMessage())) {
                return true;
            }
        }
        return false;
    }

    private static boolean authenticationMessage(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        // Lower-casing with the root locale keeps the fragment matching independent of the default
        // locale's case rules.
        String normalized = message.toLowerCase(Locale.ROOT);
        // The word-boundary test on 401 accepts text such as "http 401" but not a longer number
        // such as 4012.
        return normalized.contains("authentication is required")
                || normalized.contains("authentication failed")
                || normalized.contains("credentialsprovider")
                || normalized.contains("credentials provider")
                || normalized.contains("not authorized")
                || normalized.contains("not authorised")
                || normalized.contains("authorization failed")
                || normalized.contains("unauthorized")
                || Pattern.compile("\\b401\\b").matcher(normalized).find();
    }

    private static String message(Throwable failure) {
        if (failure != null && failure.getMessage() != null && !failure.getMessage().isBlank()) {
            return failure.getMessage();
        }
        return I18n.tr("error.git_authentication_required");
    }
}
