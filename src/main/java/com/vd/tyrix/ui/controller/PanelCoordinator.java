/*
 * Tracks which of two side-by-side panels is active, either as two PanelHosts (each giving its own
 * activePanel) or as two plain FilePanels. Each register overload switches mode by clearing the
 * other mode's fields. Activation marks one side active and the other inactive, runs the change
 * listener, and requests focus when asked or when the side reports a pending pointer activation.
 * Queries check activeHost first, so host mode wins whenever a host is active.
 * runWithPinnedActiveHost blocks activation of any other host until a task queued on the event
 * queue lifts the pin.
 */
package com.vd.tyrix.ui.controller;

import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.ui.view.PanelHost;

import javax.swing.SwingUtilities;

public final class PanelCoordinator {
    private PanelHost leftHost;
    private PanelHost rightHost;
    private PanelHost activeHost;
    private FilePanel leftPanel;
    private FilePanel rightPanel;
    private FilePanel activePanel;
    /**
     * A no-op default lets activate call the listener without a null check, and
     * setActivePanelChangeListener keeps that true by mapping null back to a no-op.
     */
    private Runnable activePanelChangeListener = () -> {};
    /**
     * Each pin gets a fresh token, so a release queued by an earlier pin cannot clear a later one.
     */
    private long pinnedActiveHostToken;
    private PanelHost pinnedActiveHost;

    /**
     * activeHost is not cleared here, so if the preferred host is already active, activate returns
     * early and neither setActive nor the listener runs; a pinned other host also blocks it.
     */
    public void register(PanelHost leftHost, PanelHost rightHost, PanelSide preferredActivePanel) {
        this.leftHost = leftHost;
        this.rightHost = rightHost;
        this.leftPanel = null;
        this.rightPanel = null;
        this.activePanel = null;
        if (preferredActivePanel == PanelSide.RIGHT) {
            activate(rightHost, false);
        } else {
            activate(leftHost, false);
        }
    }

    /**
     * activePanel is not cleared, so re-registering with the same preferred panel returns early
     * without calling setActive.
     */
    public void register(FilePanel leftPanel, FilePanel rightPanel, PanelSide preferredActivePanel) {
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;
        this.leftHost = null;
        this.rightHost = null;
        this.activeHost = null;
        if (preferredActivePanel == PanelSide.RIGHT) {
            activate(rightPanel, false);
        } else {
            activate(leftPanel, false);
        }
    }

    public void setActivePanelChangeListener(Runnable activePanelChangeListener) {
        this.activePanelChangeListener = activePanelChangeListener == null ? () -> {} : activePanelChangeListener;
    }

    public FilePanel getActivePanel() {
        if (activeHost != null) {
            return activeHost.activePanel();
        }
        return activePanel;
    }

    public PanelHost getActiveHost() {
        return activeHost;
    }

    /**
     * In panel mode a null activePanel does not equal a non-null leftPanel, so leftPanel is
     * returned as passive.
     */
    public FilePanel getPassivePanel() {
        if (activeHost != null) {
            PanelHost passiveHost = activeHost == leftHost ? rightHost : leftHost;
            return passiveHost == null ? null : passiveHost.activePanel();
        }
        return activePanel == leftPanel ? rightPanel : leftPanel;
    }

    public PanelHost getPassiveHost() {
        if (activeHost == null) {
            return null;
        }
        return activeHost == leftHost ? rightHost : leftHost;
    }

    public void activate(PanelHost host) {
        activate(host, true);
    }

    public void activateWithoutFocus(PanelHost host) {
        activate(host, false);
    }

    public void activate(FilePanel panel) {
        activate(panel, true);
    }

    public void activateWithoutFocus(FilePanel panel) {
        activate(panel, false);
    }

    /**
     * With a null host the action runs at once, unpinned. Otherwise the release is queued in
     * finally, so even if the action throws, the pin lifts on a later event-queue turn and the
     * host is then activated with focus.
     */
    public void runWithPinnedActiveHost(PanelHost host, Runnable action) {
        if (host == null) {
            if (action != null) {
                action.run();
            }
            return;
        }
        long token = ++pinnedActiveHostToken;
        pinnedActiveHost = host;
        try {
            if (action != null) {
                action.run();
            }
        } finally {
            SwingUtilities.invokeLater(() -> releasePinnedActiveHost(token, host));
        }
    }

    private void activate(PanelHost host, boolean requestFocus) {
        if (host == null) {
            return;
        }
        // Requests for any other host while one is pinned are dropped, not deferred.
        if (isBlockedByPinnedHost(host)) {
            return;
        }
        // Re-activating the current host only refocuses; the listener does not run again.
        if (activeHost == host) {
            if (requestFocus) {
                host.requestPanelFocusImmediately();
            }
            return;
        }

        activeHost = host;
        // The listener runs after activeHost changes but before setActive, so it sees the new
        // active panel while the hosts' active flags are still old.
        activePanelChangeListener.run();
        // Any host other than leftHost, even an unregistered one, is treated as the right side
        // here.
        if (host == leftHost) {
            if (rightHost != null) {
                rightHost.setActive(false);
            }
            if (leftHost != null) {
                leftHost.setActive(true);
                // A pending pointer activation forces focus even for activateWithoutFocus.
                if (leftHost.consumePointerActivationPending()) {
                    requestFocus = true;
                }
                if (requestFocus) {
                    leftHost.requestPanelFocusImmediately();
                }
            }
        } else {
            if (leftHost != null) {
                leftHost.setActive(false);
            }
            if (rightHost != null) {
                rightHost.setActive(true);
                if (rightHost.consumePointerActivationPending()) {
                    requestFocus = true;
                }
                if (requestFocus) {
                    rightHost.requestPanelFocusImmediately();
                }
            }
        }
    }

    private void activate(FilePanel panel, boolean requestFocus) {
        if (panel == null) {
            return;
        }
        if (activePanel == panel) {
            if (requestFocus && panel != null) {
                panel.requestPanelFocusImmediately();
            }
            return;
        }
        activePanel = panel;
        activePanelChangeListener.run();

        // Unlike the host variant, nothing here is null-checked, so both panels must be set when
        // the side changes.
        if (panel == leftPanel) {
            rightPanel.setActive(false);
            leftPanel.setActive(true);
            if (leftPanel.consumePointerActivationPending()) {
                requestFocus = true;
            }
            if (requestFocus) {
                leftPanel.requestPanelFocusImmediately();
            }
        } else {
            leftPanel.setActive(false);
            rightPanel.setActive(true);
            if (rightPanel.consumePointerActivationPending()) {
                requestFocus = true;
            }
            if (requestFocus) {
                rightPanel.requestPanelFocusImmediately();
            }
        }
    }

    /**
     * In host mode with no rightHost, activate gets null and nothing changes.
     */
    public void switchActivePanel() {
        if (activeHost != null) {
            if (activeHost == leftHost) {
                activate(rightHost, true);
            } else {
                activate(leftHost, true);
            }
            return;
        }
        if (activePanel == leftPanel) {
            activate(rightPanel, true);
        } else {
            activate(leftPanel, true);
        }
    }

    private boolean isBlockedByPinnedHost(PanelHost host) {
        return pinnedActiveHost != null && pinnedActiveHost != host;
    }

    private void releasePinnedActiveHost(long token, PanelHost host) {
        // A newer pin or different host means this release is stale and must not unblock
        // activation.
        if (token != pinnedActiveHostToken || pinnedActiveHost != host) {
            return;
        }
        pinnedActiveHost = null;
        activate(host, true);
    }

    public PanelSide activePanelSide() {
        if (activeHost != null) {
            return activeHost == rightHost ? PanelSide.RIGHT : PanelSide.LEFT;
        }
        // In panel mode a null activePanel reads as LEFT unless rightPanel is also null.
        return activePanel == rightPanel ? PanelSide.RIGHT : PanelSide.LEFT;
    }
}
