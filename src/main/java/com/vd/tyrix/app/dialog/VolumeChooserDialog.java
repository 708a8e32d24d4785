package com.vd.tyrix.app.dialog;

import com.vd.tyrix.filesystem.StorageSpaceInfo;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.volumes.VolumeDescriptor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionListener;

/** UI-спроектированный диалог с многострочным списком разделов. */
public final class VolumeChooserDialog {
    private static final Dimension PREFERRED_SIZE = new Dimension(460, 320);
    /** Интервал обновления размера выбранного диска без пересоздания списка. */
    private static final int STATE_REFRESH_INTERVAL_MILLIS = 300;
    /**
     * Список разделов обновляется реже, но всё ещё отражает подключение/отключение
     * носителей без переоткрытия диалога.
     */
    private static final long VOLUME_LIST_REFRESH_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(1);

    private VolumeChooserDialog() {}

    public enum RequestedAction {
        OPEN,
        EJECT,
        CANCEL
    }

    /** Результат модального диалога выбора тома. */
    public record Result(RequestedAction action, VolumeDescriptor volume) {
        /**
         * Always returns the same CANCEL value. The annotation only silences the inspection about
         * that.
         */
        @SuppressWarnings("SameReturnValue")
        public static Result cancel() {
            return new Result(RequestedAction.CANCEL, null);
        }
    }

    private static final class ResultHolder {
        private Result result;
    }

    /**
     * Формирует вторичную строку описания тома: тип носителя, сводку по доступной памяти
     * и отметку текущего тома.
     *
     * <p>Первичной строкой всегда остаётся {@link VolumeDescriptor#effectiveDisplayName()}.
     *
     * @param volume описатель выбранного тома
     * @param current признак текущего тома, в котором открыта панель
     * @return короткая локализованная строка для рендера списка
     */
    static String secondaryText(VolumeDescriptor volume, boolean current) {
        // A null volume gives an empty secondary line instead of an exception.
        if (volume == null) {
            return "";
        }
        // The switch has no default branch, so a new kind constant must get a label here or the
        // code will not compile.
        String kindLabel = switch (volume.kind()) {
            case SYSTEM -> I18n.tr("dialog.volume_kind_system");
            case INTERNAL -> I18n.tr("dialog.volume_kind_internal");
            case REMOVABLE -> I18n.tr("dialog.volume_kind_removable");
            case NETWORK -> I18n.tr("dialog.volume_kind_network");
        };
        List<String> parts = new ArrayList<>();
        parts.add(kindLabel);
        // The storage part is left out while storageSpaceInfo is empty. In that case the line
        // holds only the kind, plus the marker if present.
        storageText(volume).ifPresent(parts::add);
        if (current) {
            parts.add(I18n.tr("dialog.volume_current_marker"));
        }
        return String.join(" • ", parts);
    }

    /**
     * Показывает диалог выбора тома и возвращает действие пользователя.
     * Извлечение доступно для каждого тома, который его поддерживает.
     *
     * @param parent родительское окно
     * @param title заголовок диалога
     * @param volumes доступные разделы
     * @param selectedIndex исходный выбранный индекс
     * @return результат модального выбора
     */
    @SuppressWarnings("unused") // Короткая перегрузка для сценариев, где том можно eject каждый раз, когда он это поддерживает.
    public static Result show(Window parent, String title, List<VolumeDescriptor> volumes, int selectedIndex) {
        // The default predicate allows eject exactly for volumes that report support for it.
        return show(parent, title, volumes, selectedIndex, volume -> volume != null && volume.ejectSupported());
    }

    /**
     * Показывает диалог выбора тома и позволяет явно задать, доступно ли извлечение для каждого тома.
     *
     * @param parent родительское окно
     * @param title заголовок диалога
     * @param volumes доступные разделы
     * @param selectedIndex исходный выбранный индекс
     * @param canEjectPredicate предикат доступности кнопки eject
     * @return результат модального выбора
     */
    public static Result show(Window parent,
                              String title,
                              List<VolumeDescriptor> volumes,
                              int selectedIndex,
                              Predicate<VolumeDescriptor> canEjectPredicate) {
        return show(parent, title, volumes, selectedIndex, -1, canEjectPredicate);
    }

    /**
     * Показывает диалог выбора тома, явно задавая индекс текущего тома для отметки в списке.
     *
     * @param parent родительское окно
     * @param title заголовок диалога
     * @param volumes доступные разделы
     * @param selectedIndex исходный выбранный индекс
     * @param currentIndex индекс текущего тома, в котором открыт source panel
     * @param canEjectPredicate предикат доступности кнопки eject
     * @return результат модального выбора
     */
    public static Result show(Window parent,
                              String title,
                              List<VolumeDescriptor> volumes,
                              int selectedIndex,
                              int currentIndex,
                              Predicate<VolumeDescriptor> canEjectPredicate) {
        return show(parent, title, () -> volumes, selectedIndex, currentIndex, canEjectPredicate);
    }

    /**
     * Показывает диалог выбора тома с периодическим обновлением списка смонтированных разделов.
     *
     * @param parent родительское окно
     * @param title заголовок диалога
     * @param volumesSupplier поставщик текущего списка подключённых разделов
     * @param selectedIndex исходный выбранный индекс
     * @param currentIndex индекс текущего тома, в котором открыт source panel
     * @param canEjectPredicate предикат доступности кнопки eject
     * @return результат модального выбора
     */
    public static Result show(Window parent,
                              String title,
                              Supplier<List<VolumeDescriptor>> volumesSupplier,
                              int selectedIndex,
                              int currentIndex,
                              Predicate<VolumeDescriptor> canEjectPredicate) {
        Predicate<VolumeDescriptor> effectiveCanEject = java.util.Objects.requireNonNull(canEjectPredicate, "canEjectPredicate");
        // The eject predicate is required. A missing supplier is treated as one that always
        // returns no volumes.
        Supplier<List<VolumeDescriptor>> effectiveVolumesSupplier = volumesSupplier == null ? List::of : volumesSupplier;
        List<VolumeDescriptor> volumes = safeVolumes(effectiveVolumesSupplier);
        DefaultListModel<VolumeDescriptor> model = new DefaultListModel<>();
        volumes.forEach(model::addElement);
        JList<VolumeDescriptor> list = new JList<>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The current volume is resolved from the initial list only once. The renderer compares by
        // id, so the marker follows that volume through later refreshes and reordering.
        list.setCellRenderer(new VolumeRenderer(volumeIdAt(volumes, currentIndex)));
        // Исходный индекс ограничивается границами списка.
        // На пустом списке ничего не выбираем.
        if (!model.isEmpty()) {
            // Clamps into [0, size - 1]. For example, -1 selects 0, and 10 with 3 volumes selects
            // 2.
            int clampedIndex = Math.max(0, Math.min(volumes.size() - 1, selectedIndex));
            list.setSelectedIndex(clampedIndex);
            list.ensureIndexIsVisible(clampedIndex);
        }

        JButton openButton = new JButton(I18n.tr("button.open"));
        JButton detailsButton = new JButton(I18n.tr("button.details"));
        JButton ejectButton = new JButton(I18n.tr("button.eject"));
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));
        // The space gives the label a line of height from the start, so the first status text does
        // not resize the footer.
        JLabel statusLabel = new JLabel(" ");
        ColorPair statusColors = statusColors();
        statusLabel.setForeground(statusColors.foreground());

        JPanel footer = new JPanel(new BorderLayout(12, 0));
        footer.add(statusLabel, BorderLayout.CENTER);
        footer.add(DialogUi.buttonRow(detailsButton, openButton, ejectButton, cancelButton), BorderLayout.EAST);

        // The holder lets the button lambdas store the result, since captured locals must be
        // effectively final.
        ResultHolder resultHolder = new ResultHolder();
        Runnable openSelected = () -> {
            VolumeDescriptor selected = list.getSelectedValue();
            if (selected == null) return;
            resultHolder.result = new Result(RequestedAction.OPEN, selected);
            Window window = SwingUtilities.getWindowAncestor(list);
            if (window != null) {
                window.dispose();
            }
        };
        Runnable ejectSelected = () -> {
            VolumeDescriptor selected = list.getSelectedValue();
            // Support and the predicate are checked again at action time, because the volume state
            // can change between timer ticks after the button was enabled.
            if (selected == null || !selected.ejectSupported() || !effectiveCanEject.test(selected)) {
                return;
            }
            resultHolder.result = new Result(RequestedAction.EJECT, selected);
            Window window = SwingUtilities.getWindowAncestor(list);
            if (window != null) {
                window.dispose();
            }
        };
        openButton.addActionListener(e -> openSelected.run());
        detailsButton.addActionListener(e -> {
            VolumeDescriptor selected = list.getSelectedValue();
            if (selected != null) {
                // The details dialog is parented to this dialog, so it appears above it.
                VolumeDetailsDialog.show(SwingUtilities.getWindowAncestor(detailsButton), selected);
            }
        });
        ejectButton.addActionListener(e -> ejectSelected.run());
        cancelButton.addActionListener(e -> {
            resultHolder.result = Result.cancel();
            Window window = SwingUtilities.getWindowAncestor(cancelButton);
            if (window != null) {
                window.dispose();
            }
        });

        // Состояние кнопок и статуса обновляется при смене выделения, а периодический
        // refreshTimer вызывает ту же логику каждые STATE_REFRESH_INTERVAL_MILLIS мс,
        // так как данные тома могут меняться без пользовательских событий.
        Runnable refreshSelectionState = () -> updateSelectionState(list.getSelectedValue(),
                effectiveCanEject,
                openButton,
                detailsButton,
                ejectButton,
                statusLabel,
                statusColors,
                footer);
        ListSelectionListener selectionListener = e -> refreshSelectionState.run();
        list.addListSelectionListener(selectionListener);
        // Первичная инициализация — кнопки в корректном состоянии сразу, не дожидаясь
        // первого ListSelectionEvent или refresh timer'а.
        selectionListener.valueChanged(null);
        // refreshVolumes перечитывает список смонтированных томов; таймер ниже вызывает его
        // реже, чем обновляет состояние выбранного тома.
        Runnable refreshVolumes = () -> {
            // selectedIndex is the index passed when the dialog opened. It only matters when the
            // list had no selection before the refresh.
            refreshVolumeList(model, list, safeVolumes(effectiveVolumesSupplier), selectedIndex);
            refreshSelectionState.run();
        };
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left double click opens. Other buttons and single clicks just change the
                // selection.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    openSelected.run();
                }
            }
        });
        // Enter в списке открывает выбранный том.
        list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ENTER"), "openSelectedVolume");
        list.getActionMap().put("openSelectedVolume", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openSelected.run();
            }
        });

        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setPreferredSize(PREFERRED_SIZE);

        // DOCUMENT_MODAL blocks input only to the parent's document, and it makes setVisible below
        // wait until dispose.
        JDialog dialog = new JDialog(parent, title, Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setResizable(true);
        dialog.setContentPane(DialogUi.contentPanel(null, scrollPane, footer));
        DialogUi.applyDialogChrome(dialog);
        // Escape records CANCEL explicitly before closing.
        DialogUi.registerCloseOnEscape(dialog, () -> {
            resultHolder.result = Result.cancel();
            dialog.dispose();
        });
        // Список томов впервые перечитывается не раньше, чем через интервал после открытия.
        long[] nextVolumeRefreshAt = {System.nanoTime() + VOLUME_LIST_REFRESH_INTERVAL_NANOS};
        Timer refreshTimer = new Timer(STATE_REFRESH_INTERVAL_MILLIS, event -> {
            long now = System.nanoTime();
            // The timer ticks every 300 ms, but the volume list is re-read only once 1 s has
            // passed. With ticks at 300, 600, 900 and 1200 ms, the first re-read happens at about
            // 1200 ms. The next deadline is counted from that tick, so the gap never drops below
            // one second.
            if (now >= nextVolumeRefreshAt[0]) {
                refreshVolumes.run();
                nextVolumeRefreshAt[0] = now + VOLUME_LIST_REFRESH_INTERVAL_NANOS;
                // refreshVolumes already runs refreshSelectionState, so returning here avoids a
                // second state update on the same tick.
                return;
            }
            refreshSelectionState.run();
        });
        refreshTimer.start();
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Stops the timer once the dialog closes. Otherwise it keeps firing, calling the
                // supplier and updating components of a disposed window.
                refreshTimer.stop();
            }
        });
        FocusSupport.installDialogFocus(dialog, () -> list);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        // Called after pack and centring, so the final size and position are the ones checked
        // against the screen.
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        // A document-modal setVisible(true) blocks until the dialog is disposed. Closing from the
        // title bar never sets a result, so a null result here is reported as CANCEL.
        return resultHolder.result == null ? Result.cancel() : resultHolder.result;
    }

    /**
     * Формирует статусную строку для выбранного тома.
     *
     * @param volume выбранный том
     * @param canEjectPredicate предикат доступности eject
     * @return видимый статус состояния
     */
    static String statusText(VolumeDescriptor volume, Predicate<VolumeDescriptor> canEjectPredicate) {
        // The busy text appears only when the volume supports eject but the predicate refuses it.
        // Otherwise the text is a single space, so the label keeps its height and the footer does
        // not jump.
        return showsEjectButton(volume) && !enablesEjectButton(volume, canEjectPredicate)
                ? I18n.tr("dialog.volume_status_busy")
                : " ";
    }

    /**
     * Определяет, нужно ли показывать кнопку eject для выбранного тома.
     *
     * @param volume выбранный том
     * @return {@code true}, если том поддерживает извлечение
     */
    static boolean showsEjectButton(VolumeDescriptor volume) {
        return volume != null && volume.ejectSupported();
    }

    /**
     * Определяет, доступна ли кнопка eject для выбранного тома.
     *
     * @param volume выбранный том
     * @param canEjectPredicate предикат доступности eject
     * @return {@code true}, если кнопка eject должна быть кликабельна
     */
    static boolean enablesEjectButton(VolumeDescriptor volume, Predicate<VolumeDescriptor> canEjectPredicate) {
        return showsEjectButton(volume) && canEjectPredicate.test(volume);
    }

    /** Обновляет доступность кнопок и текст статуса поверх текущего выбора списка. */
    static void updateSelectionState(VolumeDescriptor selected,
                                     Predicate<VolumeDescriptor> canEjectPredicate,
                                     JButton openButton,
                                     JButton ejectButton,
                                     JLabel statusLabel,
                                     ColorPair statusColors,
                                     JPanel footer) {
        // This overload has no details button. The full version skips it when it receives null.
        updateSelectionState(selected,
                canEjectPredicate,
                openButton,
                null,
                ejectButton,
                statusLabel,
                statusColors,
                footer);
    }

    /** Обновляет доступность кнопок, включая отдельную кнопку деталей тома. */
    static void updateSelectionState(VolumeDescriptor selected,
                                     Predicate<VolumeDescriptor> canEjectPredicate,
                                     JButton openButton,
                                     JButton detailsButton,
                                     JButton ejectButton,
                                     JLabel statusLabel,
                                     ColorPair statusColors,
                                     JPanel footer) {
        boolean hasSelection = selected != null;
        boolean showEjectButton = showsEjectButton(selected);
        boolean enableEjectButton = enablesEjectButton(selected, canEjectPredicate);
        openButton.setEnabled(hasSelection);
        if (detailsButton != null) {
            detailsButton.setEnabled(hasSelection);
        }
        // The eject button is hidden for volumes that cannot be ejected. It is shown but disabled
        // when the predicate refuses.
        ejectButton.setVisible(showEjectButton);
        ejectButton.setEnabled(enableEjectButton);
        statusLabel.setText(statusText(selected, canEjectPredicate));
        statusLabel.setForeground(statusColor(selected, canEjectPredicate, statusColors));
        // Showing or hiding a button changes the footer layout, so it must be laid out and painted
        // again.
        footer.revalidate();
        footer.repaint();
    }

    static void refreshVolumeList(DefaultListModel<VolumeDescriptor> model,
                                  JList<VolumeDescriptor> list,
                                  List<VolumeDescriptor> volumes,
                                  int fallbackSelectedIndex) {
        // Nulls are filtered here too, because this package-visible method takes a list directly
        // rather than through safeVolumes.
        List<VolumeDescriptor> effectiveVolumes = volumes == null
                ? List.of()
                : volumes.stream().filter(Objects::nonNull).toList();
        // If the list is unchanged, nothing is rebuilt. clear() would drop the selection and fire
        // selection events every second even when no volume changed.
        if (sameVolumes(model, effectiveVolumes)) {
            return;
        }
        // The selection has to be read before clear(), because clearing the model empties it.
        VolumeDescriptor previousSelection = list.getSelectedValue();
        int previousSelectedIndex = list.getSelectedIndex();
        model.clear();
        effectiveVolumes.forEach(model::addElement);
        if (model.isEmpty()) {
            list.clearSelection();
            return;
        }
        // The old selection is matched by id(), not by equals. A volume whose descriptor changed,
        // for example in its space figures, stays selected after the rebuild.
        int selectionIndex = indexOfSameVolume(effectiveVolumes, previousSelection);
        if (selectionIndex < 0) {
            // If the old volume is gone, its old position is reused and clamped. Example: index 4
            // with 3 volumes left selects index 2. The caller's initial index is used only when
            // nothing was selected before.
            int fallbackIndex = previousSelectedIndex >= 0 ? previousSelectedIndex : fallbackSelectedIndex;
            selectionIndex = Math.max(0, Math.min(model.size() - 1, fallbackIndex));
        }
        list.setSelectedIndex(selectionIndex);
        list.ensureIndexIsVisible(selectionIndex);
    }

    private static boolean sameVolumes(DefaultListModel<VolumeDescriptor> model, List<VolumeDescriptor> volumes) {
        if (model.getSize() != volumes.size()) {
            return false;
        }
        for (int index = 0; index < model.getSize(); index++) {
            if (!Objects.equals(model.get(index), volumes.get(index))) {
                return false;
            }
        }
        return true;
    }

    private static int indexOfSameVolume(List<VolumeDescriptor> volumes, VolumeDescriptor target) {
        if (target == null) {
            return -1;
        }
        for (int index = 0; index < volumes.size(); index++) {
            if (sameVolume(volumes.get(index), target)) {
                return index;
            }
        }
        return -1;
    }

    private static boolean sameVolume(VolumeDescriptor left, VolumeDescriptor right) {
        return left != null
                && right != null
                && java.util.Objects.equals(left.id(), right.id());
    }

    /**
     * A failing or null supplier gives an empty list instead of an exception, so the dialog can
     * still open and a timer tick does not throw. Nulls are filtered out, so the model never holds
     * a null entry.
     */
    private static List<VolumeDescriptor> safeVolumes(Supplier<List<VolumeDescriptor>> volumesSupplier) {
        try {
            List<VolumeDescriptor> volumes = volumesSupplier == null ? null : volumesSupplier.get();
            return volumes == null ? List.of() : volumes.stream().filter(Objects::nonNull).toList();
        } catch (RuntimeException ex) {
            return List.of();
        }
    }

    private static String volumeIdAt(List<VolumeDescriptor> volumes, int index) {
        if (volumes == null || index < 0 || index >= volumes.size()) {
            return "";
        }
        VolumeDescriptor volume = volumes.get(index);
        // An index outside the list, such as the -1 passed by shorter overloads, resolves to no
        // volume id.
        return volume == null ? "" : volume.id();
    }

    /** Возвращает короткую сводку по доступной памяти тома, если она уже вычислена. */
    private static Optional<String> storageText(VolumeDescriptor volume) {
        return volume.storageSpaceInfo().map(VolumeChooserDialog::storageText);
    }

    private static String storageText(StorageSpaceInfo storageSpace) {
        return I18n.tr("status.storage_space",
                com.vd.tyrix.ui.table.FileFormatters.formatSize(storageSpace.usableBytes()),
                com.vd.tyrix.ui.table.FileFormatters.formatSize(storageSpace.totalBytes()));
    }

    private static Color statusColor(VolumeDescriptor volume,
                                     Predicate<VolumeDescriptor> canEjectPredicate,
                                     ColorPair colors) {
        // Follows the same condition as statusText. The busy state uses the main colour; the blank
        // state uses the secondary one.
        return showsEjectButton(volume) && !enablesEjectButton(volume, canEjectPredicate)
                ? colors.foreground()
                : colors.secondary();
    }

    /**
     * Явно считываем цвета из Swing-темы.
     *
     * <p>Мы берём {@code Label.foreground} как основной цвет, а
     * {@code Label.disabledForeground} — как второстепенный.
     * Если тема не дала основной цвет, используется чёрный; второстепенный
     * по умолчанию совпадает с основным.
     */
    private static ColorPair statusColors() {
        // If the theme gives no foreground, black is used. If it gives no disabled colour, the
        // foreground is used, so both status states then look the same.
        Color foreground = UIManager.getColor("Label.foreground");
        Color secondary = UIManager.getColor("Label.disabledForeground");
        if (foreground == null) {
            foreground = Color.BLACK;
        }
        if (secondary == null) {
            secondary = foreground;
        }
        return new ColorPair(foreground, secondary);
    }

    record ColorPair(Color foreground, Color secondary) {}

    /** Рендерер двухстрочной строки: имя тома и под ним вторичная строка описания. */
    private static final class VolumeRenderer extends DefaultListCellRenderer {
        private final String currentVolumeId;

        /** Рендерер хранит идентификатор текущего тома, чтобы отмечать его в списке. */
        private VolumeRenderer(String currentVolumeId) {
            this.currentVolumeId = currentVolumeId == null ? "" : currentVolumeId;
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Подсказка у строк списка не показывается.
            setToolTipText(null);
            if (value instanceof VolumeDescriptor volume) {
                // The current marker is decided by volume id, not by the row's position.
                boolean current = java.util.Objects.equals(volume.id(), currentVolumeId);
                // Names and descriptions are escaped because the "<html>" prefix makes Swing parse
                // the whole cell text as HTML.
                setText("<html>" + escapeHtml(volume.effectiveDisplayName())
                        + "<br><span style='font-size:small;'>"
                        + escapeHtml(secondaryText(volume, current))
                        + "</span></html>");
                // The border is set after super, because super resets the border on every call for
                // this shared component.
                setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
            }
            return this;
        }
    }

    /** Экранирует текст для вставки внутрь HTML-документа, рисуемого Swing. */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // "&" must be replaced first. Otherwise the "&" in the inserted "&lt;" would turn into
        // "&amp;lt;". Example: "A&B<C" becomes "A&amp;B&lt;C".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
