/*
 * Checks planned file operations against the virtual file layer before they run. Only a transfer
 * of exactly one item to a known target is checked here, and an IOException from that check
 * becomes a warning with the operation's error title. The trash methods decide whether a delete
 * can go to the trash.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.OperationCapability;
import com.vd.tyrix.operations.OperationCapabilityMatrix;
import com.vd.tyrix.operations.OperationType;
import com.vd.tyrix.operations.VirtualFileOperations;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;

public final class OperationValidationService {

    private final VirtualFileOperations virtualOperations;

    public OperationValidationService(VirtualFileOperations virtualOperations) {
        this.virtualOperations = virtualOperations;
    }

    public ValidationFailure validateSingleTransfer(OperationType type,
                                                    List<FileItem> sources,
                                                    PanelLocation targetLocation) {
        // Null means either nothing to report or a case this check does not cover, such as several
        // sources or no target.
        if (sources == null || sources.size() != 1 || targetLocation == null) {
            return null;
        }
        try {
            virtualOperations.validateSingleItemTransfer(sources.get(0), targetLocation);
            return null;
        } catch (IOException e) {
            OperationPresentation presentation = OperationPresentation.forType(type);
            // The exception's message becomes the dialog text, shown as a Swing warning.
            return new ValidationFailure(presentation.errorTitle(), e.getMessage(), JOptionPane.WARNING_MESSAGE);
        }
    }

    boolean canMoveToTrash(List<FileItem> items) {
        return virtualOperations.canMoveToTrash(items);
    }

    boolean shouldDeleteToTrash(PanelLocation sourceLocation, List<FileItem> items) {
        // The location must support moving to trash before the items are asked, and the && skips
        // canMoveToTrash when it does not.
        return OperationCapabilityMatrix.locationSupports(sourceLocation, OperationCapability.MOVE_TO_TRASH)
                && canMoveToTrash(items);
    }

    /**
     * Holds what a caller needs to show a JOptionPane: title, text and a JOptionPane message type.
     */
    public record ValidationFailure(String title, String message, int messageType) {
    }
}
