/*
 * Stand-in for JediTerm, which no registry serves: a small Swing terminal with only the classes
 * and members that com.vd.tyrix.app.terminal.jediterm uses, written from those callers.
 */
package com.jediterm.terminal.ui.settings;

import com.jediterm.core.Color;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.emulator.ColorPalette;
import com.jediterm.terminal.ui.TerminalActionPresentation;

import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

/**
 * Plain defaults: black on white, the xterm ANSI colours, a 14-point monospaced font and the usual
 * terminal shortcuts (with Shift, so plain Ctrl keys reach the program).
 */
public class DefaultSettingsProvider implements SettingsProvider {
    private static final int[] ANSI_COLORS = {
        0x000000, 0xCD0000, 0x00CD00, 0xCDCD00, 0x0000EE, 0xCD00CD, 0x00CDCD, 0xE5E5E5,
        0x7F7F7F, 0xFF0000, 0x00FF00, 0xFFFF00, 0x5C5CFF, 0xFF00FF, 0x00FFFF, 0xFFFFFF,
    };

    @Override
    public TerminalActionPresentation getOpenUrlActionPresentation() {
        return new TerminalActionPresentation("Open as URL", List.of());
    }

    @Override
    public TerminalActionPresentation getCopyActionPresentation() {
        return presentation("Copy", KeyEvent.VK_C);
    }

    @Override
    public TerminalActionPresentation getPasteActionPresentation() {
        return presentation("Paste", KeyEvent.VK_V);
    }

    @Override
    public TerminalActionPresentation getClearBufferActionPresentation() {
        return presentation("Clear Buffer", KeyEvent.VK_K);
    }

    @Override
    public TerminalActionPresentation getPageUpActionPresentation() {
        return new TerminalActionPresentation("Page Up", List.of(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.SHIFT_DOWN_MASK)));
    }

    @Override
    public TerminalActionPresentation getPageDownActionPresentation() {
        return new TerminalActionPresentation("Page Down", List.of(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.SHIFT_DOWN_MASK)));
    }

    @Override
    public TerminalActionPresentation getLineUpActionPresentation() {
        return presentation("Line Up", KeyEvent.VK_UP);
    }

    @Override
    public TerminalActionPresentation getLineDownActionPresentation() {
        return presentation("Line Down", KeyEvent.VK_DOWN);
    }

    @Override
    public TerminalActionPresentation getFindActionPresentation() {
        return presentation("Find", KeyEvent.VK_F);
    }

    @Override
    public TerminalActionPresentation getSelectAllActionPresentation() {
        return presentation("Select All", KeyEvent.VK_A);
    }

    @Override
    public TextStyle getDefaultStyle() {
        return new TextStyle(getDefaultForeground(), getDefaultBackground());
    }

    @Override
    public TerminalColor getDefaultForeground() {
        return TerminalColor.rgb(0, 0, 0);
    }

    @Override
    public TerminalColor getDefaultBackground() {
        return TerminalColor.rgb(255, 255, 255);
    }

    @Override
    public TextStyle getHyperlinkColor() {
        return new TextStyle(TerminalColor.rgb(0, 0, 238), getDefaultBackground());
    }

    @Override
    public TextStyle getSelectionColor() {
        return new TextStyle(TerminalColor.rgb(255, 255, 255), TerminalColor.rgb(82, 109, 165));
    }

    @Override
    public ColorPalette getTerminalColorPalette() {
        return new ColorPalette() {
            @Override
            protected Color getForegroundByColorIndex(int colorIndex) {
                int rgb = ANSI_COLORS[Math.floorMod(colorIndex, ANSI_COLORS.length)];
                return new Color(rgb >> 16, rgb >> 8 & 0xFF, rgb & 0xFF);
            }

            @Override
            protected Color getBackgroundByColorIndex(int colorIndex) {
                return getForegroundByColorIndex(colorIndex);
            }
        };
    }

    @Override
    public Font getTerminalFont() {
        return new Font(Font.MONOSPACED, Font.PLAIN, (int) getTerminalFontSize());
    }

    @Override
    public float getTerminalFontSize() {
        return 14;
    }

    @Override
    public int getBufferMaxLinesCount() {
        return 5000;
    }

    @Override
    public boolean copyOnSelect() {
        return false;
    }

    @Override
    public boolean pasteOnMiddleMouseClick() {
        return true;
    }

    @Override
    public boolean audibleBell() {
        return true;
    }

    @Override
    public int caretBlinkingMs() {
        return 500;
    }

    @Override
    public boolean altSendsEscape() {
        return true;
    }

    @Override
    public boolean enableMouseReporting() {
        return true;
    }

    /** The shortcut is the menu key (Ctrl, or Cmd on macOS) with Shift. */
    private static TerminalActionPresentation presentation(String name, int keyCode) {
        // On macOS this stub adds Shift to Cmd as well, so Copy is Cmd+Shift+C, whereas JediTerm's
        // own provider uses plain Cmd+C on macOS and Ctrl+Shift+C elsewhere.
        int menuKey = System.getProperty("os.name", "").startsWith("Mac") ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
        return new TerminalActionPresentation(name, List.of(KeyStroke.getKeyStroke(keyCode, menuKey | InputEvent.SHIFT_DOWN_MASK)));
    }
}
