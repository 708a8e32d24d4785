/*
 * Finds the print context for whatever the user is working in. Components register a provider
 * under a client property. resolveActive looks for one from the keyboard focus owner up through
 * its parents, then in the active window's panes, and finally asks a caller-supplied fallback. A
 * component can also answer directly by implementing PrintTargetProvider. A match whose context is
 * empty still counts as handled, so it ends the search instead of falling through to the window or
 * the fallback.
 */
package com.vd.tyrix.app.print;

import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.print.PrintTargetProvider;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

public final class ActivePrintTargetResolver {
    /**
     * Prefixing the key with the class name keeps it distinct from other client properties stored
     * on the same component.
     */
    private static final String PRINT_CONTEXT_PROVIDER_PROPERTY = ActivePrintTargetResolver.class.getName()
            + ".printContextProvider";

    private ActivePrintTargetResolver() {
    }

    public static void register(JComponent component, PrintContextProvider provider) {
        if (component == null) {
            return;
        }
        // A null provider removes the registration, because putClientProperty with a null value
        // deletes the key.
        component.putClientProperty(PRINT_CONTEXT_PROVIDER_PROPERTY, provider);
    }

    public static void registerTarget(
            JComponent component,
            Supplier<Optional<PrintTarget>> provider
    ) {
        // The supplier is evaluated on every lookup rather than at registration. A null supplier
        // registers a provider that yields empty, which still counts as handled and hides
        // providers on outer components.
        register(component, () -> provider == null
                ? Optional.empty()
                : provider.get().flatMap(PrintContext::from));
    }

    public static Optional<PrintContext> resolveActive(Supplier<Optional<PrintContext>> fallbackProvider) {
        KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        LookupResult focused = resolveFrom(focusManager.getFocusOwner());
        // A handled result returns even when its context is empty, so an inner component with
        // nothing to print blocks the window and the fallback.
        if (focused.handled()) {
            return focused.context();
        }
        LookupResult activeWindow = resolveWindow(focusManager.getActiveWindow());
        if (activeWindow.handled()) {
            return activeWindow.context();
        }
        // Reached only when neither the focus chain nor the active window had a provider; a null
        // fallback yields empty.
        return fallbackProvider == null ? Optional.empty() : fallbackProvider.get();
    }

    private static LookupResult resolveWindow(Window window) {
        // The root-pane walk covers the root pane and the window above it. The content-pane pass
        // adds the content pane and the containers between it and the root pane.
        if (window instanceof RootPaneContainer rootPaneContainer) {
            LookupResult rootPaneContext = resolveFrom(rootPaneContainer.getRootPane());
            if (rootPaneContext.handled()) {
                return rootPaneContext;
            }
            return resolveFrom(rootPaneContainer.getContentPane());
        }
        // Non-Swing windows are walked directly; a null window yields missing.
        return resolveFrom(window);
    }

    private static LookupResult resolveFrom(Component component) {
        // The innermost registered component wins, since the walk stops at the first handled
        // result.
        for (Component current = component; current != null; current = current.getParent()) {
            LookupResult context = contextFrom(current);
            if (context.handled()) {
                return context;
            }
        }
        // Covers a start component that is itself a root-pane container, such as a window. Its
        // root pane is a child rather than an ancestor, so the parent walk misses it.
        if (component != null) {
            JRootPane rootPane = SwingUtilities.getRootPane(component);
            if (rootPane != null && rootPane != component) {
                return contextFrom(rootPane);
            }
        }
        return LookupResult.missing();
    }

    private static LookupResult contextFrom(Component component) {
        // A registered client-property provider takes precedence over the component's own
        // PrintTargetProvider implementation.
        if (component instanceof JComponent jComponent) {
            Object provider = jComponent.getClientProperty(PRINT_CONTEXT_PROVIDER_PROPERTY);
            if (provider instanceof PrintContextProvider printContextProvider) {
                return LookupResult.handled(printContextProvider.printContext());
            }
        }
        if (component instanceof PrintTargetProvider printTargetProvider) {
            return LookupResult.handled(printTargetProvider.printTarget().flatMap(PrintContext::from));
        }
        return LookupResult.missing();
    }

    /**
     * handled separates "a provider answered" from "nothing registered here"; only the latter lets
     * the search continue.
     */
    private record LookupResult(boolean handled, Optional<PrintContext> context) {
        static LookupResult handled(Optional<PrintContext> context) {
            // A provider returning null is normalised to empty so callers can use the Optional
            // directly.
            return new LookupResult(true, context == null ? Optional.empty() : context);
        }

        static LookupResult missing() {
            return new LookupResult(false, Optional.empty());
        }
    }

    @FunctionalInterface
    public interface PrintContextProvider {
        Optional<PrintContext> printContext();
    }
}
