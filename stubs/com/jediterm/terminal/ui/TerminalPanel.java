/*
 * Stand-in for JediTerm, which no registry serves: a small Swing terminal with only the classes
 * and members that com.vd.tyrix.app.terminal.jediterm uses, written from those callers.
 */
package com.jediterm.terminal.ui;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.emulator.ColorPalette;
import com.jediterm.terminal.model.JediTerminal;
import com.jediterm.terminal.model.StyleState;
import com.jediterm.terminal.model.TerminalLine;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.ui.settings.SettingsProvider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Paints the text buffer in the settings' font and colours, with the cursor and a mouse
 * selection; sends typed keys to the program, scrolls through the history, and tells the program
 * its size in cells whenever the panel is resized.
 */
public class TerminalPanel extends JComponent {
    private static final int DEFAULT_COLUMNS = 80;
    private static final int DEFAULT_ROWS = 24;

    private final SettingsProvider settingsProvider;
    private final TerminalTextBuffer textBuffer;
    private final StyleState styleState;
    private final Map<KeyStroke, Runnable> keyActions = new LinkedHashMap<>();
    private final AtomicBoolean refreshQueued = new AtomicBoolean();
    private final Timer blinkTimer = new Timer(500, event -> toggleCursorBlink());
    private JediTerminal terminal;
    private Consumer<String> input;
    private Consumer<TermSize> resizer;
    private JScrollBar scrollBar;
    private Font font;
    private int charWidth = 1;
    private int charHeight = 1;
    private int charAscent;
    private int scrollOffset;
    private int blinkingPeriod;
    private boolean cursorShown = true;
    private boolean typedKeySuppressed;
    private TermSize sentSize;
    private Point selectionStart;
    private Point selectionEnd;

    public TerminalPanel(SettingsProvider settingsProvider, TerminalTextBuffer textBuffer, StyleState styleState) {
        this.settingsProvider = settingsProvider;
        this.textBuffer = textBuffer;
        this.styleState = styleState;
        setFocusable(true);
        setFocusTraversalKeysEnabled(false);
        setOpaque(true);
        bindAction(settingsProvider.getCopyActionPresentation(), this::copySelection);
        bindAction(settingsProvider.getPasteActionPresentation(), this::pasteClipboard);
        bindAction(settingsProvider.getSelectAllActionPresentation(), this::selectAll);
        bindAction(settingsProvider.getClearBufferActionPresentation(), this::clearBuffer);
        bindAction(settingsProvider.getPageUpActionPresentation(), () -> scrollBy(visibleRows()));
        bindAction(settingsProvider.getPageDownActionPresentation(), () -> scrollBy(-visibleRows()));
        bindAction(settingsProvider.getLineUpActionPresentation(), () -> scrollBy(1));
        bindAction(settingsProvider.getLineDownActionPresentation(), () -> scrollBy(-1));
        addKeyListener(new KeyHandler());
        MouseHandler mouseHandler = new MouseHandler();
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
        addMouseWheelListener(mouseHandler);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                sizeChanged();
            }
        });
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent event) {
                repaint();
            }

            @Override
            public void focusLost(FocusEvent event) {
                repaint();
            }
        });
        reinitFontAndResize();
        setBlinkingPeriod(settingsProvider.caretBlinkingMs());
    }

    /** Joins the panel to the emulator, the program's input, its size and the history scroll bar. */
    void attach(JediTerminal newTerminal, Consumer<String> newInput, Consumer<TermSize> newResizer, JScrollBar newScrollBar) {
        this.terminal = newTerminal;
        this.input = newInput;
        this.resizer = newResizer;
        this.scrollBar = newScrollBar;
        scrollBar.addAdjustmentListener(event -> {
            int offset = historyCount() - event.getValue();
            if (offset != scrollOffset) {
                scrollOffset = Math.max(0, offset);
                repaint();
            }
        });
    }

    /** 0 keeps the cursor steady. */
    protected void setBlinkingPeriod(int milliseconds) {
        blinkingPeriod = milliseconds;
        blinkTimer.stop();
        cursorShown = true;
        if (milliseconds > 0) {
            blinkTimer.setDelay(milliseconds);
            blinkTimer.setInitialDelay(milliseconds);
        }
        if (milliseconds > 0 && isDisplayable()) {
            blinkTimer.start();
        }
        repaint();
    }

    /** The cursor blinks only while the panel is in a window, so a closed tab leaves no timer. */
    @Override
    public void addNotify() {
        super.addNotify();
        setBlinkingPeriod(blinkingPeriod);
    }

    @Override
    public void removeNotify() {
        blinkTimer.stop();
        super.removeNotify();
    }

    /** Reads the font from the settings again and fits the cell grid to the panel. */
    protected void reinitFontAndResize() {
        font = settingsProvider.getTerminalFont().deriveFont(settingsProvider.getTerminalFontSize());
        FontMetrics metrics = getFontMetrics(font);
        charWidth = Math.max(1, metrics.charWidth('W'));
        charHeight = Math.max(1, metrics.getHeight());
        charAscent = metrics.getAscent();
        sizeChanged();
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(DEFAULT_COLUMNS * charWidth, DEFAULT_ROWS * charHeight);
    }

    /** Called from the reader thread after output; the repaint is queued once for a burst. */
    void outputChanged() {
        if (refreshQueued.compareAndSet(false, true)) {
            SwingUtilities.invokeLater(() -> {
                refreshQueued.set(false);
                updateScrollBar();
                repaint();
            });
        }
    }

    /** Fits the buffer to the panel and tells the program a new size. */
    void sizeChanged() {
        if (terminal == null || getWidth() < charWidth || getHeight() < charHeight) {
            return;
        }
        int columns = Math.max(1, getWidth() / charWidth);
        int rows = Math.max(1, getHeight() / charHeight);
        if (columns != textBuffer.getWidth() || rows != textBuffer.getHeight()) {
            textBuffer.modify(() -> terminal.resize(columns, rows));
        }
        if (sentSize == null || sentSize.getColumns() != columns || sentSize.getRows() != rows) {
            sentSize = new TermSize(columns, rows);
            resizer.accept(sentSize);
        }
        updateScrollBar();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        ColorPalette palette = settingsProvider.getTerminalColorPalette();
        TextStyle defaultStyle = styleState.getDefaultStyle();
        TextStyle selectionStyle = settingsProvider.getSelectionColor();
        graphics.setColor(background(palette, defaultStyle, defaultStyle));
        graphics.fillRect(0, 0, getWidth(), getHeight());
        Font boldFont = font.deriveFont(Font.BOLD);
        textBuffer.lock();
        try {
            int top = historyCount() - scrollOffset;
            int lineCount = historyCount() + textBuffer.getHeight();
            int columns = textBuffer.getWidth();
            for (int row = 0; row < visibleRows() && top + row < lineCount; row++) {
                int lineIndex = top + row;
                TerminalLine line = textBuffer.getLineAt(lineIndex);
                int column = 0;
                while (column < columns) {
                    // A run is a stretch of cells drawn alike.
                    TextStyle style = cellStyle(line, column, lineIndex, defaultStyle, selectionStyle);
                    int end = column + 1;
                    while (end < columns && style.equals(cellStyle(line, end, lineIndex, defaultStyle, selectionStyle))) {
                        end++;
                    }
                    paintRun(graphics, palette, style, defaultStyle, line, column, end, row, style.isBold() ? boldFont : font);
                    column = end;
                }
            }
            int cursorRow = historyCount() + terminal.getCursorY() - top;
            if (terminal.isCursorVisible() && cursorRow >= 0 && cursorRow < visibleRows()) {
                int cursorX = terminal.getCursorX();
                TerminalLine line = textBuffer.getLine(terminal.getCursorY());
                TextStyle style = cellStyle(line, cursorX, -1, defaultStyle, selectionStyle);
                graphics.setColor(foreground(palette, style, defaultStyle));
                if (!isFocusOwner()) {
                    graphics.drawRect(cursorX * charWidth, cursorRow * charHeight, charWidth - 1, charHeight - 1);
                } else if (cursorShown) {
                    graphics.fillRect(cursorX * charWidth, cursorRow * charHeight, charWidth, charHeight);
                    graphics.setColor(background(palette, style, defaultStyle));
                    graphics.setFont(style.isBold() ? boldFont : font);
                    graphics.drawString(String.valueOf(line.charAt(cursorX)), cursorX * charWidth, cursorRow * charHeight + charAscent);
                }
            }
        } finally {
            textBuffer.unlock();
        }
    }

    private void paintRun(Graphics graphics, ColorPalette palette, TextStyle style, TextStyle defaultStyle,
            TerminalLine line, int start, int end, int row, Font runFont) {
        Color background = background(palette, style, defaultStyle);
        if (!background.equals(background(palette, defaultStyle, defaultStyle))) {
            graphics.setColor(background);
            graphics.fillRect(start * charWidth, row * charHeight, (end - start) * charWidth, charHeight);
        }
        graphics.setColor(foreground(palette, style, defaultStyle));
        graphics.setFont(runFont);
        for (int column = start; column < end && column < line.length(); column++) {
            char character = line.charAt(column);
            if (character != ' ') {
                graphics.drawString(String.valueOf(character), column * charWidth, row * charHeight + charAscent);
            }
        }
    }

    /** The cell's style as painted: defaults filled in, inverse applied, selection on top. */
    private TextStyle cellStyle(TerminalLine line, int column, int lineIndex, TextStyle defaultStyle, TextStyle selectionStyle) {
        TextStyle style = line.styleAt(column);
        style = style == null ? defaultStyle : style;
        if (style.getForeground() == null) {
            style = style.withForeground(defaultStyle.getForeground());
        }
        if (style.getBackground() == null) {
            style = style.withBackground(defaultStyle.getBackground());
        }
        if (style.isInverse()) {
            style = new TextStyle(style.getBackground(), style.getForeground()).withBold(style.isBold());
        }
        if (lineIndex >= 0 && isSelected(lineIndex, column)) {
            style = selectionStyle.withBold(style.isBold());
        }
        return style;
    }

    private static Color foreground(ColorPalette palette, TextStyle style, TextStyle defaultStyle) {
        return palette.getForeground(style.getForeground() == null ? defaultStyle.getForeground() : style.getForeground());
    }

    private static Color background(ColorPalette palette, TextStyle style, TextStyle defaultStyle) {
        return palette.getBackground(style.getBackground() == null ? defaultStyle.getBackground() : style.getBackground());
    }

    private boolean isSelected(int lineIndex, int column) {
        if (selectionStart == null || selectionEnd == null || selectionStart.equals(selectionEnd)) {
            return false;
        }
        Point first = before(selectionStart, selectionEnd) ? selectionStart : selectionEnd;
        Point last = first == selectionStart ? selectionEnd : selectionStart;
        if (lineIndex < first.y || lineIndex > last.y) {
            return false;
        }
        return (lineIndex > first.y || column >= first.x) && (lineIndex < last.y || column < last.x);
    }

    private static boolean before(Point first, Point second) {
        return first.y < second.y || (first.y == second.y && first.x <= second.x);
    }

    /** The selected text; wrapped lines join, others end with a line break, trailing blanks go. */
    private String selectedText() {
        if (selectionStart == null || selectionEnd == null || selectionStart.equals(selectionEnd)) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        textBuffer.lock();
        try {
            Point first = before(selectionStart, selectionEnd) ? selectionStart : selectionEnd;
            Point last = first == selectionStart ? selectionEnd : selectionStart;
            int lineCount = historyCount() + textBuffer.getHeight();
            for (int lineIndex = first.y; lineIndex <= last.y && lineIndex < lineCount; lineIndex++) {
                TerminalLine line = textBuffer.getLineAt(lineIndex);
                int start = lineIndex == first.y ? first.x : 0;
                int end = Math.min(line.length(), lineIndex == last.y ? last.x : line.length());
                StringBuilder part = new StringBuilder();
                for (int column = start; column < end; column++) {
                    part.append(line.charAt(column));
                }
                text.append(lineIndex < last.y && line.isWrapped() ? part : part.toString().stripTrailing());
                if (lineIndex < last.y && !line.isWrapped()) {
                    text.append('\n');
                }
            }
        } finally {
            textBuffer.unlock();
        }
        return text.toString();
    }

    private void copySelection() {
        String text = selectedText();
        if (!text.isEmpty()) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        }
    }

    private void pasteClipboard() {
        try {
            Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            if (data instanceof String text && !text.isEmpty()) {
                // Line breaks are sent as the Enter key sends them.
                String normalized = text.replace("\r\n", "\r").replace('\n', '\r');
                send(terminal.isBracketedPaste() ? "\u001B[200~" + normalized + "\u001B[201~" : normalized);
            }
        } catch (java.awt.datatransfer.UnsupportedFlavorException | java.io.IOException | IllegalStateException ignored) {
            // Nothing to paste.
        }
    }

    private void selectAll() {
        selectionStart = new Point(0, 0);
        selectionEnd = new Point(textBuffer.getWidth(), historyCount() + textBuffer.getHeight() - 1);
        repaint();
    }

    private void clearBuffer() {
        textBuffer.modify(terminal::clearBuffer);
        selectionStart = null;
        selectionEnd = null;
        scrollOffset = 0;
        updateScrollBar();
        repaint();
    }

    private void scrollBy(int lines) {
        scrollOffset = Math.max(0, Math.min(historyCount(), scrollOffset + lines));
        updateScrollBar();
        repaint();
    }

    private void updateScrollBar() {
        int history = historyCount();
        scrollOffset = Math.min(scrollOffset, history);
        scrollBar.setValues(history - scrollOffset, textBuffer.getHeight(), 0, history + textBuffer.getHeight());
    }

    private int historyCount() {
        return textBuffer.getHistoryBuffer().getLineCount();
    }

    private int visibleRows() {
        return Math.max(1, textBuffer.getHeight());
    }

    private void send(String text) {
        scrollOffset = 0;
        updateScrollBar();
        input.accept(text);
    }

    private void toggleCursorBlink() {
        cursorShown = !cursorShown;
        repaint();
    }

    private void bindAction(TerminalActionPresentation presentation, Runnable action) {
        for (KeyStroke keyStroke : presentation.getKeyStrokes()) {
            keyActions.put(keyStroke, action);
        }
    }

    private Point cellAt(MouseEvent event) {
        int column = Math.max(0, Math.min(textBuffer.getWidth(), Math.round((float) event.getX() / charWidth)));
        int row = Math.max(0, Math.min(visibleRows() - 1, event.getY() / charHeight));
        return new Point(column, historyCount() - scrollOffset + row);
    }

    private void showPopup(MouseEvent event) {
        JPopupMenu menu = new JPopupMenu();
        menu.add(settingsProvider.getCopyActionPresentation().getName()).addActionListener(action -> copySelection());
        menu.add(settingsProvider.getPasteActionPresentation().getName()).addActionListener(action -> pasteClipboard());
        menu.add(settingsProvider.getSelectAllActionPresentation().getName()).addActionListener(action -> selectAll());
        menu.add(settingsProvider.getClearBufferActionPresentation().getName()).addActionListener(action -> clearBuffer());
        menu.show(this, event.getX(), event.getY());
    }

    private final class KeyHandler extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent event) {
            typedKeySuppressed = false;
            Runnable action = keyActions.get(KeyStroke.getKeyStrokeForEvent(event));
            if (action != null) {
                action.run();
                typedKeySuppressed = true;
                event.consume();
                return;
            }
            String sequence = keySequence(event);
            if (sequence != null) {
                send(event.isAltDown() && settingsProvider.altSendsEscape() ? "\u001B" + sequence : sequence);
                event.consume();
            }
        }

        @Override
        public void keyTyped(KeyEvent event) {
            char character = event.getKeyChar();
            // Enter, Backspace, Tab and Escape were sent when pressed.
            if (typedKeySuppressed || event.isMetaDown() || character == KeyEvent.CHAR_UNDEFINED
                    || character == '\n' || character == '\r' || character == '\b' || character == '\t'
                    || character == 0x1B || character == 0x7F) {
                return;
            }
            String text = String.valueOf(character);
            send(event.isAltDown() && settingsProvider.altSendsEscape() ? "\u001B" + text : text);
            event.consume();
        }

        /** What a special key sends, or null for a key that types a character. */
        private String keySequence(KeyEvent event) {
            boolean application = terminal.isApplicationCursorKeys();
            String cursorPrefix = application ? "\u001BO" : "\u001B[";
            return switch (event.getKeyCode()) {
                case KeyEvent.VK_ENTER -> "\r";
                case KeyEvent.VK_BACK_SPACE -> "\u007F";
                case KeyEvent.VK_TAB -> event.isShiftDown() ? "\u001B[Z" : "\t";
                case KeyEvent.VK_ESCAPE -> "\u001B";
                case KeyEvent.VK_UP -> cursorPrefix + "A";
                case KeyEvent.VK_DOWN -> cursorPrefix + "B";
                case KeyEvent.VK_RIGHT -> cursorPrefix + "C";
                case KeyEvent.VK_LEFT -> cursorPrefix + "D";
                case KeyEvent.VK_HOME -> cursorPrefix + "H";
                case KeyEvent.VK_END -> cursorPrefix + "F";
                case KeyEvent.VK_INSERT -> "\u001B[2~";
                case KeyEvent.VK_DELETE -> "\u001B[3~";
                case KeyEvent.VK_PAGE_UP -> "\u001B[5~";
                case KeyEvent.VK_PAGE_DOWN -> "\u001B[6~";
                case KeyEvent.VK_F1 -> "\u001BOP";
                case KeyEvent.VK_F2 -> "\u001BOQ";
                case KeyEvent.VK_F3 -> "\u001BOR";
                case KeyEvent.VK_F4 -> "\u001BOS";
                case KeyEvent.VK_F5 -> "\u001B[15~";
                case KeyEvent.VK_F6 -> "\u001B[17~";
                case KeyEvent.VK_F7 -> "\u001B[18~";
                case KeyEvent.VK_F8 -> "\u001B[19~";
                case KeyEvent.VK_F9 -> "\u001B[20~";
                case KeyEvent.VK_F10 -> "\u001B[21~";
                case KeyEvent.VK_F11 -> "\u001B[23~";
                case KeyEvent.VK_F12 -> "\u001B[24~";
                default -> null;
            };
        }
    }

    private final class MouseHandler extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent event) {
            requestFocusInWindow();
            if (event.isPopupTrigger()) {
                showPopup(event);
            } else if (SwingUtilities.isLeftMouseButton(event)) {
                // Every left press starts a plain character selection in this stub. JediTerm also
                // selects a word on a double click and a line on a triple click. While the program
                // has turned on mouse reporting, JediTerm sends the clicks to the program instead.
                selectionStart = cellAt(event);
                selectionEnd = selectionStart;
                repaint();
            } else if (SwingUtilities.isMiddleMouseButton(event) && settingsProvider.pasteOnMiddleMouseClick()) {
                pasteClipboard();
            }
        }

        @Override
        public void mouseDragged(MouseEvent event) {
            if (SwingUtilities.isLeftMouseButton(event) && selectionStart != null) {
                selectionEnd = cellAt(event);
                repaint();
            }
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            if (event.isPopupTrigger()) {
                showPopup(event);
            } else if (SwingUtilities.isLeftMouseButton(event) && settingsProvider.copyOnSelect()) {
                copySelection();
            }
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent event) {
            // Here the wheel always scrolls the history, three lines per notch. JediTerm sends
            // wheel events to the program while mouse reporting is on.
            scrollBy(-event.getWheelRotation() * 3);
        }
    }
}
