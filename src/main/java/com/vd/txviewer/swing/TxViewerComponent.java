package com.vd.txviewer.swing;

import com.vd.txviewer.ViewerBackgroundControl;
import com.vd.txviewer.ViewerCloseGuard;
import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerPasswordPrompter;
import com.vd.txviewer.ViewerPlaybackControl;
import com.vd.txviewer.ViewerPlaybackNavigation;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRegistry;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSelection;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.ViewerSource;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.print.PrintTargetProvider;
import com.vd.tyrix.print.SwingPrintTargets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.JTextComponent;

/**
 * Swing component that renders one opened viewer source asynchronously.
 */
public final class TxViewerComponent extends JPanel implements AutoCloseable {
	private final ViewerSource source;
	private final ViewerProbe probe;
	private final ViewerRegistry registry;
	private final ViewerSettings settings;
	private final ViewerMessages messages;
	private final Consumer<ViewerSettings> settingsUpdater;
	private final ViewerPasswordPrompter passwordPrompter;
	private final ViewerPlaybackNavigation playbackNavigation;
	private final ViewerBackgroundControl backgroundControl;
	private final boolean imageEditMode;
	private final Runnable mutationCallback;
	private final ViewerRenderer selectedRenderer;
	private final JLabel statusLabel = new JLabel();
	private final List<Runnable> rendererReadyActions = new ArrayList<>();
	private SwingWorker<RendererResult, Void> worker;
	private ViewerRenderer currentRenderer;
	private JComponent rendererComponent;
	private Dimension defaultPreferredSize;
	private boolean closed;
	private boolean rendererReady;

	/**
	 * Creates a viewer component for the supplied source and starts renderer selection.
	 *
	 * @param source opened source handle
	 * @param probe probe result for the source
	 * @param registry renderer registry used to select a renderer
	 * @param settings settings applied to the renderer
	 * @param messages localized message catalog for the renderer
	 */
	public TxViewerComponent(
			ViewerSource source,
			ViewerProbe probe,
			ViewerRegistry registry,
			ViewerSettings settings,
			ViewerMessages messages) {
		this(source, probe, registry, settings, ignored -> {}, messages, null);
	}

	/**
	 * Creates a viewer component that can publish renderer-changed settings.
	 *
	 * @param source opened source handle
	 * @param probe probe result for the source
	 * @param registry renderer registry used to select a renderer
	 * @param settings settings applied to the renderer
	 * @param settingsUpdater callback used when settings change
	 * @param messages localized message catalog for the renderer
	 */
	public TxViewerComponent(
			ViewerSource source,
			ViewerProbe probe,
			ViewerRegistry registry,
			ViewerSettings settings,
			Consumer<ViewerSettings> settingsUpdater,
			ViewerMessages messages) {
		this(source, probe, registry, settings, settingsUpdater, messages, null);
	}

	/**
	 * Creates a viewer component with an optional password prompter.
	 *
	 * @param source opened source handle
	 * @param probe probe result for the source
	 * @param registry renderer registry used to select a renderer
	 * @param settings settings applied to the renderer
	 * @param settingsUpdater callback used when settings change
	 * @param messages localized message catalog for the renderer
	 * @param passwordPrompter prompter used by renderers that request passwords
	 */
	public TxViewerComponent(
			ViewerSource source,
			ViewerProbe probe,
			ViewerRegistry registry,
			ViewerSettings settings,
			Consumer<ViewerSettings> settingsUpdater,
			ViewerMessages messages,
			ViewerPasswordPrompter passwordPrompter) {
		this(source, probe, registry, settings, settingsUpdater, messages, passwordPrompter, null);
	}

	/**
	 * Creates a viewer component with playback navigation support.
	 *
	 * @param source opened source handle
	 * @param probe probe result for the source
	 * @param registry renderer registry used to select a renderer
	 * @param settings settings applied to the renderer
	 * @param settingsUpdater callback used when settings change
	 * @param messages localized message catalog for the renderer
	 * @param passwordPrompter prompter used by renderers that request passwords
	 * @param playbackNavigation controller used for playback navigation
	 */
	public TxViewerComponent(
			ViewerSource source,
			ViewerProbe probe,
			ViewerRegistry registry,
			ViewerSettings settings,
			Consumer<ViewerSettings> settingsUpdater,
			ViewerMessages messages,
			ViewerPasswordPrompter passwordPrompter,
			ViewerPlaybackNavigation playbackNavigation) {
		this(source, probe, registry, settings, settingsUpdater, messages, passwordPrompter, playbackNavigation, null);
	}

	/**
	 * Creates a viewer component with optional playback and background-control support.
	 *
	 * @param source opened source handle
	 * @param probe probe result for the source
	 * @param registry renderer registry used to select a renderer
	 * @param settings settings applied to the renderer
	 * @param settingsUpdater callback used when settings change
	 * @param messages localized message catalog for the renderer
	 * @param passwordPrompter prompter used by renderers that request passwords
	 * @param playbackNavigation controller used for playback navigation
	 * @param backgroundControl background controller passed to the renderer
	 */
	public TxViewerComponent(
			ViewerSource source,
			ViewerProbe probe,
			ViewerRegistry registry,
			ViewerSettings settings,
			Consumer<ViewerSettings> settingsUpdater,
			ViewerMessages messages,
			ViewerPasswordPrompter passwordPrompter,
			ViewerPlaybackNavigation playbackNavigation,
			ViewerBackgroundControl backgroundControl) {
		this(source, probe, registry, settings, settingsUpdater, messages, passwordPrompter, playbackNavigation, backgroundControl, false, null);
	}

	/**
	 * Creates a viewer component with image-edit mode support.
	 *
	 * @param source opened source handle
	 * @param probe probe result for the source
	 * @param registry renderer registry used to select a renderer
	 * @param settings settings applied to the renderer
	 * @param settingsUpdater callback used when settings change
	 * @param messages localized message catalog for the renderer
	 * @param passwordPrompter prompter used by renderers that request passwords
	 * @param playbackNavigation controller used for playback navigation
	 * @param backgroundControl background controller passed to the renderer
	 * @param imageEditMode whether the renderer is opened in image-edit mode
	 * @param mutationCallback callback passed to the renderer for mutations
	 */
	public TxViewerComponent(
			ViewerSource source,
			ViewerProbe probe,
			ViewerRegistry registry,
			ViewerSettings settings,
			Consumer<ViewerSettings> settingsUpdater,
			ViewerMessages messages,
			ViewerPasswordPrompter passwordPrompter,
			ViewerPlaybackNavigation playbackNavigation,
			ViewerBackgroundControl backgroundControl,
			boolean imageEditMode,
			Runnable mutationCallback) {
		// The vertical gap of 6 separates the loaded content from the status label below it.
		super(new BorderLayout(0, 6));
		this.source = Objects.requireNonNull(source, "source");
		this.probe = Objects.requireNonNull(probe, "probe");
		this.registry = Objects.requireNonNull(registry, "registry");
		// Missing optional collaborators are replaced with defaults or no-ops, so later code never
		// checks these fields for null.
		this.settings = settings == null ? ViewerSettings.defaults() : settings;
		this.messages = messages == null ? ViewerMessages.defaults() : messages;
		this.settingsUpdater = settingsUpdater == null ? ignored -> {} : settingsUpdater;
		this.passwordPrompter = passwordPrompter == null ? ViewerPasswordPrompter.REJECTING : passwordPrompter;
		this.playbackNavigation = playbackNavigation == null ? ViewerPlaybackNavigation.NONE : playbackNavigation;
		this.backgroundControl = backgroundControl == null ? ViewerBackgroundControl.NONE : backgroundControl;
		this.imageEditMode = imageEditMode;
		this.mutationCallback = mutationCallback == null ? () -> {} : mutationCallback;
		// Selection runs once up front so sizing queries work before loading ends. A failure here
		// leaves null, and the background thread then selects again so the error is shown as a
		// load failure.
		selectedRenderer = selectRendererOrNull(this.registry, this.probe);
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		add(statusLabel, BorderLayout.SOUTH);
		setStatus(this.messages.text("txviewer.loading"));
		loadRenderer();
	}

	/**
	 * Returns the renderer currently displayed by this component.
	 *
	 * @return renderer, or `null` while loading or after a load failure
	 */
	public ViewerRenderer currentRenderer() {
		return currentRenderer;
	}

	/**
	 * Returns the current status text shown below the loaded content.
	 *
	 * @return status text
	 */
	public String statusText() {
		return statusLabel.getText();
	}

	/**
	 * Returns whether the selected renderer uses content dimensions as default size.
	 *
	 * @return `true` when the selected renderer declares a content-sized preference
	 */
	public boolean hasContentSizedPreferredDisplay() {
		// This checks only the renderer selected at construction, so the answer is known before
		// loading completes.
		return selectedRenderer instanceof ViewerContentSizePreference;
	}

	/**
	 * Runs the action once renderer loading has finished, successfully or not.
	 *
	 * @param action action to run; ignored when `null`
	 */
	public void runWhenRendererReady(Runnable action) {
		if (action == null) {
			return;
		}
		// Checking the flag and queueing under one lock means an action racing with
		// fireRendererReady is either queued before the copy or sees the flag set. It is never
		// lost and never run twice.
		boolean runNow;
		synchronized (rendererReadyActions) {
			runNow = rendererReady;
			if (!runNow) {
				rendererReadyActions.add(action);
			}
		}
		// Late actions are deferred to the event thread. Queued actions run directly inside
		// done().
		if (runNow) {
			SwingUtilities.invokeLater(action);
		}
	}

	/**
	 * Returns the printable target exposed by the loaded renderer or one of its inner components.
	 *
	 * @return printable target, or empty when the current content does not expose one
	 */
	public Optional<PrintTarget> printTarget() {
		// The title is empty while nothing is loaded.
		String title = currentRenderer == null ? "" : currentRenderer.displayName();
		return printTarget(rendererComponent, title);
	}

	/**
	 * Asks the loaded renderer component whether the current viewer can be closed.
	 *
	 * @return `true` when the viewer can be closed immediately
	 */
	public boolean confirmViewerClose() {
		if (rendererComponent instanceof ViewerCloseGuard guard) {
			return guard.confirmViewerClose();
		}
		return true;
	}

	/**
	 * Returns whether the loaded renderer exposes media playback controls.
	 *
	 * @return `true` when play/pause shortcuts can be forwarded
	 */
	public boolean canTogglePlayback() {
		return rendererComponent instanceof ViewerPlaybackControl;
	}

	/**
	 * Toggles playback on the loaded renderer when supported.
	 *
	 * @return `true` when a playback-capable renderer consumed the toggle request
	 */
	public boolean togglePlayback() {
		if (rendererComponent instanceof ViewerPlaybackControl control) {
			control.togglePlayback();
			return true;
		}
		return false;
	}

	/**
	 * Pauses playback on the loaded renderer when supported.
	 *
	 * @return `true` when a playback-capable renderer consumed the request
	 */
	public boolean pausePlayback() {
		if (rendererComponent instanceof ViewerPlaybackControl control) {
			control.pausePlayback();
			return true;
		}
		return false;
	}

	/**
	 * Resumes playback on the loaded renderer when supported.
	 *
	 * @return `true` when a playback-capable renderer consumed the request
	 */
	public boolean resumePlayback() {
		if (rendererComponent instanceof ViewerPlaybackControl control) {
			control.resumePlayback();
			return true;
		}
		return false;
	}

	/**
	 * Increases playback volume on the loaded renderer when supported.
	 *
	 * @return `true` when a playback-capable renderer consumed the request
	 */
	public boolean increasePlaybackVolume() {
		if (rendererComponent instanceof ViewerPlaybackControl control) {
			control.increaseVolume();
			return true;
		}
		return false;
	}

	/**
	 * Decreases playback volume on the loaded renderer when supported.
	 *
	 * @return `true` when a playback-capable renderer consumed the request
	 */
	public boolean decreasePlaybackVolume() {
		if (rendererComponent instanceof ViewerPlaybackControl control) {
			control.decreaseVolume();
			return true;
		}
		return false;
	}

	/**
	 * Remembers the default preferred size before renderer-specific layout tuning.
	 *
	 * @param preferredSize default size assigned by the caller
	 */
	@Override
	public void setPreferredSize(Dimension preferredSize) {
		// Separate copies are stored and passed up, so later changes to the caller's Dimension
		// affect neither.
		defaultPreferredSize = preferredSize == null ? null : new Dimension(preferredSize);
		super.setPreferredSize(preferredSize == null ? null : new Dimension(preferredSize));
	}

	/**
	 * Returns content-sized preferred display size when the loaded renderer declares one.
	 *
	 * @return preferred display size, or the layout-computed size when no content size is available
	 */
	@Override
	public Dimension getPreferredSize() {
		// A content size, when available, wins over both the caller-set size and the layout size.
		Dimension contentSized = preferredContentSizedViewerSize();
		return contentSized == null ? super.getPreferredSize() : contentSized;
	}

	public void setStatus(String text) {
		String safeText = text == null ? "" : text;
		statusLabel.setText(safeText);
		// A blank status hides the label so the layout reserves no space for it.
		statusLabel.setVisible(!safeText.isBlank());
	}

	public void requestPreferredFocus() {
		// This allows up to 7 attempts: the first plus 6 retries.
		requestPreferredFocus(6);
	}

	@Override
	public void close() throws IOException {
		// Closing is idempotent, so a second call does nothing.
		if (closed) {
			return;
		}
		closed = true;
		SwingWorker<RendererResult, Void> currentWorker = worker;
		if (currentWorker != null) {
			// Cancelling with interruption may stop the background thread. A component it already
			// created is closed there or in done().
			currentWorker.cancel(true);
		}
		try {
			closeRendererComponent(rendererComponent);
		} finally {
			source.close();
		}
	}

	private void loadRenderer() {
		worker = new SwingWorker<>() {
			@Override
			protected RendererResult doInBackground() throws IOException {
				ViewerRenderer renderer = selectedRenderer == null
						? registry.select(probe).renderer()
						: selectedRenderer;
				ViewerContext context = new ViewerContext(
						source,
						probe,
						settings,
						messages,
						settingsUpdater,
						passwordPrompter,
						playbackNavigation,
						backgroundControl,
						imageEditMode,
						mutationCallback);
				JComponent component = renderer.createComponent(context);
				// The component is released here because a cancelled worker's get() throws, so
				// done() could never retrieve and close it.
				if (closed || isCancelled()) {
					closeRendererComponent(component);
				}
				return new RendererResult(renderer, component);
			}

			@Override
			protected void done() {
				// A result that finished after close, or that came from a worker no longer
				// current, is released instead of displayed. Queued ready-actions are then never
				// run.
				if (closed || this != worker) {
					closeRendererResultQuietly(this);
					return;
				}
				try {
					RendererResult result = get();
					currentRenderer = result.renderer();
					rendererComponent = result.component();
					add(rendererComponent, BorderLayout.CENTER);
					setStatus(null);
					revalidate();
					repaint();
					// The window is packed before focusing, so focus is requested on the final
					// layout.
					packAncestorWindowIfContentSized();
					requestPreferredFocus();
				} catch (InterruptedException ex) {
					// The interrupt flag is restored and the status is left unchanged.
					Thread.currentThread().interrupt();
				} catch (ExecutionException ex) {
					Throwable cause = ex.getCause();
					// The status shows the generic failure text, while the pane shows the cause's
					// own message when it has one.
					setStatus(messages.text("txviewer.failed"));
					add(new TxViewerErrorPane(errorMessage(cause)), BorderLayout.CENTER);
					revalidate();
					repaint();
				} finally {
					// This sits in finally so waiting actions run after success, failure or
					// interruption alike.
					fireRendererReady();
				}
			}
		};
		worker.execute();
	}

	/**
	 * Example: with a default size of 800x600 and an 8-pixel border, the content default is
	 * 784x584. A preference of 640x480 then gives 656x496. Each axis is at least 1.
	 */
	private Dimension preferredContentSizedViewerSize() {
		ViewerContentSizePreference preference = contentSizePreference();
		if (preference == null) {
			return null;
		}
		Insets insets = getInsets();
		Dimension contentDefaultSize = contentDefaultSize(defaultPreferredSize, insets);
		Dimension contentSize = preference.preferredViewerContentSize(contentDefaultSize);
		if (contentSize == null) {
			return null;
		}
		return new Dimension(
				Math.max(1, contentSize.width + insets.left + insets.right),
				Math.max(1, contentSize.height + insets.top + insets.bottom));
	}

	private ViewerContentSizePreference contentSizePreference() {
		// The loaded component takes precedence. Before loading, the renderer selected at
		// construction answers.
		if (rendererComponent instanceof ViewerContentSizePreference rendererPreference) {
			return rendererPreference;
		}
		if (selectedRenderer instanceof ViewerContentSizePreference selectedPreference) {
			return selectedPreference;
		}
		return null;
	}

	private static Dimension contentDefaultSize(Dimension defaultSize, Insets insets) {
		if (defaultSize == null) {
			return null;
		}
		// Null insets are treated as zero.
		Insets safeInsets = insets == null ? new Insets(0, 0, 0, 0) : insets;
		// Each axis is clamped to 1. Example: a width of 10 with 8+8 insets gives 1, not -6.
		return new Dimension(
				Math.max(1, defaultSize.width - safeInsets.left - safeInsets.right),
				Math.max(1, defaultSize.height - safeInsets.top - safeInsets.bottom));
	}

	private void packAncestorWindowIfContentSized() {
		// Only a loaded component with a size preference triggers a pack, not the selected
		// renderer.
		if (!(rendererComponent instanceof ViewerContentSizePreference)) {
			return;
		}
		Window window = SwingUtilities.getWindowAncestor(this);
		if (window != null) {
			packWindowPreservingCenter(window);
		}
	}

	// Marks loading as finished and runs the actions queued until then.
	private void fireRendererReady() {
		List<Runnable> actions;
		synchronized (rendererReadyActions) {
			rendererReady = true;
			// The actions are copied and cleared under the lock, then run outside it so
			// registering threads aren't blocked while they run.
			actions = List.copyOf(rendererReadyActions);
			rendererReadyActions.clear();
		}
		actions.forEach(Runnable::run);
	}

	private static ViewerRenderer selectRendererOrNull(ViewerRegistry registry, ViewerProbe probe) {
		try {
			ViewerSelection selection = registry.select(probe);
			return selection.renderer();
		} catch (RuntimeException ex) {
			return null;
		}
	}

	private static void packWindowPreservingCenter(Window window) {
		// A window that is not visible has no on-screen position to keep, so it is only packed.
		if (!window.isVisible()) {
			window.pack();
			return;
		}
		// Example: a window at x=100 with width 400 has its center at 300. If pack makes it 600
		// wide, x becomes 0.
		Point center = new Point(
				window.getX() + window.getWidth() / 2,
				window.getY() + window.getHeight() / 2);
		window.pack();
		window.setLocation(center.x - window.getWidth() / 2, center.y - window.getHeight() / 2);
	}

	private static void closeRendererResultQuietly(SwingWorker<RendererResult, Void> worker) {
		try {
			// The worker has finished by now, so get() does not block. Cancellation and failure
			// surface as exceptions that are ignored.
			RendererResult result = worker.get();
			closeRendererComponent(result.component());
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		} catch (Exception ignored) {
			// Rendering already failed or was cancelled.
		}
	}

	/**
	 * Only AutoCloseable components are closed. Other exceptions are wrapped so callers see a
	 * single IOException type.
	 */
	private static void closeRendererComponent(JComponent component) throws IOException {
		if (component instanceof AutoCloseable closeable) {
			try {
				closeable.close();
			} catch (Exception ex) {
				if (ex instanceof IOException ioException) {
					throw ioException;
				}
				throw new IOException(ex);
			}
		}
	}

	private String errorMessage(Throwable throwable) {
		// A null or blank message falls back to the generic failure text.
		if (throwable != null && throwable.getMessage() != null && !throwable.getMessage().isBlank()) {
			return throwable.getMessage();
		}
		return messages.text("txviewer.failed");
	}

	private record RendererResult(
			ViewerRenderer renderer,
			JComponent component) {
	}

	/**
	 * If a ViewerFocusTarget returns null, the component itself is used. For a scroll pane, a text
	 * or table view is preferred over the pane.
	 */
	static JComponent preferredFocusTarget(JComponent component) {
		if (component == null) {
			return null;
		}
		if (component instanceof ViewerFocusTarget focusTarget) {
			JComponent target = focusTarget.preferredFocusTarget();
			return target == null ? component : target;
		}
		if (component instanceof JScrollPane scrollPane) {
			Component view = scrollPane.getViewport().getView();
			if (view instanceof JTextComponent textComponent) {
				return textComponent;
			}
			if (view instanceof JTable table) {
				return table;
			}
			return scrollPane;
		}
		return component;
	}

	private static Optional<PrintTarget> printTarget(JComponent component, String title) {
		// The order matters: an explicit provider wins over generic text and table handling. A
		// scroll pane's view is checked the same way, and other containers yield empty.
		if (component instanceof PrintTargetProvider provider) {
			return provider.printTarget();
		}
		if (component instanceof JTextComponent textComponent) {
			return Optional.of(SwingPrintTargets.text(title, textComponent));
		}
		if (component instanceof JTable table) {
			return Optional.of(SwingPrintTargets.table(title, table));
		}
		if (component instanceof JScrollPane scrollPane) {
			Component view = scrollPane.getViewport().getView();
			if (view instanceof PrintTargetProvider provider) {
				return provider.printTarget();
			}
			if (view instanceof JTextComponent textComponent) {
				return Optional.of(SwingPrintTargets.text(title, textComponent));
			}
			if (view instanceof JTable table) {
				return Optional.of(SwingPrintTargets.table(title, table));
			}
		}
		return Optional.empty();
	}

	private void requestPreferredFocus(int remainingAttempts) {
		if (closed || rendererComponent == null) {
			return;
		}
		JComponent target = preferredFocusTarget(rendererComponent);
		if (target == null) {
			return;
		}
		// Focus is requested on a later event-thread turn, because a just-added component may not
		// be showing yet. Each failed attempt reschedules with one fewer remaining.
		SwingUtilities.invokeLater(() -> {
			if (closed || target == null) {
				return;
			}
			if (!target.isFocusable()) {
				// A target that is not focusable is made focusable so requestFocusInWindow can
				// succeed.
				target.setFocusable(true);
			}
			boolean focused = isShowing() && target.isShowing() && target.requestFocusInWindow();
			if (!focused && remainingAttempts > 0) {
				requestPreferredFocus(remainingAttempts - 1);
			}
		});
	}
}
