package com.vd.txviewer;

/** What a viewer source stands for: a readable file or a directory. */
public enum ViewerSourceKind {
    FILE,
    DIRECTORY
}
