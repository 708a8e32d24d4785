/*
 * Checks that the window icon list holds exactly one image for each entry of the declared icon
 * sizes.
 */
package com.vd.tyrix.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ApplicationIconsTest {

    @Test
    void aWindowIconIsBundledForEverySize() {
        assertEquals(ApplicationIcons.ICON_SIZES.length, ApplicationIcons.windowIcons().size());
    }
}
