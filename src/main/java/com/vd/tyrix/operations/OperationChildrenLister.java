package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;

import java.io.IOException;
import java.util.List;

/**
 * Lists the direct children of a directory item for an operation walk.
 */
@FunctionalInterface
public interface OperationChildrenLister {
    List<FileItem> childrenOf(FileItem item) throws IOException;
}
