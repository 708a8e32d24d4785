/*
 * Defines what the owner needs from a settings dialog. It covers loading settings, receiving
 * applied settings, placement and visibility, and an optional reopen cycle. setLocationRelativeTo
 * and setVisible match JDialog's methods, so a JDialog subclass satisfies them without extra code.
 * The default methods do nothing and report no reopen, so a view without reopen support is never
 * reopened. DialogReopenState carries the category, location and size between a disposed dialog
 * and its replacement.
 */
package com.vd.tyrix.settings.ui;

import com.vd.tyrix.settings.model.UiSettings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.function.Consumer;

/**
 * User-facing settings dialog.
 */
public interface SettingsDialogView {

    void setSettings(UiSettings settings);

    void setApplyHandler(Consumer<UiSettings> applyHandler);

    void setLocationRelativeTo(Component component);

    default void fitToScreen() {
    }

    default void restoreDialogReopenState(DialogReopenState state) {
    }

    default boolean shouldReopen() {
        return false;
    }

    default DialogReopenState dialogReopenState() {
        return DialogReopenState.empty();
    }

    void setVisible(boolean visible);

    record DialogReopenState(String selectedCategoryId, Point location, Dimension size) {

        /**
         * Point and Dimension are mutable, so they are copied here and again in the accessors, and
         * callers cannot change the stored state.
         */
        public DialogReopenState {
            location = location == null ? null : new Point(location);
            size = size == null ? null : new Dimension(size);
        }

        public static DialogReopenState empty() {
            return new DialogReopenState(null, null, null);
        }

        /**
         * Only the all-null state from empty() reports false.
         */
        public boolean hasState() {
            return selectedCategoryId != null || location != null || size != null;
        }

        @Override
        public Point location() {
            return location == null ? null : new Point(location);
        }

        @Override
        public Dimension size() {
            return size == null ? null : new Dimension(size);
        }
    }
}
