/*
 * Shows one image in a Swing panel and, after the user enters edit mode, lets them rotate, flip,
 * resize, crop, grayscale, adjust and zoom it, then save to a new file or over the local source.
 * The constructor takes the decoded preview and an optional viewer context. rebuildContent then
 * builds a top bar and an ImageCanvas inside a scroll pane, and adds a split pane of metadata
 * sections only in view mode. Every edit goes through applyOperation, which pushes the prior image
 * onto a bounded undo stack, clears redo, marks the pane dirty and hands the new image to the
 * canvas. Writing a file clears dirty and both stacks. The one background step, reading the
 * editable image, returns its result through SwingWorker.done on the event thread.
 */
package com.vd.txviewer.image;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.vd.txviewer.ViewerCloseGuard;
import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.swing.InvisibleCaret;
import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.app.dialog.TyrixFileChooser;
import com.vd.tyrix.print.ImagePrintable;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.print.PrintTargetProvider;
import com.vd.tyrix.print.PrintablePrintTarget;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class TxImageViewerPane extends JPanel implements PrintTargetProvider, ViewerCloseGuard {

    /**
     * Edge length in pixels passed to FlatSVGIcon for every toolbar icon, so each icon is drawn at
     * 18 by 18.
     */
    private static final int ICON_SIZE = 18;
    /**
     * Each history stack is trimmed from its oldest end once it holds more than this many images,
     * or once its byte total passes MAX_UNDO_BYTES.
     */
    private static final int MAX_UNDO_STEPS = 10;
    /**
     * Byte budget for each of the undo and redo stacks, measured with
     * ImageAdjustmentService.estimatedBytes: 256 MiB, or 268,435,456 bytes.
     */
    private static final long MAX_UNDO_BYTES = 256L * 1024 * 1024;

    private final ViewerContext context;
    private final ImageMetadataModel metadata;
    private final ViewerMessages messages;
    /**
     * Receives each changed ViewerSettings for persistence; when there is no context it is a no-op
     * lambda, so callers never need a null check.
     */
    private final Consumer<ViewerSettings> settingsUpdater;
    /**
     * Newest entry sits at the head (push/pop) and eviction removes from the tail, so trimming
     * always drops the oldest images first.
     */
    private final Deque<BufferedImage> undoStack = new ArrayDeque<>();
    private final Deque<BufferedImage> redoStack = new ArrayDeque<>();

    /**
     * Not final, because toggling the metadata checkbox replaces it with a copy that has the new
     * flag.
     */
    private ViewerSettings settings;
    /**
     * The image currently being shown or edited; operations read it when they run and
     * applyOperation, undo and redo replace it.
     */
    private BufferedImage image;
    private ImageCanvas imageCanvas;
    private JScrollPane imageScrollPane;
    private JSplitPane splitPane;
    private JScrollPane metadataScrollPane;
    private JCheckBox showMetadataCheckBox;
    private JPanel contentHost;
    private JButton undoButton;
    private JButton redoButton;
    private JButton overwriteButton;
    /**
     * Divider width remembered from the split pane when it is built and restored whenever the
     * metadata panel is shown again; 8 is used only until content() reads the real value.
     */
    private int visibleDividerSize = 8;
    /**
     * Divider position saved when the metadata panel is hidden; -1 means nothing saved yet, and
     * showing the panel only restores positive values.
     */
    private int lastDividerLocation = -1;
    private boolean metadataPanelVisible;
    private boolean editMode;
    private boolean dirty;
    private boolean cropMode;
    /**
     * Ensures the metadata-loss warning appears at most once per pane, however many saves follow.
     */
    private boolean metadataWarningShown;
    /**
     * Running sums of estimatedBytes over the undo and redo stacks; every push, pop, eviction and
     * clear must keep them in step with the stack contents.
     */
    private long undoBytes;
    private long redoBytes;

    /**
     * A null preview becomes an empty model with no image and no metadata sections, and a null
     * context falls back to default settings and messages with edit mode off, so the pane can be
     * built with neither.
     */
    TxImageViewerPane(ImagePreviewModel preview, ViewerContext context) {
        super(new BorderLayout(0, 8));
        ImagePreviewModel safePreview = preview == null
                ? new ImagePreviewModel(null, new ImageMetadataModel(List.of()))
                : preview;
        this.context = context;
        this.image = safePreview.image();
        this.metadata = safePreview.metadata();
        this.settings = context == null ? ViewerSettings.defaults() : context.settings();
        this.settingsUpdater = context == null ? settings -> {
        } : context::persistSettings;
        this.messages = context == null ? ViewerMessages.defaults() : context.messages();
        this.editMode = context != null && context.imageEditMode();
        // Builds the UI before the shortcut is installed; rebuildContent is run again later
        // whenever edit mode starts.
        rebuildContent();
        installShortcuts();
    }

    @Override
    public Optional<PrintTarget> printTarget() {
        if (image == null) {
            return Optional.empty();
        }
        return Optional.of(new PrintablePrintTarget(messages.text("txviewer.image.print_title"), new ImagePrintable(image)));
    }

    @Override
    public boolean confirmViewerClose() {
        if (!dirty) {
            return true;
        }
        Object[] options = {
                messages.text("txviewer.image.save_as"),
                messages.text("txviewer.image.discard_changes"),
                messages.text("option_pane.cancel")
        };
        int result = showOptionDialog(
                messages.text("txviewer.image.unsaved_changes_message"),
                messages.text("txviewer.image.unsaved_changes_title"),
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                options,
                options[0]);
        if (result == 0) {
            return saveAs();
        }
        return result == 1;
    }

    /**
     * Gives the image's natural pixel size, or 1 by 1 when there is no image, so callers can size
     * a window without dividing by zero.
     */
    Dimension imageViewportSize() {
        return image == null ? new Dimension(1, 1) : new Dimension(image.getWidth(), image.getHeight());
    }

    int metadataSectionCount() {
        return metadataSections().size();
    }

    boolean isMetadataPanelVisible() {
        return metadataPanelVisible;
    }

    boolean isEditMode() {
        return editMode;
    }

    boolean isDirty() {
        return dirty;
    }

    /**
     * Static entry point to the canvas's fit-to-view math, so it can be called without building a
     * pane.
     */
    static Rectangle scaledImageBounds(int viewportWidth, int viewportHeight, int imageWidth, int imageHeight) {
        return ImageCanvas.scaledImageBounds(viewportWidth, viewportHeight, imageWidth, imageHeight);
    }

    private void rebuildContent() {
        // Discards every child, including the old canvas and its zoom state, and rebuilds from the
        // current editMode. This is how entering edit mode swaps the viewer row for the edit
        // toolbar.
        removeAll();
        JComponent top = topPanel();
        if (top != null) {
            add(top, BorderLayout.NORTH);
        }
        add(content(), BorderLayout.CENTER);
        // Runs after content() so that undo and redo buttons made by editToolbar start with the
        // right enabled state.
        updateCommandState();
        revalidate();
        repaint();
    }

    private void installShortcuts() {
        // WHEN_IN_FOCUSED_WINDOW lets F4 work anywhere in the window, not only when this panel has
        // focus. enterEditMode ignores it if edit mode is already on.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F4"), "txImageViewer.edit");
        getActionMap().put("txImageViewer.edit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                enterEditMode();
            }
        });
    }

    private JComponent topPanel() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        if (editMode) {
            panel.add(editToolbar());
        } else {
            JComponent row = viewerControlsRow();
            if (row != null) {
                panel.add(row);
            }
        }
        // Returns null rather than an empty panel, so rebuildContent leaves the NORTH slot empty
        // when there are no controls.
        return panel.getComponentCount() == 0 ? null : panel;
    }

    /**
     * Builds the view-mode row with an edit button on the left and a metadata checkbox on the
     * right. Returns null when editing isn't offered and there are no metadata sections.
     */
    private JComponent viewerControlsRow() {
        boolean canEdit = ImageEditSupport.canOfferEdit(context);
        boolean canShowMetadata = metadata != null && metadata.hasSections();
        if (!canEdit && !canShowMetadata) {
            return null;
        }
        JPanel row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        if (canEdit) {
            JButton edit = iconButton("icons/toolbar/editor/settings-2.svg", messages.text("txviewer.image.edit"), this::enterEditMode);
            row.add(edit, BorderLayout.WEST);
        }
        if (canShowMetadata) {
            // Starts from the persisted setting so the checkbox matches the split state that
            // content() applies from the same flag.
            showMetadataCheckBox = new JCheckBox(
                    messages.text("txviewer.image.show_metadata_panel"),
                    settings.showImageMetadata());
            showMetadataCheckBox.setOpaque(false);
            showMetadataCheckBox.addActionListener(e -> updateMetadataPanelVisibility(showMetadataCheckBox.isSelected()));
            JPanel metadataRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
            metadataRow.setOpaque(false);
            metadataRow.add(showMetadataCheckBox);
            row.add(metadataRow, BorderLayout.EAST);
        }
        return row;
    }

    /**
     * Each operation lambda reads the image field when clicked, not when the toolbar is built, so
     * it always works on the latest edit.
     */
    private JComponent editToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setOpaque(false);
        toolbar.add(iconButton("icons/toolbar/editor/save.svg", messages.text("txviewer.image.overwrite"), this::overwrite));
        // Wrapped in a lambda because saveAs returns a boolean and a Runnable must not return a
        // value.
        toolbar.add(iconButton("icons/toolbar/editor/save-all.svg", messages.text("txviewer.image.save_as"), () -> saveAs()));
        toolbar.addSeparator();
        // Stored in fields so updateCommandState can enable them only while the matching stack is
        // non-empty.
        undoButton = iconButton("icons/toolbar/editor/undo-2.svg", messages.text("txviewer.image.undo"), this::undo);
        toolbar.add(undoButton);
        redoButton = iconButton("icons/toolbar/editor/redo-2.svg", messages.text("txviewer.image.redo"), this::redo);
        toolbar.add(redoButton);
        toolbar.addSeparator();
        toolbar.add(iconButton("icons/toolbar/editor/rotate-ccw-square.svg", messages.text("txviewer.image.rotate_left"),
                () -> applyOperation(ImageAdjustmentService.rotateLeft(image))));
        toolbar.add(iconButton("icons/toolbar/editor/rotate-cw-square.svg", messages.text("txviewer.image.rotate_right"),
                () -> applyOperation(ImageAdjustmentService.rotateRight(image))));
        toolbar.add(iconButton("icons/toolbar/editor/flip-horizontal-2.svg", messages.text("txviewer.image.flip_horizontal"),
                () -> applyOperation(ImageAdjustmentService.flipHorizontal(image))));
        toolbar.add(iconButton("icons/toolbar/editor/flip-vertical-2.svg", messages.text("txviewer.image.flip_vertical"),
                () -> applyOperation(ImageAdjustmentService.flipVertical(image))));
        toolbar.addSeparator();
        toolbar.add(iconButton("icons/toolbar/editor/scaling.svg", messages.text("txviewer.image.resize"), this::showResizeDialog));
        toolbar.add(iconButton("icons/toolbar/editor/crop.svg", messages.text("txviewer.image.crop"), this::crop));
        toolbar.add(iconButton("icons/toolbar/editor/blend.svg", messages.text("txviewer.image.grayscale"),
                () -> applyOperation(ImageAdjustmentService.grayscale(image))));
        toolbar.add(iconButton("icons/toolbar/editor/sliders-horizontal.svg", messages.text("txviewer.image.adjust"), this::showAdjustmentDialog));
        toolbar.addSeparator();
        // 1.25 and 0.8 multiply to exactly 1.0, so zooming in then out gets back the starting
        // scale unless the 0.05–8.0 clamp in setZoomScale cut in.
        toolbar.add(iconButton("icons/toolbar/editor/zoom-in.svg", messages.text("txviewer.image.zoom_in"), () -> imageCanvas.zoomBy(1.25)));
        toolbar.add(iconButton("icons/toolbar/editor/zoom-out.svg", messages.text("txviewer.image.zoom_out"), () -> imageCanvas.zoomBy(0.8)));
        toolbar.add(iconButton("icons/toolbar/editor/fullscreen.svg", messages.text("txviewer.image.zoom_fit"), () -> imageCanvas.setZoomFit()));
        return toolbar;
    }

    /**
     * Always makes a new canvas and scroll pane. The metadata split is built only in view mode
     * with sections present; in every other case the bare scroll pane is returned and the panel is
     * marked hidden.
     */
    private JComponent content() {
        imageCanvas = new ImageCanvas(image);
        imageScrollPane = new JScrollPane(imageCanvas);
        imageScrollPane.setBorder(BorderFactory.createEmptyBorder());
        imageScrollPane.getVerticalScrollBar().setUnitIncrement(24);
        imageScrollPane.getHorizontalScrollBar().setUnitIncrement(24);
        if (!editMode && metadata != null && metadata.hasSections()) {
            metadataScrollPane = new JScrollPane(metadataPanel());
            metadataScrollPane.setBorder(BorderFactory.createEmptyBorder());
            metadataScrollPane.getVerticalScrollBar().setUnitIncrement(24);
            metadataScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            // Width 360 with height 1 sets only the side panel's preferred width; the split pane
            // supplies the height.
            metadataScrollPane.setPreferredSize(new Dimension(360, 1));
            splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, imageScrollPane, metadataScrollPane);
            // 0.72 gives the image side 72% of any extra width when the split pane is resized.
            splitPane.setResizeWeight(0.72D);
            splitPane.setBorder(BorderFactory.createEmptyBorder());
            visibleDividerSize = splitPane.getDividerSize();
            contentHost = new JPanel(new BorderLayout());
            contentHost.setOpaque(false);
            // preserveLocation is false because no divider position has been saved yet on the
            // first build.
            applyMetadataPanelVisibility(settings.showImageMetadata(), false);
            return contentHost;
        }
        metadataPanelVisible = false;
        return imageScrollPane;
    }

    /**
     * Does nothing if already editing, and shows an error if the context can't offer editing.
     * Otherwise it shows a wait cursor and reads an editable copy of the image in the background.
     */
    private void enterEditMode() {
        if (editMode) {
            return;
        }
        if (!ImageEditSupport.canOfferEdit(context)) {
            showMessage(messages.text("txviewer.image.edit_unsupported_format"), messages.text("txviewer.image.edit_error_title"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<ImagePreviewModel, Void>() {
            @Override
            protected ImagePreviewModel doInBackground() throws IOException {
                return ImageViewerRenderer.readEditablePreview(context);
            }

            @Override
            protected void done() {
                setCursor(Cursor.getDefaultCursor());
                try {
                    ImagePreviewModel editablePreview = get();
                    // Only the image is replaced; the metadata model built for viewing stays as it
                    // was.
                    image = editablePreview.image();
                    editMode = true;
                    dirty = false;
                    cropMode = false;
                    // A fresh edit session starts with empty history and a clean state, and
                    // rebuildContent then installs the edit toolbar.
                    clearUndo();
                    clearRedo();
                    rebuildContent();
                } catch (Exception ex) {
                    // get() wraps the worker's failure in an ExecutionException, so the real cause
                    // is unwrapped for its message. The generic decode message is used when there
                    // is no cause or message, and editMode stays false.
                    Throwable cause = ex instanceof ExecutionException executionException
                            ? executionException.getCause()
                            : ex;
                    showMessage(cause == null || cause.getMessage() == null
                                    ? messages.text("txviewer.image.decode_failed")
                                    : cause.getMessage(),
                            messages.text("txviewer.image.edit_error_title"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Applies the change while keeping the last divider position, then stores the new flag locally
     * and hands it to settingsUpdater so the choice outlasts this pane.
     */
    private void updateMetadataPanelVisibility(boolean visible) {
        applyMetadataPanelVisibility(visible, true);
        ViewerSettings updated = settings.withShowImageMetadata(visible);
        settings = updated;
        settingsUpdater.accept(updated);
    }

    private void applyMetadataPanelVisibility(boolean visible, boolean preserveLocation) {
        // Returns without doing anything unless content() built the metadata split, which happens
        // only in view mode with sections.
        if (contentHost == null || imageScrollPane == null || splitPane == null || metadataScrollPane == null) {
            return;
        }
        metadataPanelVisible = visible;
        contentHost.removeAll();
        if (visible) {
            splitPane.setResizeWeight(0.72D);
            // The left and right components are set again each time because hiding moved
            // imageScrollPane into contentHost directly; an AWT component has one parent, so that
            // removed it from the split pane.
            splitPane.setLeftComponent(imageScrollPane);
            splitPane.setRightComponent(metadataScrollPane);
            splitPane.setDividerSize(visibleDividerSize);
            metadataScrollPane.setVisible(true);
            contentHost.add(splitPane, BorderLayout.CENTER);
            if (preserveLocation && lastDividerLocation > 0) {
                splitPane.setDividerLocation(lastDividerLocation);
            }
        } else {
            // Saves the divider position before the split pane leaves the hierarchy, so the next
            // show can restore it.
            lastDividerLocation = splitPane.getDividerLocation();
            contentHost.add(imageScrollPane, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }

    /**
     * Stacks one titled panel per metadata section with 8-pixel gaps; the trailing vertical glue
     * keeps the sections at the top when the pane is taller than them.
     */
    private JComponent metadataPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));
        for (ImageMetadataModel.Section section : metadata.sections()) {
            panel.add(sectionPanel(section));
            panel.add(Box.createVerticalStrut(8));
        }
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    private List<ImageMetadataModel.Section> metadataSections() {
        return metadata == null ? List.of() : metadata.sections();
    }

    /**
     * Lays out a two-column grid with the label in column 0 at weight 0 and the value in column 1
     * at weight 1, so values take all the spare width and wrap inside it.
     */
    private JComponent sectionPanel(ImageMetadataModel.Section section) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                messages.text(section.titleKey()),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                UIManager.getFont("TitledBorder.font")));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 8, 4, 8);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridy = 0;
        Font labelFont = UIManager.getFont("Label.font");
        Font valueFont = labelFont;
        for (ImageMetadataModel.Entry entry : section.entries()) {
            constraints.gridx = 0;
            constraints.weightx = 0;
            JLabel keyLabel = new JLabel(messages.text(entry.labelKey()));
            if (labelFont != null) {
                keyLabel.setFont(labelFont);
            }
            panel.add(keyLabel, constraints);

            constraints.gridx = 1;
            constraints.weightx = 1;
            JTextArea valueArea = metadataValue(entry.value(), valueFont);
            panel.add(valueArea, constraints);
            constraints.gridy++;
        }
        // A final glue row spanning both columns with weighty 1 takes any extra height, which
        // keeps the entries packed at the top of the section border.
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = 2;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        panel.add(Box.createGlue(), constraints);
        return panel;
    }

    /**
     * A read-only, unfocusable, see-through JTextArea with word wrap shows a long value over
     * several lines while looking like a label. A null value is shown as empty text.
     */
    private JTextArea metadataValue(String value, Font font) {
        JTextArea area = new JTextArea(value == null ? "" : value);
        area.setEditable(false);
        area.setCaret(new InvisibleCaret());
        area.setFocusable(false);
        area.setOpaque(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setBorder(BorderFactory.createEmptyBorder());
        if (font != null) {
            area.setFont(font);
        }
        return area;
    }

    /**
     * A null result means the operation produced nothing and leaves the state unchanged. Any new
     * edit clears redo, because those steps no longer follow from the current image.
     */
    private void applyOperation(BufferedImage newImage) {
        if (newImage == null) {
            return;
        }
        pushUndo(image);
        clearRedo();
        image = newImage;
        dirty = true;
        cropMode = false;
        // The canvas gets the same image reference as the field, and setImage also drops any crop
        // rectangle left on screen.
        imageCanvas.setImage(image);
        updateCommandState();
    }

    /**
     * Pushes first and then evicts from the tail until both limits hold. For example, with 40 MiB
     * per image, the seventh push reaches 280 MiB, so the oldest is dropped, leaving six entries
     * at 240 MiB. A single image estimated above 256 MiB is evicted straight away, leaving the
     * stack empty.
     */
    private void pushUndo(BufferedImage previousImage) {
        if (previousImage == null) {
            return;
        }
        long size = ImageAdjustmentService.estimatedBytes(previousImage);
        undoStack.push(previousImage);
        undoBytes += size;
        while (undoStack.size() > MAX_UNDO_STEPS || undoBytes > MAX_UNDO_BYTES) {
            BufferedImage removed = undoStack.removeLast();
            undoBytes -= ImageAdjustmentService.estimatedBytes(removed);
        }
    }

    private void clearUndo() {
        undoStack.clear();
        undoBytes = 0;
    }

    /**
     * Mirrors pushUndo with the same step and byte limits, applied to redoStack and redoBytes.
     */
    private void pushRedo(BufferedImage currentImage) {
        if (currentImage == null) {
            return;
        }
        long size = ImageAdjustmentService.estimatedBytes(currentImage);
        redoStack.push(currentImage);
        redoBytes += size;
        while (redoStack.size() > MAX_UNDO_STEPS || redoBytes > MAX_UNDO_BYTES) {
            BufferedImage removed = redoStack.removeLast();
            redoBytes -= ImageAdjustmentService.estimatedBytes(removed);
        }
    }

    private void clearRedo() {
        redoStack.clear();
        redoBytes = 0;
    }

    /**
     * Moves the current image onto redo and restores the newest undo entry, taking its estimate
     * off undoBytes. dirty stays true even when this returns to the image as loaded.
     */
    private void undo() {
        if (undoStack.isEmpty()) {
            return;
        }
        pushRedo(image);
        BufferedImage previous = undoStack.pop();
        undoBytes -= ImageAdjustmentService.estimatedBytes(previous);
        image = previous;
        dirty = true;
        cropMode = false;
        imageCanvas.setImage(image);
        updateCommandState();
    }

    /**
     * Moves the current image onto undo without clearing redo, unlike applyOperation, so a run of
     * redos can go on through the whole redo stack.
     */
    private void redo() {
        if (redoStack.isEmpty()) {
            return;
        }
        pushUndo(image);
        BufferedImage next = redoStack.pop();
        redoBytes -= ImageAdjustmentService.estimatedBytes(next);
        image = next;
        dirty = true;
        cropMode = false;
        imageCanvas.setImage(image);
        updateCommandState();
    }

    /**
     * The same button serves two purposes. With a non-empty selection it crops to it. Otherwise it
     * toggles crop mode, and turning the mode off clears any zero-size selection left by a click
     * without a drag.
     */
    private void crop() {
        Rectangle selection = imageCanvas.cropSelection();
        if (selection != null && selection.width > 0 && selection.height > 0) {
            applyOperation(ImageAdjustmentService.crop(image, selection));
            return;
        }
        cropMode = !cropMode;
        imageCanvas.setCropMode(cropMode);
    }

    private void showResizeDialog() {
        if (image == null) {
            return;
        }
        // Both fields start at the current size. When the aspect box is ticked, the height field
        // is ignored and the height is derived from the width.
        JTextField widthField = new JTextField(Integer.toString(image.getWidth()), 8);
        JTextField heightField = new JTextField(Integer.toString(image.getHeight()), 8);
        JCheckBox lockRatio = new JCheckBox(messages.text("txviewer.image.keep_aspect"), true);
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridx = 0;
        constraints.gridy = 0;
        panel.add(new JLabel(messages.text("txviewer.image.width")), constraints);
        constraints.gridx = 1;
        panel.add(widthField, constraints);
        constraints.gridx = 0;
        constraints.gridy = 1;
        panel.add(new JLabel(messages.text("txviewer.image.height")), constraints);
        constraints.gridx = 1;
        panel.add(heightField, constraints);
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 2;
        panel.add(lockRatio, constraints);
        int result = showOptionDialog(panel, messages.text("txviewer.image.resize"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            int width = Integer.parseInt(widthField.getText().trim());
            // Height is width times the original height-to-width ratio, rounded and kept at least
            // 1. For 800×600 and width 400, that gives 400 × 0.75 = 300; for 1000×10 and width 40,
            // 0.4 rounds to 0 and becomes 1.
            int height = lockRatio.isSelected()
                    ? Math.max(1, (int) Math.round(width * ((double) image.getHeight() / image.getWidth())))
                    : Integer.parseInt(heightField.getText().trim());
            applyOperation(ImageAdjustmentService.resize(image, width, height));
        } catch (RuntimeException ex) {
            showMessage(messages.text("txviewer.image.invalid_size"), messages.text("txviewer.image.edit_error_title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void showAdjustmentDialog() {
        if (image == null) {
            return;
        }
        // Every slider change previews from this snapshot, so adjustments never build on each
        // other; the field image stays unchanged until OK.
        BufferedImage base = image;
        JSlider brightness = slider();
        JSlider contrast = slider();
        JSlider saturation = slider();
        JPanel panel = new JPanel(new GridBagLayout());
        addSlider(panel, 0, messages.text("txviewer.image.brightness"), brightness);
        addSlider(panel, 1, messages.text("txviewer.image.contrast"), contrast);
        addSlider(panel, 2, messages.text("txviewer.image.saturation"), saturation);

        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this),
                messages.text("txviewer.image.adjust"),
                Dialog.ModalityType.APPLICATION_MODAL);
        JButton okButton = new JButton(messages.text("option_pane.ok"));
        JButton cancelButton = new JButton(messages.text("option_pane.cancel"));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cancelButton);
        buttons.add(okButton);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(panel, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog, dialog::dispose);
        // A one-element array lets the OK listener record acceptance from inside a lambda, which
        // needs effectively final locals.
        final boolean[] accepted = {false};
        // Slider values from -100 to 100 are divided by 100, giving -1.0 to 1.0 for each of
        // brightness, contrast and saturation; only the canvas is updated.
        ChangeListener previewUpdater = event -> imageCanvas.setImage(ImageAdjustmentService.adjust(
                base,
                brightness.getValue() / 100.0D,
                contrast.getValue() / 100.0D,
                saturation.getValue() / 100.0D));
        brightness.addChangeListener(previewUpdater);
        contrast.addChangeListener(previewUpdater);
        saturation.addChangeListener(previewUpdater);
        okButton.addActionListener(event -> {
            accepted[0] = true;
            dialog.dispose();
        });
        cancelButton.addActionListener(event -> dialog.dispose());
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dialog.dispose();
            }
        });
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        // The dialog is application-modal, so this call blocks until OK, Cancel, Escape or the
        // close box disposes it.
        dialog.setVisible(true);
        if (accepted[0]) {
            BufferedImage adjusted = imageCanvas.currentImage();
            // Sets image back to the snapshot so pushUndo records the image from before the
            // adjustment, and the canvas preview becomes the new image.
            image = base;
            applyOperation(adjusted);
        } else {
            // Any other way of closing throws away the preview by putting the snapshot back on the
            // canvas.
            imageCanvas.setImage(base);
        }
    }

    /**
     * Returns true only when a file was written; confirmViewerClose uses this to decide whether
     * the pane may close.
     */
    private boolean saveAs() {
        if (image == null) {
            return false;
        }
        JFileChooser chooser = new TyrixFileChooser();
        chooser.setDialogTitle(messages.text("txviewer.image.save_as"));
        // Only PNG, JPEG, BMP and TIFF filters are offered, with no accept-all filter.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addChoosableFileFilter(new FileNameExtensionFilter("PNG", "png"));
        chooser.addChoosableFileFilter(new FileNameExtensionFilter("JPEG", "jpg", "jpeg"));
        chooser.addChoosableFileFilter(new FileNameExtensionFilter("BMP", "bmp"));
        chooser.addChoosableFileFilter(new FileNameExtensionFilter("TIFF", "tif", "tiff"));
        Optional<Path> source = ImageEditSupport.localPath(context.source());
        // For a local source, the chooser opens in its folder and suggests the name from
        // defaultSaveAsPath.
        source.ifPresent(path -> {
            Path parent = path.getParent();
            if (parent != null) {
                chooser.setCurrentDirectory(parent.toFile());
            }
            chooser.setSelectedFile(defaultSaveAsPath(path).toFile());
        });
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        Path target = chooser.getSelectedFile().toPath();
        String extension = extension(target);
        // A rejected or missing extension gets ".png" appended to the whole name and the image is
        // written as PNG, so the chosen name is kept.
        if (!ImageEditSupport.isEditableExtension(extension)) {
            target = Path.of(target + ".png");
            extension = "png";
        }
        // Asks before replacing an existing file, including a name made by adding ".png".
        if (Files.exists(target) && !confirm(messages.text("txviewer.image.overwrite_confirm", target.getFileName()))) {
            return false;
        }
        return writeImage(target, extension);
    }

    /**
     * Writes back to the source only when ImageEditSupport gives a local path, and always after an
     * explicit confirmation. The format comes from the source file's own extension.
     */
    private void overwrite() {
        Optional<Path> target = ImageEditSupport.localPath(context.source());
        if (target.isEmpty()) {
            showMessage(messages.text("txviewer.image.edit_local_only"), messages.text("txviewer.image.edit_error_title"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (!confirm(messages.text("txviewer.image.overwrite_original_confirm"))) {
            return;
        }
        writeImage(target.get(), extension(target.get()));
    }

    /**
     * The metadata warning comes before the write. On success the file becomes the new baseline:
     * dirty and both history stacks are cleared and the context is notified. On IOException, state
     * is left alone and the message, or the title as a fallback, is shown.
     */
    private boolean writeImage(Path target, String extension) {
        try {
            warnMetadataLoss();
            ImageAdjustmentService.write(image, target, extension);
            dirty = false;
            clearUndo();
            clearRedo();
            updateCommandState();
            context.notifyMutation();
            return true;
        } catch (IOException ex) {
            showMessage(ex.getMessage() == null ? messages.text("txviewer.image.save_error_title") : ex.getMessage(),
                    messages.text("txviewer.image.save_error_title"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Shown only when the loaded image had metadata sections, and only once per pane.
     */
    private void warnMetadataLoss() {
        if (metadataWarningShown || metadata == null || !metadata.hasSections()) {
            return;
        }
        metadataWarningShown = true;
        showMessage(messages.text("txviewer.image.metadata_loss_warning"), messages.text("txviewer.image.metadata_loss_title"), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * True only when OK is pressed; Cancel, Escape and the close box all come back as other
     * values.
     */
    private boolean confirm(String message) {
        return showOptionDialog(message, messages.text("txviewer.image.confirm_title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
    }

    private void showMessage(Object message, String title, int messageType) {
        showOptionDialog(message, title, JOptionPane.DEFAULT_OPTION, messageType, null, null);
    }

    private int showOptionDialog(Object message,
                                 String title,
                                 int optionType,
                                 int messageType) {
        return showOptionDialog(message, title, optionType, messageType, null, null);
    }

    /**
     * Builds the JOptionPane's dialog itself so the shared dialog chrome and Escape handling can
     * be applied. Returns the index of the chosen entry when options are given, or the option
     * pane's Integer value otherwise. Escape, closing the window or an unmatched value give
     * CLOSED_OPTION (-1).
     */
    private int showOptionDialog(Object message,
                                 String title,
                                 int optionType,
                                 int messageType,
                                 Object[] options,
                                 Object initialValue) {
        JOptionPane optionPane = new JOptionPane(
                message,
                messageType,
                optionType,
                null,
                options,
                initialValue);
        JDialog dialog = optionPane.createDialog(this, title);
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog, () -> {
            // Setting the value before dispose makes Escape read as a close instead of leaving it
            // uninitialized.
            optionPane.setValue(JOptionPane.CLOSED_OPTION);
            dialog.dispose();
        });
        dialog.setVisible(true);
        Object value = optionPane.getValue();
        if (value == null || value == JOptionPane.UNINITIALIZED_VALUE) {
            return JOptionPane.CLOSED_OPTION;
        }
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                if (value.equals(options[i])) {
                    return i;
                }
            }
            return JOptionPane.CLOSED_OPTION;
        }
        return value instanceof Integer integer ? integer : JOptionPane.CLOSED_OPTION;
    }

    /**
     * The buttons exist only in edit mode, so the null checks make this safe to call from view
     * mode. Overwrite stays disabled until there is an unsaved edit.
     */
    private void updateCommandState() {
        if (undoButton != null) {
            undoButton.setEnabled(!undoStack.isEmpty());
        }
        if (redoButton != null) {
            redoButton.setEnabled(!redoStack.isEmpty());
        }
        if (overwriteButton != null) {
            overwriteButton.setEnabled(dirty);
        }
    }

    private static JSlider slider() {
        // Range -100 to 100 starting at 0 (no change), with ticks every 50.
        JSlider slider = new JSlider(-100, 100, 0);
        slider.setMajorTickSpacing(50);
        slider.setPaintTicks(true);
        return slider;
    }

    private static void addSlider(JPanel panel, int row, String label, JSlider slider) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 0;
        constraints.gridy = row;
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(label), constraints);
        constraints.gridx = 1;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(slider, constraints);
    }

    /**
     * Every button has the same fixed 34×30 size and isn't focusable, and its tooltip doubles as
     * the accessible name. A null action makes a button that does nothing.
     */
    private JButton iconButton(String resourcePath, String tooltip, Runnable action) {
        JButton button = new JButton(new ImageViewerSvgIcon(resourcePath));
        button.setToolTipText(tooltip);
        button.getAccessibleContext().setAccessibleName(tooltip);
        button.setPreferredSize(new Dimension(34, 30));
        button.setMinimumSize(new Dimension(34, 30));
        button.setMaximumSize(new Dimension(34, 30));
        button.setFocusable(false);
        button.addActionListener(event -> {
            if (action != null) {
                action.run();
            }
        });
        // The overwrite button is found by its icon path so updateCommandState can tie its enabled
        // state to dirty.
        if ("icons/toolbar/editor/save.svg".equals(resourcePath)) {
            overwriteButton = button;
        }
        return button;
    }

    /**
     * Keeps the source folder, drops the last extension and adds "-adjusted.png": "photo.jpg"
     * becomes "photo-adjusted.png". A leading dot (dot == 0) isn't treated as an extension, so
     * ".bashrc" becomes ".bashrc-adjusted.png".
     */
    private static Path defaultSaveAsPath(Path source) {
        String name = source.getFileName() == null ? "image" : source.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String base = dot <= 0 ? name : name.substring(0, dot);
        Path parent = source.getParent();
        Path fileName = Path.of(base + "-adjusted.png");
        return parent == null ? fileName : parent.resolve(fileName);
    }

    /**
     * Returns the text after the last dot in lowercase using Locale.ROOT, so "Scan.TIF" gives
     * "tif"; a name with no dot gives an empty string.
     */
    private static String extension(Path path) {
        if (path == null || path.getFileName() == null) {
            return "";
        }
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Draws one image, either fitted to the viewport or at a fixed zoom, and records a crop
     * rectangle in image pixel coordinates from mouse drags. Crop handling is active only while
     * the outer pane's cropMode is set.
     */
    private final class ImageCanvas extends JPanel implements Scrollable {
        private BufferedImage canvasImage;
        private boolean zoomFit = true;
        /**
         * Used only while zoomFit is false; zoomBy leaves fit mode.
         */
        private double zoom = 1.0D;
        private Point cropStart;
        /**
         * Kept in image coordinates, not view coordinates, so it stays valid when the zoom
         * changes; paintCropSelection maps it to the screen.
         */
        private Rectangle cropSelection;

        private ImageCanvas(BufferedImage image) {
            this.canvasImage = image;
            setOpaque(true);
            MouseAdapter cropMouseHandler = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    if (!cropMode || canvasImage == null) {
                        return;
                    }
                    cropStart = viewToImage(event.getPoint());
                    // A press starts a zero-size rectangle at the image point under the cursor;
                    // crop() ignores it until a drag gives it width and height.
                    cropSelection = new Rectangle(cropStart);
                    repaint();
                }

                @Override
                public void mouseDragged(MouseEvent event) {
                    if (!cropMode || cropStart == null) {
                        return;
                    }
                    Point current = viewToImage(event.getPoint());
                    cropSelection = normalized(cropStart, current);
                    repaint();
                }

                @Override
                public void mouseReleased(MouseEvent event) {
                    // The release point goes through the drag handler so the final mouse position
                    // is part of the selection.
                    mouseDragged(event);
                }
            };
            addMouseListener(cropMouseHandler);
            addMouseMotionListener(cropMouseHandler);
        }

        private BufferedImage currentImage() {
            return canvasImage;
        }

        /**
         * Any new image, whether from an operation, undo, redo or an adjustment preview, drops the
         * crop selection and asks for a relayout, because the preferred size may change.
         */
        private void setImage(BufferedImage image) {
            canvasImage = image;
            cropSelection = null;
            revalidate();
            repaint();
        }

        /**
         * Only turning the mode off clears the selection and start point; turning it on keeps
         * them.
         */
        private void setCropMode(boolean cropMode) {
            if (!cropMode) {
                cropSelection = null;
                cropStart = null;
            }
            repaint();
        }

        /**
         * Returns a copy so callers can't change the selection held by the canvas.
         */
        private Rectangle cropSelection() {
            return cropSelection == null ? null : new Rectangle(cropSelection);
        }

        private void setZoomFit() {
            zoomFit = true;
            revalidate();
            repaint();
        }

        /**
         * Saves the image point at the viewport centre before the scale changes and scrolls back
         * to it afterwards, so zooming keeps that point in the middle. The scale is clamped to
         * 0.05–8.0.
         */
        private void setZoomScale(double value) {
            Point2D.Double anchor = viewportCenterImagePoint();
            zoomFit = false;
            zoom = Math.max(0.05D, Math.min(8.0D, value));
            revalidate();
            restoreViewportCenter(anchor);
            repaint();
        }

        private void zoomBy(double factor) {
            // When leaving fit mode, it starts from the fit scale, not the stored zoom. A fit of
            // 0.5 zoomed in becomes 0.625, which prevents a jump back to an old zoom level.
            setZoomScale((zoomFit ? fitScale() : zoom) * factor);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            if (canvasImage == null) {
                return;
            }
            Rectangle target = imageBounds();
            // Draws on a copy of the Graphics so the rendering hints don't carry over to other
            // painting; the copy is disposed in finally.
            Graphics2D graphics2D = (Graphics2D) graphics.create();
            try {
                graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                graphics2D.drawImage(canvasImage, target.x, target.y, target.width, target.height, null);
                paintCropSelection(graphics2D, target);
            } finally {
                graphics2D.dispose();
            }
        }

        private void paintCropSelection(Graphics2D graphics, Rectangle target) {
            if (!cropMode || cropSelection == null || cropSelection.width <= 0 || cropSelection.height <= 0) {
                return;
            }
            // Maps the image-space selection to view space with the image's scale on each axis. At
            // 0.5 scale, a selection at (100, 40) of size 200×80 is drawn at target offset (50,
            // 20) with size 100×40, and each side stays at least 1 pixel.
            double scaleX = target.width / (double) canvasImage.getWidth();
            double scaleY = target.height / (double) canvasImage.getHeight();
            Rectangle viewSelection = new Rectangle(
                    target.x + (int) Math.round(cropSelection.x * scaleX),
                    target.y + (int) Math.round(cropSelection.y * scaleY),
                    Math.max(1, (int) Math.round(cropSelection.width * scaleX)),
                    Math.max(1, (int) Math.round(cropSelection.height * scaleY)));
            graphics.setColor(new Color(0x2F80ED));
            graphics.setStroke(new BasicStroke(2.0f));
            graphics.draw(viewSelection);
            // Same blue as the outline, semi-transparent (ARGB).
            graphics.setColor(new Color(0x332F80ED, true));
            graphics.fill(viewSelection);
        }

        private Rectangle imageBounds() {
            return imageBoundsForSize(getWidth(), getHeight());
        }

        /**
         * Fit mode uses scaledImageBounds. With a fixed zoom, the scaled image is centred while it
         * is smaller than the view, and the max(0, …) pins it to the top-left once it is larger,
         * so scrolling starts at the image edge.
         */
        private Rectangle imageBoundsForSize(int viewWidth, int viewHeight) {
            if (canvasImage == null) {
                return new Rectangle();
            }
            if (zoomFit) {
                return scaledImageBounds(viewWidth, viewHeight, canvasImage.getWidth(), canvasImage.getHeight());
            }
            int width = Math.max(1, (int) Math.round(canvasImage.getWidth() * zoom));
            int height = Math.max(1, (int) Math.round(canvasImage.getHeight() * zoom));
            return new Rectangle(
                    Math.max(0, (viewWidth - width) / 2),
                    Math.max(0, (viewHeight - height) / 2),
                    width,
                    height);
        }

        /**
         * Gives the scale that fit mode would use at the current size, or 1.0 when there is no
         * image or the canvas hasn't been laid out.
         */
        private double fitScale() {
            if (canvasImage == null || getWidth() <= 0 || getHeight() <= 0) {
                return 1.0D;
            }
            return Math.min(getWidth() / (double) canvasImage.getWidth(), getHeight() / (double) canvasImage.getHeight());
        }

        /**
         * The result is floored and clamped to the image edges, inclusive. For example, on an
         * 800-wide image the fraction 800.0 stays 800, so a selection can include the last column.
         */
        private Point viewToImage(Point point) {
            Point2D.Double imagePoint = viewToImageFraction(point);
            if (canvasImage == null) {
                return new Point();
            }
            return new Point(
                    Math.max(0, Math.min(canvasImage.getWidth(), (int) Math.floor(imagePoint.x))),
                    Math.max(0, Math.min(canvasImage.getHeight(), (int) Math.floor(imagePoint.y))));
        }

        /**
         * Turns a view point into image coordinates, with fractions, by undoing the drawn bounds'
         * offset and scale. With a 400-wide target for an 800-wide image, a point 150 pixels into
         * the target maps to 300.0. Results are clamped to [0, image size], and (0, 0) is returned
         * when nothing is drawn.
         */
        private Point2D.Double viewToImageFraction(Point point) {
            Rectangle target = imageBounds();
            if (target.width <= 0 || target.height <= 0 || canvasImage == null) {
                return new Point2D.Double();
            }
            double x = (point.x - target.x) * (canvasImage.getWidth() / (double) target.width);
            double y = (point.y - target.y) * (canvasImage.getHeight() / (double) target.height);
            return new Point2D.Double(
                    Math.max(0, Math.min(canvasImage.getWidth(), x)),
                    Math.max(0, Math.min(canvasImage.getHeight(), y)));
        }

        /**
         * Uses the middle of the visible viewport area when the canvas sits in a JViewport,
         * otherwise the middle of the canvas itself.
         */
        private Point2D.Double viewportCenterImagePoint() {
            JViewport viewport = viewport();
            if (viewport == null) {
                return viewToImageFraction(new Point(getWidth() / 2, getHeight() / 2));
            }
            Point viewPosition = viewport.getViewPosition();
            Dimension extent = viewport.getExtentSize();
            return viewToImageFraction(new Point(
                    viewPosition.x + extent.width / 2,
                    viewPosition.y + extent.height / 2));
        }

        /**
         * Works out the canvas size the new zoom will have, the larger of the scaled image and the
         * viewport on each axis. It then calls setSize right away so the new view position is
         * applied against that size instead of waiting for the layout pass started by revalidate.
         * The position is clamped so the viewport never scrolls past either edge.
         */
        private void restoreViewportCenter(Point2D.Double imagePoint) {
            JViewport viewport = viewport();
            if (viewport == null || canvasImage == null || imagePoint == null) {
                return;
            }
            Dimension extent = viewport.getExtentSize();
            Dimension preferred = preferredImageSize();
            int viewWidth = preferred.width <= extent.width ? extent.width : preferred.width;
            int viewHeight = preferred.height <= extent.height ? extent.height : preferred.height;
            Rectangle target = imageBoundsForSize(viewWidth, viewHeight);
            int centerX = target.x + (int) Math.round((imagePoint.x / canvasImage.getWidth()) * target.width);
            int centerY = target.y + (int) Math.round((imagePoint.y / canvasImage.getHeight()) * target.height);
            setSize(viewWidth, viewHeight);
            viewport.setViewPosition(new Point(
                    clamp(centerX - extent.width / 2, 0, Math.max(0, viewWidth - extent.width)),
                    clamp(centerY - extent.height / 2, 0, Math.max(0, viewHeight - extent.height))));
        }

        private JViewport viewport() {
            return getParent() instanceof JViewport viewport ? viewport : null;
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // The natural pixel size is what this canvas reports as its preferred viewport size;
            // it is 1 by 1 when there is no image.
            return canvasImage == null
                    ? new Dimension(1, 1)
                    : new Dimension(canvasImage.getWidth(), canvasImage.getHeight());
        }

        @Override
        public Dimension getPreferredSize() {
            return preferredImageSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // One scroll step is a twelfth of the smaller visible side, but at least 24 pixels: a
            // 600×480 view scrolls 40 pixels.
            return Math.max(24, visibleRect == null ? 24 : Math.min(visibleRect.width, visibleRect.height) / 12);
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // One page is half the smaller visible side, but at least 64 pixels: a 600×480 view
            // pages by 240.
            return Math.max(64, visibleRect == null ? 64 : Math.min(visibleRect.width, visibleRect.height) / 2);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the viewport width means no horizontal scrollbar. This holds in fit mode
            // and whenever the zoomed image is no wider than the viewport, so the canvas fills it
            // and the image stays centred.
            return zoomFit || preferredImageSize().width <= viewportExtent().width;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return zoomFit || preferredImageSize().height <= viewportExtent().height;
        }

        /**
         * In fit mode this gives the panel's default preferred size, which doesn't matter because
         * the tracking flags above stretch the canvas to the viewport. With a fixed zoom it is the
         * scaled image size, at least 1 by 1.
         */
        private Dimension preferredImageSize() {
            if (canvasImage == null) {
                return new Dimension(1, 1);
            }
            if (zoomFit) {
                return super.getPreferredSize();
            }
            return new Dimension(
                    Math.max(1, (int) Math.round(canvasImage.getWidth() * zoom)),
                    Math.max(1, (int) Math.round(canvasImage.getHeight() * zoom)));
        }

        private Dimension viewportExtent() {
            JViewport viewport = viewport();
            return viewport == null ? new Dimension() : viewport.getExtentSize();
        }

        private int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }

        /**
         * Builds a positive-size rectangle from two corners in any drag direction: dragging from
         * (50, 80) to (20, 30) gives x 20, y 30, width 30, height 50.
         */
        private Rectangle normalized(Point start, Point end) {
            int x = Math.min(start.x, end.x);
            int y = Math.min(start.y, end.y);
            int width = Math.abs(start.x - end.x);
            int height = Math.abs(start.y - end.y);
            return new Rectangle(x, y, width, height);
        }

        /**
         * Scales the image by the smaller of the two axis ratios, which may be above 1, and
         * centres it. A 400×300 viewport and an 800×400 image give a scale of 0.5, so the bounds
         * are 400×200 at (0, 50). Any size of zero or less gives an empty rectangle.
         */
        private static Rectangle scaledImageBounds(int viewportWidth, int viewportHeight, int imageWidth, int imageHeight) {
            if (viewportWidth <= 0 || viewportHeight <= 0 || imageWidth <= 0 || imageHeight <= 0) {
                return new Rectangle();
            }
            double scale = Math.min(viewportWidth / (double) imageWidth, viewportHeight / (double) imageHeight);
            int width = Math.max(1, (int) Math.round(imageWidth * scale));
            int height = Math.max(1, (int) Math.round(imageHeight * scale));
            return new Rectangle((viewportWidth - width) / 2, (viewportHeight - height) / 2, width, height);
        }
    }

    /**
     * Wraps a FlatSVGIcon and recolours it to the current theme's button colours each time it is
     * painted, so the icon follows the button's enabled state.
     */
    private static final class ImageViewerSvgIcon implements Icon {
        private final FlatSVGIcon delegate;

        private ImageViewerSvgIcon(String resourcePath) {
            // The pane's class loader is passed so the resource paths are resolved relative to
            // this module's classpath.
            this.delegate = new FlatSVGIcon(resourcePath, ICON_SIZE, ICON_SIZE, TxImageViewerPane.class.getClassLoader());
        }

        @Override
        public int getIconWidth() {
            return delegate.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            return delegate.getIconHeight();
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // A new filter is made for each paint so the button's enabled state is read at paint
            // time. Every SVG colour becomes the target colour, and its alpha is the source alpha
            // times the target alpha / 255: an opaque stroke under a target with alpha 96 gets
            // alpha 96.
            FlatSVGIcon.ColorFilter filter = new FlatSVGIcon.ColorFilter(color -> {
                Color target = component == null || component.isEnabled()
                        ? enabledIconColor(component)
                        : disabledIconColor(component);
                int alpha = Math.max(0, Math.min(255, Math.round(color.getAlpha() * (target.getAlpha() / 255.0f))));
                return new Color(target.getRed(), target.getGreen(), target.getBlue(), alpha);
            });
            delegate.setColorFilter(filter);
            delegate.paintIcon(component, graphics, x, y);
        }

        /**
         * Prefers the look-and-feel button foreground, then the component's foreground, and dark
         * grey only when both are missing.
         */
        private static Color enabledIconColor(Component component) {
            Color color = UIManager.getColor("Button.foreground");
            return color == null ? (component == null ? Color.DARK_GRAY : component.getForeground()) : color;
        }

        /**
         * When the look and feel has no disabled text colour, the enabled colour is used at alpha
         * 96 out of 255 to give a dimmed look.
         */
        private static Color disabledIconColor(Component component) {
            Color color = UIManager.getColor("Button.disabledText");
            if (color != null) {
                return color;
            }
            Color enabled = enabledIconColor(component);
            return new Color(enabled.getRed(), enabled.getGreen(), enabled.getBlue(), 96);
        }
    }
}
