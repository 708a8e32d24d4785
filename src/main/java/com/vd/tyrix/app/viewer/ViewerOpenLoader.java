package com.vd.tyrix.app.viewer;

import com.vd.tyrix.model.FileItem;

import java.io.IOException;

/**
 * Loads viewer open data for a file item.
 */
@FunctionalInterface
public interface ViewerOpenLoader {
  /**
   * Returns the source and probe for one item and reports load failure as IOException.
   */
  ViewerOpenData load(FileItem item) throws IOException;
}
