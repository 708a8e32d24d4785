/*
 * Drives a toolbar button that mirrors the background jobs of an ActivityJobManager and opens a
 * popup list of them. A manager listener stores each job snapshot list in visibleJobs. It may play
 * a completion sound, then refreshes the button: the button is enabled only while jobs exist, and
 * its icon animates on a Swing timer while any job is RUNNING. If the popup is open, the refresh
 * updates its rows in place or rebuilds them. The popup's rows live in activityCenterRows and
 * share one selection index, which mouse hover and keyboard bindings move; clicks and keys route
 * open or secondary actions back to the manager by job id. Chip sizing does nothing until
 * attachToolbar has measured the button.
 */
package com.vd.tyrix.app.activity;

import com.vd.tyrix.app.theme.UiStateColors;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public final class ActivityCenterController {
    /**
     * Delay between icon frames; with three bars the highlight returns to the same bar every 540
     * ms.
     */
    private static final int ACTIVITY_ANIMATION_INTERVAL_MS = 180;
    /**
     * Fixed popup scroll-pane width in pixels; horizontal scrolling is disabled, so rows are laid
     * out to this width.
     */
    private static final int POPUP_WIDTH = 558;
    /**
     * Cap on the scroll-pane height; taller content scrolls vertically instead of growing the
     * popup.
     */
    private static final int POPUP_MAX_HEIGHT = 280;
    /**
     * Minimum height used only when the popup shows the empty-state label.
     */
    private static final int POPUP_EMPTY_MIN_HEIGHT = 56;

    private final JFrame owner;
    private final JButton button;
    private final Supplier<Color> panelBorderColorSupplier;
    private final ActivityJobManager jobManager;
    private final Runnable completionSoundAction;
    private final ActivityCenterIcon activityCenterIcon = new ActivityCenterIcon();
    /**
     * This timer only advances the icon frame; updateActivityAnimation starts and stops it as
     * RUNNING jobs appear and disappear.
     */
    private final Timer activityAnimationTimer = new Timer(ACTIVITY_ANIMATION_INTERVAL_MS, event -> advanceActivityAnimation());

    /**
     * Set by attachToolbar; while these are null, applyActivityChipSize returns early.
     */
    private Dimension activityChipMinimumSize;
    private Dimension activityChipMaximumSize;
    private int toolbarButtonHeight;
    private JToolBar toolBar;
    private JPopupMenu popup;
    /**
     * Rows in the same order as the entries they were built from; selection, hover listeners and
     * canReuseExistingRows all rely on list positions matching entry positions.
     */
    private final List<ActivityCenterRowRef> activityCenterRows = new ArrayList<>();
    /**
     * Last snapshot list received from the manager, held as an unmodifiable list; starts empty, so
     * the button starts disabled.
     */
    private List<ActivityJobSnapshot> visibleJobs = List.of();
    /**
     * Index into activityCenterRows, or -1 when nothing is selected; every rebuild resets it
     * before rows are added.
     */
    private int selectedActivityCenterIndex = -1;
    private boolean completionSoundEnabled = true;
    /**
     * False until the first listener call, so the first snapshot a controller sees never triggers
     * the completion sound.
     */
    private boolean jobSnapshotsInitialized;
    private boolean activityAnimationRunning;

    public ActivityCenterController(JFrame owner,
                                    JButton button,
                                    Supplier<Color> panelBorderColorSupplier,
                                    ActivityJobManager jobManager) {
        this(owner, button, panelBorderColorSupplier, jobManager, ActivityCompletionSound::play);
    }

    /**
     * Accepts a replaceable completion action; a null manager is replaced by a new
     * ActivityJobManager and a null action by a no-op, so later code never checks either for null.
     */
    ActivityCenterController(JFrame owner,
                             JButton button,
                             Supplier<Color> panelBorderColorSupplier,
                             ActivityJobManager jobManager,
                             Runnable completionSoundAction) {
        this.owner = owner;
        this.button = button;
        this.panelBorderColorSupplier = panelBorderColorSupplier;
        this.jobManager = jobManager == null ? new ActivityJobManager() : jobManager;
        this.completionSoundAction = completionSoundAction == null ? () -> {} : completionSoundAction;
        // Coalescing collapses queued timer ticks into one when the event thread falls behind, so
        // frames are skipped rather than replayed in a burst.
        activityAnimationTimer.setCoalesce(true);
        // The listener must compare against the old visibleJobs before replacing it; swapping the
        // two steps would compare the new list with itself and never play the sound.
        this.jobManager.addListener(jobs -> {
            // A null list from the manager counts as no jobs; List.copyOf yields an unmodifiable
            // list, so later changes to the manager's list do not alter visibleJobs.
            List<ActivityJobSnapshot> nextJobs = jobs == null ? List.of() : List.copyOf(jobs);
            if (jobSnapshotsInitialized && completionSoundEnabled && shouldPlayCompletionSound(visibleJobs, nextJobs)) {
                this.completionSoundAction.run();
            }
            visibleJobs = nextJobs;
            jobSnapshotsInitialized = true;
            refreshChip();
        });
    }

    public void setCompletionSoundEnabled(boolean completionSoundEnabled) {
        this.completionSoundEnabled = completionSoundEnabled;
    }

    /**
     * Starts the button disabled; the first non-empty snapshot enables it through refreshChip.
     * Each click toggles the popup.
     */
    public void initializeButton() {
        button.setVisible(true);
        button.setEnabled(false);
        button.addActionListener(e -> toggle());
        styleButton();
    }

    /**
     * The toolbar height is stored before the two measurements because both fall back to the
     * button's own preferred height when it is zero or negative.
     */
    public void attachToolbar(JToolBar toolBar, int toolbarButtonHeight) {
        this.toolBar = toolBar;
        this.toolbarButtonHeight = toolbarButtonHeight;
        this.activityChipMinimumSize = measureActivityChipMinimumSize();
        this.activityChipMaximumSize = measureActivityChipMaximumSize();
        applyActivityChipSize();
        applyToolBarSize();
    }

    /**
     * Re-applies icon, text and border, then re-runs sizing and popup refresh against the current
     * snapshot.
     */
    public void refreshPresentation() {
        styleButton();
        refreshChip();
    }

    /**
     * A visible popup is only hidden. Otherwise a fresh popup is built from the current jobs, and
     * the previous popup's rows and selection are discarded.
     */
    public void toggle() {
        if (popup != null && popup.isVisible()) {
            popup.setVisible(false);
            return;
        }
        List<ActivityJobSnapshot> entries = activityEntries();
        popup = buildPopup(entries);
        showPopup(popup);
    }

    /**
     * Icon only; the translated tooltip and accessible name give the button its label.
     */
    private void styleButton() {
        button.setIcon(activityCenterIcon);
        button.setText(null);
        button.setToolTipText(I18n.tr("status.background_operation_button"));
        button.getAccessibleContext().setAccessibleName(I18n.tr("status.background_operation_button"));
        button.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        button.setFocusable(false);
        button.setOpaque(true);
    }

    /**
     * The enabled state follows whether any job exists, while the animation follows whether any
     * job is RUNNING. The open popup is refreshed last, after the button is resized.
     */
    private void refreshChip() {
        boolean active = !visibleJobs.isEmpty();
        boolean popupVisible = popup != null && popup.isVisible();
        button.setVisible(true);
        button.setEnabled(active);
        updateActivityAnimation(hasRunningJob(visibleJobs));
        button.setToolTipText(I18n.tr("status.background_operation_button"));
        applyActivityChipSize();
        applyToolBarSize();
        button.revalidate();
        button.repaint();
        if (popupVisible) {
            refreshVisiblePopup();
        }
    }

    /**
     * The selected job id is captured before rows may be replaced, so the selection follows the
     * same job across a rebuild; if that job is gone, row 0 is selected.
     */
    private void refreshVisiblePopup() {
        if (popup == null || !popup.isVisible()) {
            return;
        }
        String selectedJobId = selectedActivityCenterIndex >= 0 && selectedActivityCenterIndex < activityCenterRows.size()
                ? activityCenterRows.get(selectedActivityCenterIndex).jobId()
                : null;
        // Relies on the scroll pane being the popup's first child, as buildPopup adds it; any
        // other layout skips the refresh.
        JScrollPane scrollPane = popup.getComponentCount() > 0 && popup.getComponent(0) instanceof JScrollPane pane ? pane : null;
        if (scrollPane == null) {
            return;
        }
        List<ActivityJobSnapshot> entries = activityEntries();
        // Rows are kept when the job ids and their order are unchanged, which avoids recreating
        // widgets on every progress update.
        if (canReuseExistingRows(entries)) {
            updateExistingRows(entries, selectedJobId);
        } else {
            populatePopupContent(popup, scrollPane, entries, selectedJobId);
        }
        popup.revalidate();
        popup.repaint();
        // pack resizes the popup to the new preferred size after a row count change alters the
        // scroll-pane height.
        popup.pack();
    }

    private List<ActivityJobSnapshot> activityEntries() {
        return visibleJobs;
    }

    /**
     * Returns true only if some job in nextJobs is terminal and the same id had a non-terminal
     * status in previousJobs. For example, previous {a: RUNNING} and next {a: COMPLETED} gives
     * true. A job that first appears already terminal, or a job that simply disappears, gives
     * false. Either list being empty gives false. When an id repeats in previousJobs, the later
     * status wins.
     */
    private static boolean shouldPlayCompletionSound(List<ActivityJobSnapshot> previousJobs,
                                                     List<ActivityJobSnapshot> nextJobs) {
        if (previousJobs == null || previousJobs.isEmpty() || nextJobs == null || nextJobs.isEmpty()) {
            return false;
        }
        Map<String, ActivityStatus> previousStatuses = previousJobs.stream()
                .collect(Collectors.toMap(ActivityJobSnapshot::id, ActivityJobSnapshot::status, (left, right) -> right));
        for (ActivityJobSnapshot snapshot : nextJobs) {
            if (snapshot == null || !snapshot.status().terminal()) {
                continue;
            }
            ActivityStatus previousStatus = previousStatuses.get(snapshot.id());
            if (previousStatus != null && !previousStatus.terminal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only RUNNING counts; PAUSED and CANCELLING jobs leave the icon static.
     */
    private static boolean hasRunningJob(List<ActivityJobSnapshot> jobs) {
        if (jobs == null || jobs.isEmpty()) {
            return false;
        }
        return jobs.stream().anyMatch(job -> job != null && job.status() == ActivityStatus.RUNNING);
    }

    /**
     * Returns early when the state is unchanged, so repeated refreshes do not restart the timer.
     * Starting sets the icon to frame 0 before the first tick; stopping returns it to the static
     * look.
     */
    private void updateActivityAnimation(boolean running) {
        if (activityAnimationRunning == running) {
            return;
        }
        activityAnimationRunning = running;
        if (running) {
            activityCenterIcon.startAnimation();
            activityAnimationTimer.start();
        } else {
            activityAnimationTimer.stop();
            activityCenterIcon.stopAnimation();
        }
        button.repaint();
    }

    /**
     * Ignores a tick that was already queued when the animation stopped.
     */
    private void advanceActivityAnimation() {
        if (!activityAnimationRunning) {
            return;
        }
        activityCenterIcon.advanceFrame();
        button.repaint();
    }

    /**
     * Package-level read access to the animation flag, used by code in the same package.
     */
    boolean activityAnimationRunning() {
        return activityAnimationRunning;
    }

    /**
     * Creates the popup shell with a rounded line border in the panel border color, a borderless
     * scroll pane that never scrolls horizontally, and the keyboard bindings. Clearing rows and
     * selection here means a stale index from an earlier popup can never point into the new one.
     */
    private JPopupMenu buildPopup(List<ActivityJobSnapshot> entries) {
        JPopupMenu popup = new JPopupMenu();
        Color background = resolvePanelBackground();
        popup.setOpaque(true);
        popup.setBackground(background);
        activityCenterRows.clear();
        selectedActivityCenterIndex = -1;
        popup.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(resolveFilePanelBorderColor(), 1, true),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)
        ));

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setOpaque(true);
        scrollPane.setBackground(background);
        scrollPane.getViewport().setOpaque(true);
        scrollPane.getViewport().setBackground(background);
        scrollPane.setBorder(null);
        scrollPane.setViewportBorder(null);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        installKeyboardActions(scrollPane, popup);
        // FocusSupport receives a supplier for the scroll pane and popupFocusOwner; what it does
        // with them is defined in that class.
        FocusSupport.installPopupFocus(popup, () -> scrollPane, this::popupFocusOwner);
        popup.add(scrollPane);
        populatePopupContent(popup, scrollPane, entries, null);
        return popup;
    }

    /**
     * Prefers the button while it is on screen, then the frame's root pane. If neither the button
     * is showing nor a root pane exists, the button is still returned.
     */
    private java.awt.Component popupFocusOwner() {
        if (button.isShowing()) {
            return button;
        }
        JRootPane rootPane = owner == null ? null : owner.getRootPane();
        return rootPane == null ? button : rootPane;
    }

    /**
     * Always builds a new content panel. Each row's actions capture the entry id and are set only
     * when the entry allows them. The height is min(280, max(minimum, content)): for example,
     * content of 400 gives 280 with scrolling, content of 120 gives 120, and an empty list gives
     * at least 56.
     */
    private void populatePopupContent(JPopupMenu popup,
                                      JScrollPane scrollPane,
                                      List<ActivityJobSnapshot> entries,
                                      String selectedJobId) {
        JPanel content = new ActivityCenterListPanel();
        content.setOpaque(true);
        content.setBackground(resolvePanelBackground());
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        activityCenterRows.clear();
        selectedActivityCenterIndex = -1;
        if (entries == null || entries.isEmpty()) {
            content.add(createEmptyStateLabel());
        } else {
            for (ActivityJobSnapshot entry : entries) {
                ActivityCenterRowRef rowRef = createTimelineRow(popup, entry);
                rowRef.setOpenAction(entry.openEnabled() ? () -> jobManager.open(entry.id()) : null);
                rowRef.setSecondaryAction(entry.secondaryActionEnabled() ? () -> jobManager.runSecondaryAction(entry.id()) : null);
                registerRow(rowRef);
                content.add(rowRef.row());
            }
        }
        scrollPane.setViewportView(content);
        int contentHeight = content.getPreferredSize().height;
        int minimumHeight = entries == null || entries.isEmpty() ? POPUP_EMPTY_MIN_HEIGHT : contentHeight;
        scrollPane.setPreferredSize(new Dimension(POPUP_WIDTH, Math.min(POPUP_MAX_HEIGHT, Math.max(minimumHeight, contentHeight))));
        if (!activityCenterRows.isEmpty()) {
            // Restores the previously selected job if it is still listed, otherwise selects the
            // first row; with no rows, selection stays at -1.
            int selectedIndex = indexOfJob(selectedJobId);
            selectIndex(selectedIndex >= 0 ? selectedIndex : 0);
        }
    }

    private JLabel createEmptyStateLabel() {
        JLabel label = new JLabel(I18n.tr("status.activity_center_empty"), JLabel.CENTER);
        label.setBorder(BorderFactory.createEmptyBorder(14, 12, 14, 12));
        label.setForeground(UIManager.getColor("Label.disabledForeground"));
        return label;
    }

    /**
     * Reuse needs the same count and the same id at every position, so a reordered, added or
     * removed job, or a null on either side, forces a full rebuild.
     */
    private boolean canReuseExistingRows(List<ActivityJobSnapshot> entries) {
        if (entries == null || entries.size() != activityCenterRows.size()) {
            return false;
        }
        for (int index = 0; index < entries.size(); index++) {
            ActivityJobSnapshot entry = entries.get(index);
            ActivityCenterRowRef rowRef = activityCenterRows.get(index);
            if (entry == null || rowRef == null || !entry.id().equals(rowRef.jobId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rows keep their widgets, but text, badge and both actions are refreshed because openEnabled
     * and secondaryActionEnabled can change while the id stays the same.
     */
    private void updateExistingRows(List<ActivityJobSnapshot> entries, String selectedJobId) {
        for (int index = 0; index < entries.size(); index++) {
            ActivityJobSnapshot entry = entries.get(index);
            ActivityCenterRowRef rowRef = activityCenterRows.get(index);
            rowRef.update(entry);
            rowRef.setOpenAction(entry.openEnabled() ? () -> jobManager.open(entry.id()) : null);
            rowRef.setSecondaryAction(entry.secondaryActionEnabled() ? () -> jobManager.runSecondaryAction(entry.id()) : null);
        }
        if (!activityCenterRows.isEmpty()) {
            int selectedIndex = indexOfJob(selectedJobId);
            selectIndex(selectedIndex >= 0 ? selectedIndex : 0);
        }
    }

    /**
     * Builds one row: a fixed-width status badge on the left, the title and right-aligned progress
     * text in the center, and an action button on the right. Both listeners read the action from
     * rowRef when fired, so later calls to setOpenAction and setSecondaryAction take effect
     * without new listeners. Each listener hides the popup before running its action. The hover
     * listener is added separately in registerRow.
     */
    private ActivityCenterRowRef createTimelineRow(JPopupMenu popup, ActivityJobSnapshot entry) {
        JPanel row = new JPanel(new BorderLayout(6, 0));
        row.setBorder(BorderFactory.createEmptyBorder(5, 6, 5, 6));
        row.setBackground(UIManager.getColor("Panel.background"));
        row.setOpaque(true);

        JLabel badge = new JLabel();
        badge.setOpaque(true);
        badge.setForeground(Color.WHITE);
        badge.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));
        badge.setFont(badge.getFont().deriveFont(badge.getFont().getSize2D() - 1f));
        badge.setHorizontalAlignment(JLabel.CENTER);
        applyBadgeSize(badge);

        JLabel titleLabel = new JLabel();
        JLabel progressLabel = new JLabel();
        progressLabel.setHorizontalAlignment(JLabel.RIGHT);
        JPanel textPanel = new JPanel(new BorderLayout(8, 0));
        textPanel.setOpaque(false);
        textPanel.add(titleLabel, BorderLayout.CENTER);
        textPanel.add(progressLabel, BorderLayout.EAST);
        JButton actionButton = new JButton();
        actionButton.setFocusable(false);
        actionButton.setMargin(new java.awt.Insets(1, 6, 1, 6));

        row.add(badge, BorderLayout.WEST);
        row.add(textPanel, BorderLayout.CENTER);
        row.add(actionButton, BorderLayout.EAST);

        ActivityCenterRowRef rowRef = new ActivityCenterRowRef(entry.id(), row, badge, titleLabel, progressLabel, actionButton);
        actionButton.addActionListener(e -> {
            Runnable secondaryAction = rowRef.secondaryAction();
            if (secondaryAction == null) {
                return;
            }
            popup.setVisible(false);
            secondaryAction.run();
        });
        row.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Runnable openAction = rowRef.openAction();
                if (openAction == null) {
                    return;
                }
                popup.setVisible(false);
                openAction.run();
            }
        });
        rowRef.update(entry);
        return rowRef;
    }

    /**
     * Opens the popup below the button. If the button is not on screen, it falls back to a
     * window-anchored position.
     */
    private void showPopup(JPopupMenu popup) {
        if (popup == null) {
            return;
        }
        if (!button.isShowing()) {
            showPopupFromWindow(popup);
            return;
        }

        // Shift the popup left when needed so it stays inside the root pane.
        int x = 0;
        // Example: root width 800, popup width 560, button at x 700 gives maxLeft 240 and
        // desiredLeft 240, so x is -460 and the popup's right edge meets the root pane's right
        // edge.
        JRootPane rootPane = owner == null ? null : owner.getRootPane();
        if (rootPane != null) {
            Dimension popupSize = popup.getPreferredSize();
            Point buttonLocation = SwingUtilities.convertPoint(button.getParent(), button.getLocation(), rootPane);
            int maxLeft = Math.max(0, rootPane.getWidth() - popupSize.width);
            int desiredLeft = clamp(buttonLocation.x, 0, maxLeft);
            x = desiredLeft - buttonLocation.x;
        }
        popup.show(button, x, button.getHeight());
    }

    /**
     * Places the popup at the root pane's top-right corner, inset 12 px. Its top sits at the
     * toolbar height, or 12 px if that is smaller. Nothing is shown if the root pane is absent or
     * not on screen.
     */
    private void showPopupFromWindow(JPopupMenu popup) {
        JRootPane rootPane = owner == null ? null : owner.getRootPane();
        if (rootPane == null || !rootPane.isShowing()) {
            return;
        }
        Dimension popupSize = popup.getPreferredSize();
        int margin = 12;
        int x = Math.max(margin, rootPane.getWidth() - popupSize.width - margin);
        int y = Math.max(margin, toolbarButtonHeight);
        popup.show(rootPane, x, y);
    }

    /**
     * Fixes the badge width to the widest of the sample labels so the titles in all rows start at
     * the same x. The height comes from the badge's text at call time.
     */
    private void applyBadgeSize(JLabel badge) {
        String originalText = badge.getText();
        int maxWidth = 0;
        for (String sample : new String[]{"RUN", "PAUSE", "OK", "WARN", "ERR"}) {
            badge.setText(sample);
            maxWidth = Math.max(maxWidth, badge.getPreferredSize().width);
        }
        badge.setText(originalText);
        Dimension preferred = badge.getPreferredSize();
        Dimension fixed = new Dimension(maxWidth, preferred.height);
        badge.setPreferredSize(fixed);
        badge.setMinimumSize(fixed);
        badge.setMaximumSize(fixed);
    }

    /**
     * WHEN_IN_FOCUSED_WINDOW bindings fire whenever the window holding the scroll pane has focus,
     * so the keys work without the scroll pane itself owning focus. Enter hides the popup and then
     * opens the selected job. Escape only hides it. Delete and Backspace run the secondary action
     * and hide the popup only if an action actually ran.
     */
    private void installKeyboardActions(JComponent target, JPopupMenu popup) {
        target.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("DOWN"), "activityCenterNext");
        target.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("UP"), "activityCenterPrevious");
        target.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ENTER"), "activityCenterOpen");
        target.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "activityCenterClose");
        target.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("DELETE"), "activityCenterSecondaryAction");
        target.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("BACK_SPACE"), "activityCenterSecondaryAction");

        target.getActionMap().put("activityCenterNext", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                moveSelection(1);
            }
        });
        target.getActionMap().put("activityCenterPrevious", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                moveSelection(-1);
            }
        });
        target.getActionMap().put("activityCenterOpen", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                popup.setVisible(false);
                activateSelectedEntry();
            }
        });
        target.getActionMap().put("activityCenterClose", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                popup.setVisible(false);
            }
        });
        target.getActionMap().put("activityCenterSecondaryAction", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (runSelectedSecondaryAction()) {
                    popup.setVisible(false);
                }
            }
        });
    }

    /**
     * The captured index is the row's position when registered. It stays valid because rows are
     * only ever replaced wholesale: the list is cleared, then refilled in order. Hovering a row
     * selects it.
     */
    private void registerRow(ActivityCenterRowRef rowRef) {
        int index = activityCenterRows.size();
        rowRef.row().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                selectIndex(index);
            }
        });
        activityCenterRows.add(rowRef);
    }

    private int indexOfJob(String jobId) {
        if (jobId == null || jobId.isBlank()) {
            return -1;
        }
        for (int index = 0; index < activityCenterRows.size(); index++) {
            if (jobId.equals(activityCenterRows.get(index).jobId())) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Moves the selection with wraparound: Up from row 0 of 3 gives floorMod(-1, 3) = 2. With no
     * current selection, either direction selects row 0.
     */
    private void moveSelection(int delta) {
        if (activityCenterRows.isEmpty()) {
            return;
        }
        int nextIndex = selectedActivityCenterIndex < 0
                ? 0
                : Math.floorMod(selectedActivityCenterIndex + delta, activityCenterRows.size());
        selectIndex(nextIndex);
    }

    /**
     * Out-of-range indexes are ignored. Otherwise every row is recolored, so exactly one row
     * appears selected.
     */
    private void selectIndex(int index) {
        if (index < 0 || index >= activityCenterRows.size()) {
            return;
        }
        selectedActivityCenterIndex = index;
        for (int i = 0; i < activityCenterRows.size(); i++) {
            updateRowSelection(activityCenterRows.get(i), i == index);
        }
    }

    /**
     * Only the title and progress labels take the selection foreground; the badge keeps its status
     * colors.
     */
    private void updateRowSelection(ActivityCenterRowRef rowRef, boolean selected) {
        JPanel row = rowRef.row();
        row.setBackground(selected ? resolveSelectionBackground() : resolvePanelBackground());
        Color foreground = selected ? resolveSelectionForeground() : resolveLabelForeground();
        rowRef.titleLabel.setForeground(foreground);
        rowRef.progressLabel.setForeground(foreground);
        row.repaint();
    }

    /**
     * Falls back from the list selection color to the table selection color, then to the
     * application's toolbar color, when the look and feel lacks a key.
     */
    private Color resolveSelectionBackground() {
        Color color = UIManager.getColor("List.selectionBackground");
        if (color != null) {
            return color;
        }
        color = UIManager.getColor("Table.selectionBackground");
        return color != null ? color : UiStateColors.toolbarSelectedIcon();
    }

    private Color resolveSelectionForeground() {
        Color color = UIManager.getColor("List.selectionForeground");
        if (color != null) {
            return color;
        }
        color = UIManager.getColor("Table.selectionForeground");
        return color != null ? color : Color.WHITE;
    }

    private Color resolvePanelBackground() {
        Color color = UIManager.getColor("Panel.background");
        return color != null ? color : Color.WHITE;
    }

    private Color resolveLabelForeground() {
        Color color = UIManager.getColor("Label.foreground");
        return color != null ? color : Color.BLACK;
    }

    /**
     * Does nothing without a valid selection or when the selected job offers no open action.
     */
    private void activateSelectedEntry() {
        if (selectedActivityCenterIndex < 0 || selectedActivityCenterIndex >= activityCenterRows.size()) {
            return;
        }
        Runnable openAction = activityCenterRows.get(selectedActivityCenterIndex).openAction();
        if (openAction != null) {
            openAction.run();
        }
    }

    /**
     * Returns whether an action ran, so the key binding can leave the popup open when nothing
     * happened.
     */
    private boolean runSelectedSecondaryAction() {
        if (selectedActivityCenterIndex < 0 || selectedActivityCenterIndex >= activityCenterRows.size()) {
            return false;
        }
        Runnable secondaryAction = activityCenterRows.get(selectedActivityCenterIndex).secondaryAction();
        if (secondaryAction == null) {
            return false;
        }
        secondaryAction.run();
        return true;
    }

    /**
     * The minimum and maximum measurements take the same preferred width, so the chip width is
     * pinned to the button's width at attach time; only the height can differ from the button's
     * own.
     */
    private Dimension measureActivityChipMinimumSize() {
        Dimension preferred = button.getPreferredSize();
        int fixedHeight = toolbarButtonHeight > 0 ? toolbarButtonHeight : preferred.height;
        return new Dimension(preferred.width, fixedHeight);
    }

    private Dimension measureActivityChipMaximumSize() {
        int maxWidth = button.getPreferredSize().width;
        int fixedHeight = toolbarButtonHeight > 0 ? toolbarButtonHeight : button.getPreferredSize().height;
        return new Dimension(maxWidth, fixedHeight);
    }

    /**
     * Because the minimum and maximum widths are equal, the clamp always yields that width; the
     * height is the toolbar height when one was given.
     */
    private void applyActivityChipSize() {
        if (activityChipMinimumSize == null || activityChipMaximumSize == null) {
            return;
        }
        Dimension preferred = button.getPreferredSize();
        int width = clamp(preferred.width, activityChipMinimumSize.width, activityChipMaximumSize.width);
        int height = activityChipMaximumSize.height;
        button.setPreferredSize(new Dimension(width, height));
        button.setMinimumSize(new Dimension(activityChipMinimumSize.width, height));
        button.setMaximumSize(new Dimension(activityChipMaximumSize.width, height));
    }

    /**
     * Pins the toolbar height while letting its width stretch from 0 up to any size; it is skipped
     * until a positive height is attached.
     */
    private void applyToolBarSize() {
        if (toolBar == null || toolbarButtonHeight <= 0) {
            return;
        }
        Dimension fixed = new Dimension(toolBar.getPreferredSize().width, toolbarButtonHeight);
        toolBar.setPreferredSize(fixed);
        toolBar.setMinimumSize(new Dimension(0, toolbarButtonHeight));
        toolBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, toolbarButtonHeight));
    }

    private Color resolveFilePanelBorderColor() {
        Color color = panelBorderColorSupplier == null ? null : panelBorderColorSupplier.get();
        return color != null ? color : Color.GRAY;
    }

    /**
     * When the minimum exceeds the maximum, the minimum wins.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(value, maximum));
    }

    /**
     * Short status labels for the badge; INACTIVE gets an empty label.
     */
    private static String resolveBadge(ActivityStatus status) {
        return switch (status) {
            case RUNNING -> "RUN";
            case CANCELLING -> "STOP";
            case PAUSED -> "PAUSE";
            case COMPLETED -> "OK";
            case COMPLETED_WITH_ISSUES -> "WARN";
            case FAILED -> "ERR";
            case INACTIVE -> "";
        };
    }

    /**
     * CANCELLING and COMPLETED_WITH_ISSUES share the warning color; INACTIVE blends into the panel
     * background.
     */
    private static Color resolveBadgeColor(ActivityStatus status) {
        return switch (status) {
            case RUNNING -> UiStateColors.activityRunningBadge();
            case CANCELLING, COMPLETED_WITH_ISSUES -> UiStateColors.activityWarningBadge();
            case PAUSED -> UiStateColors.activityPausedBadge();
            case COMPLETED -> UiStateColors.activityCompletedBadge();
            case FAILED -> UiStateColors.activityErrorBadge();
            case INACTIVE -> UIManager.getColor("Panel.background");
        };
    }

    /**
     * Without a background color, the look and feel's label color is used, with white as the
     * fallback.
     */
    private static Color readableTextColor(Color background) {
        if (background == null) {
            Color foreground = UIManager.getColor("Label.foreground");
            return foreground == null ? Color.WHITE : foreground;
        }
        // Perceived brightness of the background, weighted per color channel.
        int brightness = (background.getRed() * 299 + background.getGreen() * 587 + background.getBlue() * 114) / 1000;
        // The weights sum to 1000, so brightness stays in 0..255. Pure blue (0,0,255) gives 29,
        // which selects white; yellow (255,255,0) gives 225, which selects black.
        return brightness < 140 ? Color.WHITE : Color.BLACK;
    }

    /**
     * Bundles one row's widgets with its job id and current actions. The id never changes after
     * creation, which is what lets canReuseExistingRows match rows to entries.
     */
    private static final class ActivityCenterRowRef {
        private final String jobId;
        private final JPanel row;
        private final JLabel badgeLabel;
        private final JLabel titleLabel;
        private final JLabel progressLabel;
        private final JButton actionButton;
        private Runnable openAction;
        private Runnable secondaryAction;

        private ActivityCenterRowRef(String jobId, JPanel row, JLabel badgeLabel, JLabel titleLabel, JLabel progressLabel, JButton actionButton) {
            this.jobId = jobId;
            this.row = row;
            this.badgeLabel = badgeLabel;
            this.titleLabel = titleLabel;
            this.progressLabel = progressLabel;
            this.actionButton = actionButton;
        }

        private String jobId() {
            return jobId;
        }

        private JPanel row() {
            return row;
        }

        private Runnable openAction() {
            return openAction;
        }

        private Runnable secondaryAction() {
            return secondaryAction;
        }

        /**
         * Refreshes the visible state of the row from a snapshot; the actions are set separately
         * by the caller.
         */
        private void update(ActivityJobSnapshot entry) {
            badgeLabel.setText(resolveBadge(entry.status()));
            Color badgeBackground = resolveBadgeColor(entry.status());
            badgeLabel.setBackground(badgeBackground);
            badgeLabel.setForeground(readableTextColor(badgeBackground));
            titleLabel.setText(entry.title() == null ? "" : entry.title());
            // Progress text appears only for non-terminal jobs that supply it; otherwise the label
            // is blanked and hidden so it takes no width.
            if (entry.progressText() != null && !entry.status().terminal()) {
                progressLabel.setText(entry.progressText());
                progressLabel.setVisible(true);
            } else {
                progressLabel.setText("");
                progressLabel.setVisible(false);
            }
            // The button shows Dismiss for terminal jobs and Cancel for others; it is hidden when
            // the job offers no secondary action.
            if (entry.secondaryActionEnabled()) {
                actionButton.setText(entry.status().terminal() ? I18n.tr("activity.action.dismiss") : I18n.tr("dialog.operation_cancel"));
                actionButton.setVisible(true);
            } else {
                actionButton.setText("");
                actionButton.setVisible(false);
            }
            row.setCursor(entry.openEnabled() ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
        }

        private void setOpenAction(Runnable openAction) {
            this.openAction = openAction;
        }

        private void setSecondaryAction(Runnable secondaryAction) {
            this.secondaryAction = secondaryAction;
        }
    }

    /**
     * Tracks the viewport width so rows stretch to the popup width, but not its height, so content
     * taller than the viewport scrolls. One scroll step is 16 px; a page is the visible height
     * minus one step, so 280 visible gives 264.
     */
    private static final class ActivityCenterListPanel extends JPanel implements Scrollable {
        private static final int SCROLL_STEP = 16;

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return SCROLL_STEP;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return Math.max(SCROLL_STEP, visibleRect.height - SCROLL_STEP);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /**
     * Paints three 12x2 rounded bars at y offsets 2, 6 and 10 inside a 14x14 box. With frame -1
     * all bars use the full color. Otherwise the bar whose index equals the frame stays at full
     * alpha and the other two are dimmed.
     */
    private static final class ActivityCenterIcon implements Icon {
        private static final int WIDTH = 14;
        private static final int HEIGHT = 14;

        private int animationFrame = -1;

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Bars take the host component's foreground color, so they follow the button's
                // theme.
                Color color = c == null ? Color.WHITE : c.getForeground();
                for (int row = 0; row < 3; row++) {
                    g2.setColor(animationFrame < 0 ? color : animatedColor(color, row == animationFrame));
                    g2.fillRoundRect(x + 1, y + 2 + row * 4, 12, 2, 2, 2);
                }
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return WIDTH;
        }

        @Override
        public int getIconHeight() {
            return HEIGHT;
        }

        private void startAnimation() {
            animationFrame = 0;
        }

        private void stopAnimation() {
            animationFrame = -1;
        }

        private void advanceFrame() {
            // Cycles the highlighted bar 0, 1, 2, 0.
            animationFrame = Math.floorMod(animationFrame + 1, 3);
        }

        private static Color animatedColor(Color color, boolean highlighted) {
            // Dimmed bars keep 42% of the alpha, but at least 48; an opaque color (255) becomes
            // 107.
            int alpha = highlighted ? color.getAlpha() : Math.max(48, Math.round(color.getAlpha() * 0.42f));
            return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
        }
    }
}
