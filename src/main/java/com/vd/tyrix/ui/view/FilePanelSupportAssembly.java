/*
 * Builds the support objects of one file panel from a Dependencies bundle and returns them as
 * Services. Construction order follows the arguments each object needs. selectionSupport comes
 * first because presentation, restore, cursor, operation-target and wildcard supports receive it,
 * and it also feeds method references to the others. presentationSupport precedes restoreSupport
 * (refreshSummary), and restoreSupport precedes cursor and refresh-view support.
 * refreshViewSupport precedes location support (finishRefresh). Several objects share the same
 * state, selection model, row lookup, refresh coordinator and item-view supplier, so they all act
 * on one selection and one set of rows.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.filesystem.FileWatcherService;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.ui.state.FilePanelState;
import com.vd.tyrix.ui.table.FileTableModel;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.Component;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Собирает support-слой одной файловой панели.
 */
final class FilePanelSupportAssembly {
    /** Создаёт все вспомогательные объекты панели из уже связанных UI/model зависимостей. */
    Services assemble(Dependencies dependencies) {
        // The grouped records are unpacked once so each constructor below can pick its arguments
        // from them.
        PanelView view = dependencies.view();
        PanelModels models = dependencies.models();
        PanelBehavior behavior = dependencies.behavior();
        PanelCallbacks callbacks = dependencies.callbacks();
        TableCallbacks tableCallbacks = dependencies.tableCallbacks();

        // models.refreshCoordinator() is evaluated here to bind the inProgress method reference,
        // so the coordinator must be non-null at assembly time. The null-tolerant defaults in
        // FilePanelSelectionSupport apply only to the raw suppliers it is given.
        FilePanelSelectionSupport selectionSupport = new FilePanelSelectionSupport(
                models.tableModel(),
                dependencies.itemViewSupplier(),
                models.rowLookupSupport(),
                models.selectionModel(),
                tableCallbacks.currentViewRowSupplier(),
                dependencies.state(),
                behavior.activeSupplier(),
                models.refreshCoordinator()::inProgress,
                callbacks.refreshSummaryAndRepaintTable()
        );

        // The path field controller is built before presentation support because that constructor
        // takes it as an argument.
        FilePanelPathFieldController pathFieldController = new FilePanelPathFieldController(
                view.pathField(),
                view.locationHistoryButton(),
                callbacks.activationListener(),
                behavior.currentDisplayPathSupplier(),
                behavior.editablePathSupplier(),
                behavior.navigateToText(),
                callbacks.statusSink(),
                callbacks.requestPanelFocus(),
                callbacks.defaultFocusOwnerSupplier(),
                behavior.showLocationHistoryAction(),
                behavior.canShowLocationHistorySupplier()
        );

        // The hide-columns step creates a fresh FilePanelTableSupport each time it runs and always
        // acts on view.table().
        FilePanelPresentationSupport presentationSupport = new FilePanelPresentationSupport(
                view.table(),
                view.scrollPane(),
                view.summaryLabel(),
                models.tableModel(),
                models.appearanceSupport(),
                models.summarySupport(),
                selectionSupport,
                pathFieldController,
                () -> new FilePanelTableSupport().hideInternalColumns(view.table()),
                callbacks.revalidatePanel(),
                callbacks.repaintPanel()
        );

        // Each assemble call creates its own FileWatcherService; it is handed only to location
        // support and is not returned in Services.
        FileWatcherService watcherService = new FileWatcherService(callbacks.watchedPathHandler(), callbacks.statusSink());
        // Restore support takes presentationSupport::refreshSummary, which is why presentation
        // support must already exist.
        FilePanelRestoreSupport restoreSupport = new FilePanelRestoreSupport(
                dependencies.itemViewSupplier(),
                dependencies.state(),
                models.refreshCoordinator(),
                models.rowLookupSupport(),
                models.selectionModel(),
                selectionSupport,
                behavior.activeSupplier(),
                tableCallbacks.currentViewRowSupplier(),
                tableCallbacks.moveCurrentRowTo(),
                tableCallbacks.scrollToViewRow(),
                presentationSupport::refreshSummary
        );
        // Cursor changes report through selectionSupport::notifyStateChanged, so they reach
        // whatever listener was set with setStateChangeListener, the same one selection changes
        // use.
        FilePanelCursorController cursorController = new FilePanelCursorController(
                dependencies.itemViewSupplier(),
                models.rowLookupSupport(),
                models.cursorModel(),
                selectionSupport,
                restoreSupport,
                callbacks.refreshSummaryAndRepaintTable(),
                selectionSupport::notifyStateChanged
        );
        // Operation-target support reads the same row lookup and current-row supplier as selection
        // support, so it sees the same rows and cursor position.
        FilePanelOperationTargetSupport operationTargetSupport = new FilePanelOperationTargetSupport(
                dependencies.itemViewSupplier(),
                models.rowLookupSupport(),
                selectionSupport,
                tableCallbacks.currentViewRowSupplier()
        );
        // Wildcard selection works through selectionSupport, so any selection it makes goes
        // through the shared selection model and its change handling.
        FilePanelWildcardSelectionSupport wildcardSelectionSupport = new FilePanelWildcardSelectionSupport(
                dependencies.itemViewSupplier(),
                selectionSupport,
                callbacks.statusSink()
        );

        // Refresh-view support ties restore and presentation together and also signals state
        // changes through selectionSupport::notifyStateChanged.
        FilePanelRefreshViewSupport refreshViewSupport = new FilePanelRefreshViewSupport(
                dependencies.itemViewSupplier(),
                models.tableModel(),
                models.refreshCoordinator(),
                restoreSupport,
                presentationSupport,
                behavior.activeSupplier(),
                behavior.pointerActivationPendingSupplier(),
                callbacks.requestPanelFocusNow(),
                selectionSupport::notifyStateChanged,
                callbacks.itemViewItemsChanged(),
                callbacks.repaintPanel()
        );

        // Location support clears the explicit selection through
        // selectionSupport::clearExplicitSelection and ends its loading through
        // refreshViewSupport::finishRefresh, so both objects must be built before it.
        FilePanelLocationSupport locationSupport = new FilePanelLocationSupport(
                dependencies.panelId(),
                dependencies.state(),
                models.refreshCoordinator(),
                watcherService,
                pathFieldController,
                behavior.showHiddenFilesSupplier(),
                selectionSupport::clearExplicitSelection,
                callbacks.loadedItemsPreparer(),
                callbacks.loadedItemsApplier(),
                refreshViewSupport::finishRefresh,
                callbacks.requestPanelFocus(),
                callbacks.statusSink(),
                behavior.additionalWatchPathsSupplier(),
                behavior.locationAccessPolicy()
        );

        // Services takes its components by position, so this argument order has to match the
        // record's declaration order.
        return new Services(
                selectionSupport,
                pathFieldController,
                locationSupport,
                restoreSupport,
                cursorController,
                operationTargetSupport,
                wildcardSelectionSupport,
                presentationSupport,
                refreshViewSupport
        );
    }

    /** Входные зависимости support-слоя. */
    record Dependencies(String panelId,
                        FilePanelState state,
                        PanelView view,
                        PanelModels models,
                        PanelBehavior behavior,
                        PanelCallbacks callbacks,
                        TableCallbacks tableCallbacks,
                        Supplier<FilePanelItemView> itemViewSupplier) {
    }

    /** Swing-компоненты, по которым работает конфигурация панели. */
    record PanelView(JTable table,
                     JScrollPane scrollPane,
                     JTextField pathField,
                     JButton locationHistoryButton,
                     JLabel summaryLabel) {
    }

    /** Table-model и общие контракты/модели, разделяемые support-классами. */
    record PanelModels(FileTableModel tableModel,
                       FilePanelRowLookupSupport rowLookupSupport,
                       FilePanelSelectionModel selectionModel,
                       FilePanelCursorModel cursorModel,
                       FilePanelAppearanceSupport appearanceSupport,
                       FilePanelSummarySupport summarySupport,
                       FilePanelRefreshCoordinator refreshCoordinator) {
    }

    /** Варьирующееся поведение панели, пробрасываемое через suppliers/functions. */
    record PanelBehavior(Supplier<String> currentDisplayPathSupplier,
                         Supplier<Boolean> editablePathSupplier,
                         Function<String, Boolean> navigateToText,
                         Runnable showLocationHistoryAction,
                         BooleanSupplier canShowLocationHistorySupplier,
                         BooleanSupplier showHiddenFilesSupplier,
                         BooleanSupplier activeSupplier,
                         BooleanSupplier pointerActivationPendingSupplier,
                         Function<PanelLocation, List<Path>> additionalWatchPathsSupplier,
                         PanelLocationAccessPolicy locationAccessPolicy) {
    }

    /** Коллбеки панели, нужные нескольким support-классам. */
    record PanelCallbacks(Consumer<String> statusSink,
                          Runnable activationListener,
                          Consumer<Path> watchedPathHandler,
                          Runnable requestPanelFocus,
                          Runnable requestPanelFocusNow,
                          Supplier<? extends Component> defaultFocusOwnerSupplier,
                          Runnable revalidatePanel,
                          Runnable repaintPanel,
                          Runnable refreshSummaryAndRepaintTable,
                          Runnable itemViewItemsChanged,
                          Consumer<List<FileItem>> loadedItemsPreparer,
                          BiConsumer<List<FileItem>, PanelLocation> loadedItemsApplier) {
    }

    /** Table-callbacks, позволяющие не передавать JTable в support-слой. */
    record TableCallbacks(IntSupplier currentViewRowSupplier,
                          IntConsumer moveCurrentRowTo,
                          IntConsumer scrollToViewRow) {
    }

    /** Собранный набор support-объектов файловой панели. */
    record Services(FilePanelSelectionSupport selectionSupport,
                    FilePanelPathFieldController pathFieldController,
                    FilePanelLocationSupport locationSupport,
                    FilePanelRestoreSupport restoreSupport,
                    FilePanelCursorController cursorController,
                    FilePanelOperationTargetSupport operationTargetSupport,
                    FilePanelWildcardSelectionSupport wildcardSelectionSupport,
                    FilePanelPresentationSupport presentationSupport,
                    FilePanelRefreshViewSupport refreshViewSupport) {
    }
}
