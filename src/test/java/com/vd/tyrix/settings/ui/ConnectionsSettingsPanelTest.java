/*
 * Checks that a bandwidth limit loaded into ConnectionsSettingsPanel and left untouched is
 * returned exactly as it was loaded. This matters even when the panel's display rounds it down.
 */
package com.vd.tyrix.settings.ui;

import com.vd.tyrix.settings.model.SizeUnitSystem;
import com.vd.tyrix.settings.model.TransferBandwidthSettings;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConnectionsSettingsPanelTest {
    @Test
    void keepsASmallBandwidthLimitThatIsSavedUnedited() {
        ConnectionsSettingsPanel panel = new ConnectionsSettingsPanel();
        // 4096 bytes per second is shown as "0" in the medium unit.
        panel.loadFrom(10, 10, new TransferBandwidthSettings(4096L, 2_500_000L), SizeUnitSystem.defaultSystem());

        // The 4096 value comes back unchanged rather than being re-read from the "0" shown in the
        // field.
        assertEquals(new TransferBandwidthSettings(4096L, 2_500_000L), panel.transferBandwidthSettings());
    }
}
