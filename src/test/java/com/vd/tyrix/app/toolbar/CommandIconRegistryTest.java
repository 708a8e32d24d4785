/*
 * Checks that every CommandIconId icon paints in the look and feel's button foreground colour on
 * an enabled button and in another colour on a disabled one. Each icon is drawn into an ARGB image
 * and its most opaque pixel is taken as its colour. The alpha is masked off with & 0xFFFFFF before
 * comparing.
 */
package com.vd.tyrix.app.toolbar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

class CommandIconRegistryTest {

    @Test
    void everyToolbarIconPaintsInTheButtonColourAndGreysWhenDisabled() {
        JButton enabled = new JButton();
        JButton disabled = new JButton();
        disabled.setEnabled(false);
        int foreground = UIManager.getColor("Button.foreground").getRGB() & 0xFFFFFF;
        for (CommandIconId id : CommandIconId.values()) {
            assertEquals(foreground, mostOpaquePixel(id, enabled) & 0xFFFFFF, id.name());
            assertNotEquals(foreground, mostOpaquePixel(id, disabled) & 0xFFFFFF, id.name());
        }
    }

    /**
     * pixel >>> 24 is the alpha as 0 to 255; a strictly greater test keeps the first pixel with
     * the highest alpha in row order. If every pixel is fully transparent, best stays 0 and the
     * assertion fails.
     */
    private static int mostOpaquePixel(CommandIconId id, JButton button) {
        Icon icon = CommandIconRegistry.icon(id);
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        icon.paintIcon(button, graphics, 0, 0);
        graphics.dispose();
        int best = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int pixel = image.getRGB(x, y);
                if ((pixel >>> 24) > (best >>> 24)) {
                    best = pixel;
                }
            }
        }
        assertNotEquals(0, best >>> 24, id + " paints nothing");
        return best;
    }
}
