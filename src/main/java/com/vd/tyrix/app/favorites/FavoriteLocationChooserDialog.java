/*
 * Shows a modal list of saved favorite locations and returns the one the user picks, or null if
 * the dialog is cancelled, closed or escaped. Null and invalid favorites are filtered out before
 * the list is built. Open, a left double click and Enter all run one shared action, which records
 * the selection in a holder and disposes the window. Because setVisible on a modal dialog blocks
 * until the dialog is disposed, show() reads the holder only after the user is done. Each row
 * shows the escaped display path over a smaller line with the provider label, plus a marker on the
 * row whose index equals currentIndex.
 */
package com.vd.tyrix.app.favorites;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.favorites.FavoriteLocation;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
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
import javax.swing.WindowConstants;

/** Modal dialog for choosing one saved favorite location. */
final class FavoriteLocationChooserDialog {
  /**
   * Applied to the scroll pane, not to the dialog; pack() and fitToScreen derive the dialog size
   * from it.
   */
  private static final Dimension PREFERRED_SIZE = new Dimension(460, 320);

  private FavoriteLocationChooserDialog() {}

  static FavoriteLocation show(
      Component parent,
      String title,
      List<FavoriteLocation> favorites,
      int selectedIndex,
      int currentIndex) {
    List<FavoriteLocation> effectiveFavorites =
        favorites == null
            ? List.of()
            : favorites.stream().filter(favorite -> favorite != null && favorite.valid()).toList();

    JList<FavoriteLocation> list = new JList<>(effectiveFavorites.toArray(FavoriteLocation[]::new));
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setCellRenderer(new FavoriteRenderer(currentIndex));
    if (!effectiveFavorites.isEmpty()) {
      // Clamps the requested selection into range. With 3 favorites, selectedIndex 7 gives min(2,
      // 7) = 2 and selectedIndex -1 gives max(0, -1) = 0; an empty list selects nothing.
      int clampedIndex = Math.max(0, Math.min(effectiveFavorites.size() - 1, selectedIndex));
      list.setSelectedIndex(clampedIndex);
      list.ensureIndexIsVisible(clampedIndex);
    }

    JButton openButton = new JButton(I18n.tr("button.open"));
    JButton cancelButton = new JButton(I18n.tr("button.cancel"));
    JLabel statusLabel = new JLabel(" ");

    JPanel footer = new JPanel(new BorderLayout(12, 0));
    footer.add(statusLabel, BorderLayout.CENTER);
    footer.add(DialogUi.buttonRow(openButton, cancelButton), BorderLayout.EAST);

    // Lambdas cannot assign a local variable, so the choice goes into a mutable holder; it stays
    // null unless openSelected stores a value.
    ResultHolder resultHolder = new ResultHolder();
    Runnable openSelected =
        () -> {
          FavoriteLocation selected = list.getSelectedValue();
          // With nothing selected the action does nothing and the dialog stays open.
          if (selected == null) {
            return;
          }
          resultHolder.favorite = selected;
          // The window is found from the list because the dialog variable is declared further down
          // and cannot be referenced here.
          Window window = SwingUtilities.getWindowAncestor(list);
          if (window != null) {
            window.dispose();
          }
        };

    openButton.addActionListener(e -> openSelected.run());
    cancelButton.addActionListener(
        e -> {
          resultHolder.favorite = null;
          Window window = SwingUtilities.getWindowAncestor(cancelButton);
          if (window != null) {
            window.dispose();
          }
        });

    list.addListSelectionListener(event -> openButton.setEnabled(list.getSelectedValue() != null));
    // The initial call covers the case where no listener event fires, such as an empty list, where
    // Open starts disabled.
    openButton.setEnabled(list.getSelectedValue() != null);

    list.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent event) {
            // Only a click count of exactly 2 opens; single clicks just select and a triple click
            // does nothing.
            if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event)) {
              openSelected.run();
            }
          }
        });
    // Enter opens only while the list itself has focus.
    list.getInputMap(JComponent.WHEN_FOCUSED)
        .put(KeyStroke.getKeyStroke("ENTER"), "openSelectedFavorite");
    list.getActionMap()
        .put(
            "openSelectedFavorite",
            new AbstractAction() {
              @Override
              public void actionPerformed(ActionEvent event) {
                openSelected.run();
              }
            });

    JScrollPane scrollPane = new JScrollPane(list);
    scrollPane.setPreferredSize(PREFERRED_SIZE);

    JDialog dialog =
        new JDialog(resolveOwner(parent), title, Dialog.ModalityType.DOCUMENT_MODAL);
    // Closing from the title bar just disposes the dialog and leaves the holder null, so show()
    // returns null.
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    dialog.setResizable(true);
    dialog.setContentPane(DialogUi.contentPanel(null, scrollPane, footer));
    DialogUi.applyDialogChrome(dialog);
    DialogUi.registerCloseOnEscape(
        dialog,
        () -> {
          resultHolder.favorite = null;
          dialog.dispose();
        });
    // Gives the list initial focus, so Enter and the arrow keys work at once.
    FocusSupport.installDialogFocus(dialog, () -> list);
    dialog.pack();
    // Centered on the parent first, then fitToScreen may adjust it.
    dialog.setLocationRelativeTo(parent);
    DialogUi.fitToScreen(dialog);
    dialog.setVisible(true);
    return resultHolder.favorite;
  }

  /**
   * Null gives "", a non-current favorite gives only the provider label, and the current one gets
   * the marker appended, for example the sftp label, then " • ", then the localized current-marker
   * text.
   */
  static String secondaryText(FavoriteLocation favorite, boolean current) {
    if (favorite == null) {
      return "";
    }
    String providerLabel = providerLabel(favorite.providerId());
    if (!current) {
      return providerLabel;
    }
    return providerLabel + " \u2022 " + I18n.tr("dialog.favorite_current_marker");
  }

  /**
   * Returns the index of the first favorite matching both the provider id and the persistence key
   * of currentLocation, or -1 when the list or location is missing or nothing matches.
   */
  static int currentIndex(List<FavoriteLocation> favorites, PanelLocation currentLocation) {
    if (favorites == null || favorites.isEmpty() || currentLocation == null) {
      return -1;
    }
    String currentKey = persistenceKey(currentLocation);
    for (int index = 0; index < favorites.size(); index++) {
      FavoriteLocation favorite = favorites.get(index);
      if (favorite != null && favorite.sameLocation(currentLocation.providerId(), currentKey)) {
        return index;
      }
    }
    return -1;
  }

  /**
   * A null key or a RuntimeException from the provider yields "", and non-empty keys are trimmed,
   * so comparisons use a consistent form.
   */
  private static String persistenceKey(PanelLocation location) {
    if (location == null) {
      return "";
    }
    try {
      String key = location.provider().persistenceKey(location);
      return key == null ? "" : key.trim();
    } catch (RuntimeException ex) {
      return "";
    }
  }

  private static String providerLabel(String providerId) {
    // Known provider ids map to localized labels; an unknown id is shown as it is, and a null or
    // blank id gives "".
    return switch (providerId == null ? "" : providerId) {
      case "local" -> I18n.tr("log.provider.local");
      case "zip" -> I18n.tr("log.provider.zip");
      case "tar" -> I18n.tr("log.provider.tar");
      case "compressed" -> I18n.tr("log.provider.compressed");
      case "ftp" -> I18n.tr("log.provider.ftp");
      case "sftp" -> I18n.tr("log.provider.sftp");
      case "smb" -> I18n.tr("log.provider.smb");
      case "webdav" -> I18n.tr("log.provider.webdav");
      case "s3" -> I18n.tr("log.provider.s3");
      case "trash" -> I18n.tr("log.provider.trash");
      case "ar" -> I18n.tr("log.provider.ar");
      case "xar" -> I18n.tr("log.provider.xar");
      default -> providerId == null || providerId.isBlank() ? "" : providerId;
    };
  }

  private static Window resolveOwner(Component parent) {
    return DialogUi.resolveOwner(parent);
  }

  /**
   * Written by the button, mouse, key and escape handlers, and read by show() once setVisible
   * returns.
   */
  private static final class ResultHolder {
    private FavoriteLocation favorite;
  }

  private static final class FavoriteRenderer extends DefaultListCellRenderer {
    private final int currentIndex;

    private FavoriteRenderer(int currentIndex) {
      this.currentIndex = currentIndex;
    }

    @Override
    public Component getListCellRendererComponent(
        JList<?> list,
        Object value,
        int index,
        boolean isSelected,
        boolean cellHasFocus) {
      // One renderer instance paints every row, so the super call resets colors and text, and the
      // tooltip is cleared so no value carries over from an earlier row.
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      setToolTipText(null);
      if (value instanceof FavoriteLocation favorite) {
        // Both parts are escaped so characters such as "<" in a path show literally instead of
        // being read as HTML.
        setText(
            "<html>"
                + escapeHtml(favorite.displayPath())
                + "<br><span style='font-size:small;'>"
                + escapeHtml(secondaryText(favorite, index == currentIndex))
                + "</span></html>");
        setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
      }
      return this;
    }
  }

  private static String escapeHtml(String text) {
    // Null text renders as an empty string.
    if (text == null) {
      return "";
    }
    // "&" is replaced first; otherwise the "&" inside "&lt;" and "&gt;" would be escaped again.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
