/*
 * Shows a structured document as a tree beside a read-only text area that holds the pretty text of
 * the selected node, with a toolbar for search, expand and collapse, and a footer for info, path
 * and encoding. The constructor turns the StructuredNode hierarchy recursively into Swing tree
 * nodes, records all of them in preorder in a flat list, and then selects the root. Each selection
 * change refreshes the pretty area, path label and info label from the StructuredNode inside the
 * selected tree node. Search walks the flat list cyclically and remembers the last pattern and
 * match index, so repeating a search moves on to the next match.
 */
package com.vd.txviewer.structure;

import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.swing.InvisibleCaret;
import com.vd.txviewer.swing.ViewerActionBar;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.print.PrintTargetProvider;
import com.vd.tyrix.print.SwingPrintTargets;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Shared tree plus pretty source pane for structured text formats.
 */
public final class TxStructuredDocumentViewerPane extends JPanel implements ViewerFocusTarget, PrintTargetProvider {
    private final ViewerMessages messages;
    private final JTree tree;
    private final JTextArea prettyArea = new JTextArea();
    private final JTextField searchField = new JTextField(18);
    private final JLabel pathLabel = new JLabel();
    private final JLabel infoLabel = new JLabel();
    private final JLabel encodingLabel = new JLabel();
    /**
     * Preorder list of every tree node, filled once by the constructor; findText indexes into it,
     * so this order is the order in which matches are visited.
     */
    private final List<DefaultMutableTreeNode> searchableNodes = new ArrayList<>();

    /**
     * Index into searchableNodes of the last match; -1 makes the first search of a remembered
     * pattern start at index 0.
     */
    private int lastSearchIndex = -1;
    /**
     * Empty patterns return before reaching any comparison, so this initial value never equals a
     * compared pattern.
     */
    private String lastSearchText = "";

    /**
     * Creates a structured document viewer.
     */
    public TxStructuredDocumentViewerPane(
            StructuredNode root,
            StructuredDocumentFormat format,
            ViewerSettings settings,
            ViewerMessages messages,
            String encodingDisplayName
    ) {
        super(new BorderLayout(0, 6));
        ViewerSettings effectiveSettings = settings == null ? ViewerSettings.defaults() : settings;
        this.messages = messages == null ? ViewerMessages.defaults() : messages;
        // A null root becomes a childless placeholder branch, so the tree, the search list and the
        // initial selection always have at least one node.
        DefaultMutableTreeNode rootNode = treeNode(root == null ? StructuredNode.branch("$", "$", java.util.List.of()) : root);
        this.tree = new JTree(new DefaultTreeModel(rootNode));
        tree.setRootVisible(true);
        tree.setShowsRootHandles(true);
        tree.setFont(new Font(effectiveSettings.fontFamily(), Font.PLAIN, effectiveSettings.fontSize()));
        prettyArea.setEditable(false);
        prettyArea.setCaret(new InvisibleCaret());
        prettyArea.setLineWrap(false);
        prettyArea.setFont(new Font(effectiveSettings.fontFamily(), Font.PLAIN, effectiveSettings.fontSize()));
        // Must run after the tree is built and before any search, because findText only sees nodes
        // collected here.
        collectSearchableNodes(rootNode);
        // Registers the selection listener before selectPath below, so the initial root selection
        // already fills the pretty area and labels.
        configureTree();
        add(toolbar(), BorderLayout.NORTH);
        add(content(), BorderLayout.CENTER);
        add(footer(format, encodingDisplayName), BorderLayout.SOUTH);
        // Runs last: the listener it triggers replaces the format name that footer put in the info
        // label with the root's scalar or child-count text.
        selectPath(new TreePath(rootNode.getPath()));
    }

    @Override
    public JComponent preferredFocusTarget() {
        return tree;
    }

    public int rowCount() {
        return tree.getRowCount();
    }

    public String selectedPathText() {
        return pathLabel.getText();
    }

    public String selectedPrettyText() {
        return prettyArea.getText();
    }

    public String infoText() {
        return infoLabel.getText();
    }

    public String encodingText() {
        return encodingLabel.getText();
    }

    public String selectedLabelText() {
        // Returns the user object's toString, or an empty string when the node has no user object.
        Object value = selectedNode().getUserObject();
        return value == null ? "" : value.toString();
    }

    @Override
    public Optional<PrintTarget> printTarget() {
        // Prints the pretty area, so the output is the text of whichever node is selected at the
        // time.
        return Optional.of(SwingPrintTargets.text(
                messages.text("txviewer.structure.print_title"),
                prettyArea
        ));
    }

    /**
     * Finds the next matching tree node.
     */
    public boolean findText(String text) {
        String pattern = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (pattern.isEmpty()) {
            focusSearchField();
            return false;
        }
        // Repeating the same pattern resumes after the last match; with 10 nodes and
        // lastSearchIndex 3, the search visits 4..9 and then wraps to 0..3, so a lone match is
        // found again. A new pattern starts at 0, the root.
        int start = pattern.equals(lastSearchText) ? lastSearchIndex + 1 : 0;
        // The list always holds at least the root, so the modulo below never divides by zero.
        for (int offset = 0; offset < searchableNodes.size(); offset++) {
            int index = (start + offset) % searchableNodes.size();
            DefaultMutableTreeNode node = searchableNodes.get(index);
            if (matches(node, pattern)) {
                lastSearchText = pattern;
                lastSearchIndex = index;
                selectPath(new TreePath(node.getPath()));
                return true;
            }
        }
        // On a miss the selection stays unchanged and lastSearchIndex is kept, so a later search
        // for the same text still starts after the previous hit.
        infoLabel.setText(messages.text("txviewer.structure.not_found"));
        lastSearchText = pattern;
        return false;
    }

    private JPanel toolbar() {
        JPanel toolbar = ViewerActionBar.panel();
        toolbar.add(new JLabel(messages.text("txviewer.structure.find") + " "));
        // Pressing Enter in the field and the Find Next button both call findText with the field's
        // current text.
        searchField.addActionListener(event -> findText(searchField.getText()));
        toolbar.add(searchField);
        toolbar.add(ViewerActionBar.button(messages.text("txviewer.structure.find_next"), () -> findText(searchField.getText())));
        toolbar.add(ViewerActionBar.separator());
        toolbar.add(ViewerActionBar.button(messages.text("txviewer.structure.expand_all"), this::expandAll));
        toolbar.add(ViewerActionBar.button(messages.text("txviewer.structure.collapse_all"), this::collapseAll));
        return toolbar;
    }

    private JComponent content() {
        JScrollPane treeScrollPane = new JScrollPane(tree);
        JScrollPane prettyScrollPane = new JScrollPane(prettyArea);
        prettyScrollPane.setBorder(BorderFactory.createTitledBorder(messages.text("txviewer.structure.pretty")));
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScrollPane, prettyScrollPane);
        // The tree gets 45% of any extra width when the split pane is resized.
        splitPane.setResizeWeight(0.45D);
        splitPane.setBorder(BorderFactory.createEmptyBorder());
        return splitPane;
    }

    private JComponent footer(StructuredDocumentFormat format, String encodingDisplayName) {
        JPanel footer = new JPanel(new BorderLayout(8, 0));
        footer.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        infoLabel.setText(format.displayName());
        footer.add(infoLabel, BorderLayout.WEST);
        footer.add(pathLabel, BorderLayout.CENTER);
        // A null or blank name falls back to a UTF-8 label.
        String safeEncoding = encodingDisplayName == null || encodingDisplayName.isBlank()
                ? "UTF-8"
                : encodingDisplayName;
        encodingLabel.setText(messages.text("txviewer.text.encoding", safeEncoding));
        footer.add(encodingLabel, BorderLayout.EAST);
        return footer;
    }

    private void configureTree() {
        tree.addTreeSelectionListener(this::selectionChanged);
        // Ctrl+F opens search only while the tree has focus; the same binding is added to the
        // pretty area below.
        tree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "txStructure.find");
        tree.getActionMap().put("txStructure.find", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                focusSearchField();
            }
        });
        prettyArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "txStructure.find");
        // Reuses the tree's action object, so both components run the same focus-search action.
        prettyArea.getActionMap().put("txStructure.find", tree.getActionMap().get("txStructure.find"));
    }

    private void selectionChanged(TreeSelectionEvent event) {
        DefaultMutableTreeNode node = selectedNode();
        StructuredNode structuredNode = structuredNode(node);
        pathLabel.setText(messages.text("txviewer.structure.path", structuredNode.path()));
        prettyArea.setText(structuredNode.prettyText());
        // Scrolls the new text back to the top; the caret is not painted, but its position still
        // decides the scroll.
        prettyArea.setCaretPosition(0);
        // Leaves show the scalar message, while branches show their direct child count.
        infoLabel.setText(node.getChildCount() == 0
                ? messages.text("txviewer.structure.scalar")
                : messages.text("txviewer.structure.children", node.getChildCount()));
    }

    /**
     * Falls back to the model root when nothing is selected, so callers always get a node.
     */
    private DefaultMutableTreeNode selectedNode() {
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath == null) {
            return (DefaultMutableTreeNode) tree.getModel().getRoot();
        }
        return (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
    }

    /**
     * For the root, the path itself is expanded; for any other node the parent is expanded, so the
     * node has a visible row before scrolling. Focus then moves to the tree, including after a
     * search from the field.
     */
    private void selectPath(TreePath path) {
        tree.setSelectionPath(path);
        TreePath parentPath = path.getParentPath();
        if (parentPath == null) {
            tree.expandPath(path);
        } else {
            tree.expandPath(parentPath);
        }
        tree.scrollPathToVisible(path);
        tree.requestFocusInWindow();
    }

    private void expandAll() {
        // getRowCount is read again on each pass, and expanding a row adds rows below it, so the
        // loop reaches each newly shown descendant and expands the whole tree.
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
    }

    private void collapseAll() {
        // Walks from the bottom so collapsing does not shift the rows still to be visited; it
        // stops before row 0, so the root stays expanded and its children stay visible.
        for (int row = tree.getRowCount() - 1; row > 0; row--) {
            tree.collapseRow(row);
        }
    }

    /**
     * Deferred with invokeLater so focus and selection are applied after the current event has
     * been handled.
     */
    private void focusSearchField() {
        SwingUtilities.invokeLater(() -> {
            searchField.requestFocusInWindow();
            searchField.selectAll();
        });
    }

    private boolean matches(DefaultMutableTreeNode node, String pattern) {
        return structuredNode(node).searchableText().contains(pattern);
    }

    /**
     * A user object that is not a StructuredTreeItem is wrapped as a scalar built from its string
     * form, so callers always get a StructuredNode.
     */
    private static StructuredNode structuredNode(DefaultMutableTreeNode node) {
        Object userObject = node.getUserObject();
        if (userObject instanceof StructuredTreeItem item) {
            return item.node();
        }
        return StructuredNode.scalar(String.valueOf(userObject), "", "");
    }

    /**
     * Recurses once per level of the source hierarchy and wraps each StructuredNode in a
     * StructuredTreeItem, which structuredNode later unwraps.
     */
    private DefaultMutableTreeNode treeNode(StructuredNode node) {
        DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(new StructuredTreeItem(node));
        for (StructuredNode child : node.children()) {
            treeNode.add(treeNode(child));
        }
        return treeNode;
    }

    private void collectSearchableNodes(DefaultMutableTreeNode rootNode) {
        Enumeration<TreeNode> nodes = rootNode.preorderEnumeration();
        while (nodes.hasMoreElements()) {
            searchableNodes.add((DefaultMutableTreeNode) nodes.nextElement());
        }
    }
}
