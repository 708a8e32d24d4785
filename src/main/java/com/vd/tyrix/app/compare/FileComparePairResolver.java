/*
 * Picks two files to compare from the active and passive panels. Exactly two eligible targets in
 * the active panel win. Failing that, exactly one in each panel are paired, with the left panel's
 * item first when all four panels are given and match. In every other case the result is null. A
 * target is eligible only if it is non-null, has an entry, is not a directory and is not "..".
 */
package com.vd.tyrix.app.compare;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.ui.view.FilePanel;

import java.util.List;

public final class FileComparePairResolver {
    public FileComparePair resolve(FilePanel activePanel, FilePanel passivePanel) {
        // Without side panels the one-per-panel case always puts the active item first.
        return resolve(activePanel, passivePanel, null, null);
    }

    public FileComparePair resolve(
            FilePanel activePanel,
            FilePanel passivePanel,
            FilePanel leftPanel,
            FilePanel rightPanel) {
        List<FileItem> activeTargets = eligibleTargets(activePanel);
        // Exactly two are required. Three or more in the active panel fall through and end in null
        // unless the one-and-one rule applies, which it cannot here.
        if (activeTargets.size() == 2) {
            return new FileComparePair(activeTargets.get(0), activeTargets.get(1));
        }
        List<FileItem> passiveTargets = eligibleTargets(passivePanel);
        if (activeTargets.size() == 1 && passiveTargets.size() == 1) {
            if (activePanel != null
                    && passivePanel != null
                    && leftPanel != null
                    && rightPanel != null) {
                if (activePanel == leftPanel && passivePanel == rightPanel) {
                    return new FileComparePair(activeTargets.get(0), passiveTargets.get(0));
                }
                if (activePanel == rightPanel && passivePanel == leftPanel) {
                    return new FileComparePair(passiveTargets.get(0), activeTargets.get(0));
                }
            }
            // Used when the side panels are unknown or the active and passive panels are not that
            // left/right pair.
            return new FileComparePair(activeTargets.get(0), passiveTargets.get(0));
        }
        return null;
    }

    private static List<FileItem> eligibleTargets(FilePanel panel) {
        if (panel == null) {
            return List.of();
        }
        return panel.getOperationTargetItems().stream()
                .filter(item -> item != null && item.entry() != null)
                .filter(item -> !item.directory())
                .filter(item -> !"..".equals(item.fileName()))
                .toList();
    }
}
