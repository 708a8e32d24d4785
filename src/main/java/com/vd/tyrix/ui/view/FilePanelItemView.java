/*
 * Contract the file panel uses to work with an item view: its component, items found by view
 * index, stable key or screen point, drop targets, keyboard step sizes, scrolling, repainting and
 * the active state.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;

import java.awt.Point;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

interface FilePanelItemView {
    JComponent component();

    int itemCount();

    FileItem itemAtViewIndex(int viewIndex);

    int findViewIndexByStableKey(String stableKey);

    int viewIndexAtPoint(Point point);

    int dropViewIndex(TransferHandler.TransferSupport support);

    int pageStep();

    int verticalStep();

    int horizontalStep();

    List<FileItem> visibleItems();

    void scrollToViewIndex(int viewIndex);

    void repaintViewIndex(int viewIndex);

    void repaintView();

    void setActive(boolean active);
}
