/*
 * Kinds of file operation used to label progress and results.
 */
package com.vd.tyrix.operations;

public enum OperationType {
    COPY,
    MOVE,
    DELETE,
    RESTORE,
    SYNC,
    TIMESTAMP
}
