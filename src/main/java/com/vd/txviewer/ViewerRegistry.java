package com.vd.txviewer;

import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

/** A fixed set of renderers, asked by falling priority which one takes a probe. */
public final class ViewerRegistry {
    private final List<ViewerRenderer> renderers;

    /** Renderers of equal priority keep the order they are given in. */
    ViewerRegistry(List<ViewerRenderer> renderers) {
        this.renderers = renderers.stream()
                .sorted(Comparator.comparingInt(ViewerRenderer::priority).reversed())
                .toList();
    }

    /**
     * Throws NoSuchElementException when no renderer takes the probe. It carries no message, so
     * the viewer shows its own localized failure text.
     */
    public ViewerSelection select(ViewerProbe probe) {
        for (ViewerRenderer renderer : renderers) {
            if (renderer.supports(probe)) {
                return new ViewerSelection(renderer);
            }
        }
        throw new NoSuchElementException();
    }
}
