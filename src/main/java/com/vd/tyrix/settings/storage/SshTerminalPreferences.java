/*
 * Persists the open SSH terminal tabs as flat keys on the root preferences node: a tab count, one
 * key per tab index holding a connection id, and an active-tab index. setTabs first deletes every
 * key with the tab prefix, so indexes left from a longer earlier list do not linger. It then
 * writes the count, the clamped active index and the ids, and flushes. getConnectionIds reads
 * indexes 0 up to count-1 back.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.diagnostics.DiagnosticsLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;

public final class SshTerminalPreferences {
    private static final String KEY_TAB_COUNT = "ssh_terminal_tab_count";
    private static final String KEY_TAB_PREFIX = "ssh_terminal_tab_";
    private static final String KEY_ACTIVE_TAB = "ssh_terminal_active_tab";

    private SshTerminalPreferences() {
    }

    public static List<String> getConnectionIds() {
        // A negative stored count is treated as zero. Blank ids within range are skipped, so the
        // list can be shorter than the count.
        int tabCount = Math.max(0, PreferenceStore.PREFS.getInt(KEY_TAB_COUNT, 0));
        List<String> ids = new ArrayList<>();
        for (int index = 0; index < tabCount; index++) {
            String id = PreferenceStore.PREFS.get(KEY_TAB_PREFIX + index, "").trim();
            if (!id.isBlank()) {
                ids.add(id);
            }
        }
        return List.copyOf(ids);
    }

    /**
     * Only floors negative values at zero; the index is not checked against the tab count here.
     */
    public static int getActiveTab() {
        return Math.max(0, PreferenceStore.PREFS.getInt(KEY_ACTIVE_TAB, 0));
    }

    public static void setTabs(List<String> connectionIds, int activeTabIndex) {
        clearTabKeys();
        List<String> storedIds = connectionIds == null
                ? List.of()
                : connectionIds.stream()
                .filter(id -> id != null && !id.isBlank())
                .map(String::trim)
                .toList();
        PreferenceStore.PREFS.putInt(KEY_TAB_COUNT, storedIds.size());
        // Clamps the active index to the range 0 to size-1, or to 0 when there are no ids.
        // Example: three ids with index 5 store 2; no ids with index 5 store 0.
        PreferenceStore.PREFS.putInt(KEY_ACTIVE_TAB, Math.max(0, Math.min(activeTabIndex, Math.max(0, storedIds.size() - 1))));
        for (int index = 0; index < storedIds.size(); index++) {
            PreferenceStore.PREFS.put(KEY_TAB_PREFIX + index, storedIds.get(index));
        }
        flush();
    }

    public static void clear() {
        clearTabKeys();
        PreferenceStore.PREFS.remove(KEY_TAB_COUNT);
        PreferenceStore.PREFS.remove(KEY_ACTIVE_TAB);
        flush();
    }

    private static void clearTabKeys() {
        // The count key also starts with the tab prefix, so it is removed here as well; setTabs
        // writes it again right after.
        for (String key : dynamicTabKeys()) {
            PreferenceStore.PREFS.remove(key);
        }
    }

    private static List<String> dynamicTabKeys() {
        try {
            return Arrays.stream(PreferenceStore.PREFS.keys())
                    .filter(key -> key.startsWith(KEY_TAB_PREFIX))
                    .sorted(Comparator.naturalOrder())
                    .toList();
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.ssh_terminal_keys_read_failed", Map.of(), ex);
            return List.of();
        }
    }

    private static void flush() {
        try {
            PreferenceStore.PREFS.flush();
        } catch (BackingStoreException ex) {
            DiagnosticsLog.warn("prefs.ssh_terminal_flush_failed", Map.of(), ex);
        }
    }
}
