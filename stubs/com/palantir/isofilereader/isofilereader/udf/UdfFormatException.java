/*
 * Stand-in for the palantir isofilereader library, which no registry serves: only what
 * com.vd.tyrix.vfs.IsoEntryProvider calls, written from that caller.
 */
package com.palantir.isofilereader.isofilereader.udf;

/** Thrown when an image holds no file system the reader can read. */
public class UdfFormatException extends Exception {
    public UdfFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
