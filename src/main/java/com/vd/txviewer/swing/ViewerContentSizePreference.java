package com.vd.txviewer.swing;

import java.awt.Dimension;

/**
 * Optional preference for viewers whose preferred display size should be content-sized.
 *
 * <p>Renderers can return {@code null} from
 * [preferredViewerContentSize] when they do not want to override the normal
 * sizing behavior.</p>
 */
public interface ViewerContentSizePreference {
	/**
	 * Returns the preferred display size for the loaded viewer content.
	 *
	 * @param defaultContentSize default content-size estimate, or {@code null} when unknown
	 * @return preferred content-sized display dimensions, or {@code null} to use the default
	 */
	default Dimension preferredViewerContentSize(Dimension defaultContentSize) {
		// Returning null keeps the layout size. Implementing the interface still makes the viewer
		// pack its window after loading.
		return null;
	}
}
