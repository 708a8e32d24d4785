/*
 * Stand-in for JediTerm, which no registry serves: a small Swing terminal with only the classes
 * and members that com.vd.tyrix.app.terminal.jediterm uses, written from those callers.
 */
package com.jediterm.terminal.model;

import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;

import java.util.function.Consumer;

/**
 * The emulator: interprets a program's output into the text buffer. It handles printable text,
 * CR, LF, BS, TAB and BEL, and the common VT100/xterm escape sequences: cursor moves, erasing,
 * inserting and deleting characters and lines, scroll regions, SGR colours (16, 256 and RGB),
 * saving the cursor, the alternate screen, and the status and attribute reports. Other sequences
 * are read and ignored. Call {@link #process} while holding the buffer's lock.
 */
public final class JediTerminal {
    private static final int GROUND = 0;
    private static final int ESCAPE = 1;
    private static final int CSI = 2;
    private static final int OSC = 3;
    private static final int CHARSET = 4;
    private static final int OSC_ESCAPE = 5;

    private final TerminalTextBuffer buffer;
    private final StyleState styleState;
    private final Consumer<String> responses;
    private final Runnable bell;
    private final StringBuilder parameters = new StringBuilder();
    private int state = GROUND;
    private char prefix;
    private int x;
    private int y;
    private boolean wrapPending;
    private int scrollTop;
    private int scrollBottom;
    private int savedX;
    private int savedY;
    private TextStyle savedStyle;
    private boolean applicationCursorKeys;
    private boolean cursorVisible = true;
    private boolean bracketedPaste;

    /** Replies (cursor reports) go to responses; BEL runs bell. */
    public JediTerminal(TerminalTextBuffer buffer, StyleState styleState, Consumer<String> responses, Runnable bell) {
        this.buffer = buffer;
        this.styleState = styleState;
        this.responses = responses;
        this.bell = bell;
        this.scrollBottom = buffer.getHeight() - 1;
    }

    public StyleState getStyleState() {
        return styleState;
    }

    public int getCursorX() {
        return Math.min(x, buffer.getWidth() - 1);
    }

    public int getCursorY() {
        return y;
    }

    public boolean isCursorVisible() {
        return cursorVisible;
    }

    /** Arrow keys send ESC O A rather than ESC [ A. */
    public boolean isApplicationCursorKeys() {
        return applicationCursorKeys;
    }

    /** Pasted text is wrapped in ESC [200~ and ESC [201~. */
    public boolean isBracketedPaste() {
        return bracketedPaste;
    }

    /**
     * Drops the history and the rows above the cursor, so the cursor's row becomes the top one;
     * call it holding the buffer's lock.
     */
    public void clearBuffer() {
        buffer.scrollUp(0, buffer.getHeight() - 1, y);
        buffer.clearHistory();
        y = 0;
    }

    /** Takes the new size; call it holding the buffer's lock. */
    public void resize(int width, int height) {
        int shift = buffer.resize(width, height, y);
        y = Math.max(0, Math.min(y - shift, height - 1));
        x = Math.min(x, width - 1);
        scrollTop = 0;
        scrollBottom = height - 1;
        wrapPending = false;
    }

    public void process(char[] chars, int offset, int length) {
        for (int index = offset; index < offset + length; index++) {
            process(chars[index]);
        }
    }

    private void process(char c) {
        switch (state) {
            case ESCAPE -> escape(c);
            case CSI -> csi(c);
            // The command's text is never kept, so window titles go nowhere in this stub, whereas
            // JediTerm reads titles from these commands.
            case OSC -> {
                // An operating system command (such as a window title) ends at BEL or ESC \.
                if (c == 0x07) {
                    state = GROUND;
                } else if (c == 0x1B) {
                    state = OSC_ESCAPE;
                }
            }
            case OSC_ESCAPE -> state = c == '\\' ? GROUND : OSC;
            // The designator byte after ESC ( ) * + is dropped, so text always prints as given;
            // JediTerm instead switches to the named character set, such as DEC line drawing.
            case CHARSET -> state = GROUND;
            default -> ground(c);
        }
    }

    private void ground(char c) {
        switch (c) {
            case 0x07 -> bell.run();
            case 0x08 -> {
                x = Math.max(0, Math.min(x, buffer.getWidth() - 1) - 1);
                wrapPending = false;
            }
            case 0x09 -> x = Math.min(buffer.getWidth() - 1, (x / 8 + 1) * 8);
            case 0x0A, 0x0B, 0x0C -> lineFeed();
            case 0x0D -> {
                x = 0;
                wrapPending = false;
            }
            case 0x1B -> state = ESCAPE;
            default -> {
                if (c >= 0x20 && c != 0x7F) {
                    print(c);
                }
            }
        }
    }

    private void print(char c) {
        if (wrapPending) {
            buffer.getLine(y).setWrapped(true);
            x = 0;
            lineFeed();
        }
        buffer.getLine(y).writeChar(x, c, styleState.getCurrent());
        // At the right margin the cursor stays on the last column until the next character.
        if (x >= buffer.getWidth() - 1) {
            wrapPending = true;
        } else {
            x++;
        }
    }

    private void lineFeed() {
        wrapPending = false;
        if (y == scrollBottom) {
            buffer.scrollUp(scrollTop, scrollBottom, 1);
        } else if (y < buffer.getHeight() - 1) {
            y++;
        }
    }

    private void escape(char c) {
        state = GROUND;
        switch (c) {
            case '[' -> {
                state = CSI;
                parameters.setLength(0);
                prefix = 0;
            }
            case ']' -> state = OSC;
            case '(', ')', '*', '+' -> state = CHARSET;
            case '7' -> saveCursor();
            case '8' -> restoreCursor();
            case 'D' -> lineFeed();
            case 'E' -> {
                x = 0;
                lineFeed();
            }
            case 'M' -> {
                wrapPending = false;
                if (y == scrollTop) {
                    buffer.scrollDown(scrollTop, scrollBottom, 1);
                } else if (y > 0) {
                    y--;
                }
            }
            case 'c' -> reset();
            default -> {
                // Keypad modes and other escapes change nothing here.
            }
        }
    }

    private void csi(char c) {
        if (c == '?' || c == '>' || c == '!' || c == '=') {
            prefix = c;
            return;
        }
        if ((c >= '0' && c <= '9') || c == ';' || c == ':') {
            parameters.append(c == ':' ? ';' : c);
            return;
        }
        if (c < 0x40 || c > 0x7E) {
            // An intermediate byte such as a space or quote; the sequence goes on.
            return;
        }
        state = GROUND;
        int[] args = arguments();
        if (prefix != 0) {
            // DEC private modes (ESC [ ? n h/l); the other prefixed sequences are not emulated.
            if (prefix == '?' && (c == 'h' || c == 'l')) {
                for (int mode : args) {
                    setPrivateMode(mode, c == 'h');
                }
            }
            return;
        }
        int n = Math.max(1, arg(args, 0, 1));
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        wrapPending = false;
        switch (c) {
            case 'A' -> y = Math.max(y >= scrollTop ? scrollTop : 0, y - n);
            case 'B' -> y = Math.min(y <= scrollBottom ? scrollBottom : height - 1, y + n);
            case 'C' -> x = Math.min(width - 1, x + n);
            case 'D' -> x = Math.max(0, Math.min(x, width - 1) - n);
            case 'E' -> {
                y = Math.min(height - 1, y + n);
                x = 0;
            }
            case 'F' -> {
                y = Math.max(0, y - n);
                x = 0;
            }
            case 'G', '`' -> x = Math.min(width - 1, n - 1);
            case 'd' -> y = Math.min(height - 1, n - 1);
            case 'H', 'f' -> {
                y = Math.min(height - 1, Math.max(1, arg(args, 0, 1)) - 1);
                x = Math.min(width - 1, Math.max(1, arg(args, 1, 1)) - 1);
            }
            case 'J' -> eraseInDisplay(arg(args, 0, 0));
            case 'K' -> eraseInLine(arg(args, 0, 0));
            case 'X' -> erase(y, x, Math.min(width, x + n));
            case '@' -> buffer.getLine(y).insertBlanks(x, n, width);
            case 'P' -> buffer.getLine(y).deleteChars(x, n);
            case 'L' -> {
                if (y >= scrollTop && y <= scrollBottom) {
                    buffer.scrollDown(y, scrollBottom, Math.min(n, scrollBottom - y + 1));
                }
            }
            case 'M' -> {
                if (y >= scrollTop && y <= scrollBottom) {
                    buffer.scrollUp(y, scrollBottom, Math.min(n, scrollBottom - y + 1));
                }
            }
            case 'S' -> buffer.scrollUp(scrollTop, scrollBottom, Math.min(n, scrollBottom - scrollTop + 1));
            case 'T' -> buffer.scrollDown(scrollTop, scrollBottom, Math.min(n, scrollBottom - scrollTop + 1));
            case 'm' -> selectGraphicRendition(args);
            case 'r' -> {
                int top = Math.max(1, arg(args, 0, 1)) - 1;
                int bottom = Math.min(height, arg(args, 1, height) == 0 ? height : arg(args, 1, height)) - 1;
                if (top < bottom) {
                    scrollTop = top;
                    scrollBottom = bottom;
                    x = 0;
                    y = 0;
                }
            }
            case 's' -> saveCursor();
            case 'u' -> restoreCursor();
            case 'n' -> {
                if (arg(args, 0, 0) == 6) {
                    responses.accept("\u001B[" + (y + 1) + ";" + (Math.min(x, width - 1) + 1) + "R");
                } else if (arg(args, 0, 0) == 5) {
                    responses.accept("\u001B[0n");
                }
            }
            case 'c' -> responses.accept("\u001B[?1;2c");
            default -> {
                // Window operations, modes and other controls change nothing here.
            }
        }
    }

    private void setPrivateMode(int mode, boolean on) {
        switch (mode) {
            case 1 -> applicationCursorKeys = on;
            case 25 -> cursorVisible = on;
            case 2004 -> bracketedPaste = on;
            case 47, 1047, 1049 -> {
                if (on == buffer.isUsingAlternateScreen()) {
                    return;
                }
                if (on && mode == 1049) {
                    saveCursor();
                }
                buffer.useAlternateScreen(on);
                if (!on && mode == 1049) {
                    restoreCursor();
                }
            }
            // Mouse reporting modes such as 1000 and 1006 land here and are ignored in this stub,
            // while JediTerm turns them on and reports mouse events.
            default -> {
                // Other modes are not emulated.
            }
        }
    }

    private void selectGraphicRendition(int[] args) {
        TextStyle defaultStyle = styleState.getDefaultStyle();
        TextStyle style = styleState.getCurrent();
        int[] codes = args.length == 0 ? new int[] {0} : args;
        for (int index = 0; index < codes.length; index++) {
            int code = codes[index];
            if (code == 0) {
                style = defaultStyle;
            } else if (code == 1) {
                style = style.withBold(true);
            } else if (code == 22) {
                style = style.withBold(false);
            } else if (code == 7) {
                style = style.withInverse(true);
            } else if (code == 27) {
                style = style.withInverse(false);
            } else if (code >= 30 && code <= 37) {
                style = style.withForeground(TerminalColor.index(code - 30));
            } else if (code >= 90 && code <= 97) {
                style = style.withForeground(TerminalColor.index(code - 90 + 8));
            } else if (code >= 40 && code <= 47) {
                style = style.withBackground(TerminalColor.index(code - 40));
            } else if (code >= 100 && code <= 107) {
                style = style.withBackground(TerminalColor.index(code - 100 + 8));
            } else if (code == 39) {
                style = style.withForeground(defaultStyle.getForeground());
            } else if (code == 49) {
                style = style.withBackground(defaultStyle.getBackground());
            } else if ((code == 38 || code == 48) && index + 1 < codes.length) {
                // 38;5;n picks a palette colour, 38;2;r;g;b an RGB one (48 the same for background).
                TerminalColor color = null;
                if (codes[index + 1] == 5 && index + 2 < codes.length) {
                    color = TerminalColor.index(Math.min(255, codes[index + 2]));
                    index += 2;
                } else if (codes[index + 1] == 2 && index + 4 < codes.length) {
                    color = TerminalColor.rgb(Math.min(255, codes[index + 2]), Math.min(255, codes[index + 3]), Math.min(255, codes[index + 4]));
                    index += 4;
                }
                if (color != null) {
                    style = code == 38 ? style.withForeground(color) : style.withBackground(color);
                }
            }
        }
        styleState.setCurrent(style);
    }

    private void eraseInDisplay(int mode) {
        int height = buffer.getHeight();
        int width = buffer.getWidth();
        if (mode == 0) {
            erase(y, x, width);
            for (int row = y + 1; row < height; row++) {
                erase(row, 0, width);
            }
        } else if (mode == 1) {
            for (int row = 0; row < y; row++) {
                erase(row, 0, width);
            }
            erase(y, 0, Math.min(width, x + 1));
        } else if (mode == 2) {
            for (int row = 0; row < height; row++) {
                erase(row, 0, width);
            }
        } else if (mode == 3) {
            buffer.clearHistory();
        }
    }

    private void eraseInLine(int mode) {
        int width = buffer.getWidth();
        if (mode == 0) {
            erase(y, x, width);
        } else if (mode == 1) {
            erase(y, 0, Math.min(width, x + 1));
        } else if (mode == 2) {
            erase(y, 0, width);
        }
    }

    /** Blanks columns start to end of a row with the current background. */
    private void erase(int row, int start, int end) {
        TextStyle current = styleState.getCurrent();
        TextStyle defaultStyle = styleState.getDefaultStyle();
        TextStyle blank = new TextStyle(defaultStyle.getForeground(), current.getBackground());
        TerminalLine line = buffer.getLine(row);
        line.erase(start, end, blank.equals(defaultStyle) ? null : blank, defaultStyle);
        if (end >= buffer.getWidth()) {
            line.setWrapped(false);
        }
    }

    private void saveCursor() {
        savedX = x;
        savedY = y;
        savedStyle = styleState.getCurrent();
    }

    private void restoreCursor() {
        x = Math.min(savedX, buffer.getWidth() - 1);
        y = Math.min(savedY, buffer.getHeight() - 1);
        wrapPending = false;
        if (savedStyle != null) {
            styleState.setCurrent(savedStyle);
        }
    }

    private void reset() {
        styleState.setCurrent(styleState.getDefaultStyle());
        buffer.useAlternateScreen(false);
        for (int row = 0; row < buffer.getHeight(); row++) {
            erase(row, 0, buffer.getWidth());
        }
        x = 0;
        y = 0;
        scrollTop = 0;
        scrollBottom = buffer.getHeight() - 1;
        applicationCursorKeys = false;
        cursorVisible = true;
        bracketedPaste = false;
    }

    private int[] arguments() {
        if (parameters.isEmpty()) {
            return new int[0];
        }
        String[] parts = parameters.toString().split(";", -1);
        int[] values = new int[parts.length];
        for (int index = 0; index < parts.length; index++) {
            values[index] = parts[index].isEmpty() ? 0 : (int) Math.min(65_535, Long.parseLong(parts[index].substring(0, Math.min(9, parts[index].length()))));
        }
        return values;
    }

    private static int arg(int[] args, int index, int fallback) {
        return index < args.length ? args[index] : fallback;
    }
}
