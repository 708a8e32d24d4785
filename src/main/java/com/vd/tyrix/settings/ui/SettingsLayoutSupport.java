/*
 * Builds the Swing pieces of settings pages: vertical pages, titled sections, label-and-editor
 * rows, hint labels, footers and outline borders, plus a scroll pane that wraps a page. Sections
 * and rows pad their bottoms with empty borders, and createSection strips that padding from the
 * last child of its body so stacked sections do not double the gap. Rows cap editor widths by
 * editor type and right-align the editors, unless the editor is a scroll pane or was marked with
 * preserveEditorWidth before the row is built. The scroll pane's view centers the page content
 * horizontally up to a maximum width and can stretch it to fill the viewport height.
 */
package com.vd.tyrix.settings.ui;

import com.vd.tyrix.i18n.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

final class SettingsLayoutSupport{
  /**
   * Client-property key set by preserveEditorWidth and read by applyEditorWidthHint; the
   * class-name prefix keeps it apart from other client properties.
   */
  private static final String PRESERVE_EDITOR_WIDTH_PROPERTY=SettingsLayoutSupport.class.getName()+".preserveEditorWidth";

  /**
   * Content width caps for normal and wide pages: the page grows with the viewport, but its
   * content is never laid out wider than these.
   */
  private static final int MAX_CONTENT_WIDTH=680;
  private static final int WIDE_CONTENT_WIDTH=860;
  private static final int SECTION_BODY_GAP=8;
  private static final int SECTION_BOTTOM_GAP=16;
  private static final int ROW_GAP=8;
  private static final int LABEL_WIDTH=300;
  private static final int FOOTER_TOP_GAP=6;
  /**
   * Per-type caps for editors that do not fill their row; each cap can only shrink an editor's
   * preferred width, never grow it.
   */
  private static final int TEXT_FIELD_MAX_WIDTH=340;
  private static final int COMBO_BOX_MAX_WIDTH=280;
  private static final int SPINNER_MAX_WIDTH=110;
  private static final int COMPOSITE_EDITOR_MAX_WIDTH=380;

  private SettingsLayoutSupport(){
  }

  static JPanel createPage(){
    JPanel page=new JPanel();
    page.setOpaque(false);
    page.setLayout(new BoxLayout(page,BoxLayout.Y_AXIS));
    return page;
  }

  static JScrollPane createPageScrollPane(Component content){
    return createPageScrollPane(content,MAX_CONTENT_WIDTH);
  }

  static JScrollPane createWidePageScrollPane(Component content){
    return createPageScrollPane(content,WIDE_CONTENT_WIDTH);
  }

  static JScrollPane createFillingPageScrollPane(Component content){
    return createPageScrollPane(content,MAX_CONTENT_WIDTH,true);
  }

  static JScrollPane createFillingWidePageScrollPane(Component content){
    return createPageScrollPane(content,WIDE_CONTENT_WIDTH,true);
  }

  static JScrollPane createPageScrollPane(Component content,int maxContentWidth){
    return createPageScrollPane(content,maxContentWidth,false);
  }

  /**
   * The view always tracks the viewport width and the horizontal bar is never shown, so content
   * fits the available width instead of scrolling sideways; trackViewportHeight lets short content
   * stretch to the viewport height.
   */
  static JScrollPane createPageScrollPane(Component content,int maxContentWidth,boolean trackViewportHeight){
    JScrollPane scrollPane=new JScrollPane(new ScrollablePage(content,maxContentWidth,trackViewportHeight));
    scrollPane.setBorder(null);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPane.getVerticalScrollBar().setUnitIncrement(16);
    return scrollPane;
  }

  /**
   * A null or blank descriptionKey leaves out both the description and its 4-pixel strut.
   */
  static JPanel createSection(String titleKey,String descriptionKey,JComponent body){
    JPanel section=createPage();
    section.setBorder(BorderFactory.createEmptyBorder(0,0,SECTION_BOTTOM_GAP,0));

    JLabel titleLabel=new JLabel(I18n.tr(titleKey));
    Font titleFont=titleLabel.getFont();
    // Bold, one point larger than the label's default font.
    titleLabel.setFont(titleFont.deriveFont(Font.BOLD,titleFont.getSize2D()+1F));
    titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
    section.add(titleLabel);

    if(descriptionKey!=null&&!descriptionKey.isBlank()){
      section.add(Box.createVerticalStrut(4));
      JLabel descriptionLabel=createHintLabel(I18n.tr(descriptionKey));
      section.add(descriptionLabel);
    }

    section.add(Box.createVerticalStrut(SECTION_BODY_GAP));
    // Must run before the body is added: a body whose last row carries the 8-pixel ROW_GAP border
    // would otherwise end with 8 + 16 pixels of space.
    trimTrailingVerticalGap(body);
    body.setAlignmentX(Component.LEFT_ALIGNMENT);
    section.add(body);
    return section;
  }

  static JPanel createFormColumn(){
    return createPage();
  }

  /**
   * labelKey is translated here; createFormRowLabel takes text that is already translated.
   */
  static JPanel createFormRow(String labelKey,JComponent editor){
    return createFormRowLabel(I18n.tr(labelKey),editor);
  }

  static JPanel createFormRowLabel(String labelText,JComponent editor){
    JPanel row=new JPanel(new BorderLayout(12,0));
    row.setOpaque(false);
    row.setAlignmentX(Component.LEFT_ALIGNMENT);
    row.setBorder(BorderFactory.createEmptyBorder(0,0,ROW_GAP,0));

    JLabel label=new JLabel(labelText);
    Dimension labelSize=label.getPreferredSize();
    // A fixed 300-pixel label width makes the editors in all rows of a column start at the same x;
    // the height stays the label's own.
    label.setPreferredSize(new Dimension(LABEL_WIDTH,labelSize.height));
    row.add(label,BorderLayout.WEST);

    JPanel editorHolder=new JPanel();
    editorHolder.setOpaque(false);
    editorHolder.setLayout(new BoxLayout(editorHolder,BoxLayout.X_AXIS));

    // Scroll-pane editors take the whole remaining width; other editors are capped by
    // applyEditorWidthHint and pushed to the right edge by the glue.
    boolean fillRow=editorShouldFillRow(editor);
    if(fillRow){
      editorHolder.add(editor);
    }
    else{
      // Right-align editors that keep a capped width
      applyEditorWidthHint(editor);
      editorHolder.add(Box.createHorizontalGlue());
      editorHolder.add(editor);
    }
    row.add(editorHolder,BorderLayout.CENTER);
    // Unbounded width but height pinned to the preferred height, so a vertical BoxLayout parent
    // widens rows but never makes them taller; the height is read once here, so later editor size
    // changes do not update it.
    row.setMaximumSize(new Dimension(Integer.MAX_VALUE,row.getPreferredSize().height));
    return row;
  }

  static JPanel createStandaloneRow(JComponent component){
    JPanel row=new JPanel(new BorderLayout());
    row.setOpaque(false);
    row.setAlignmentX(Component.LEFT_ALIGNMENT);
    row.setBorder(BorderFactory.createEmptyBorder(0,0,ROW_GAP,0));
    row.add(component,BorderLayout.CENTER);
    row.setMaximumSize(new Dimension(Integer.MAX_VALUE,row.getPreferredSize().height));
    return row;
  }

  /**
   * Must be called before the editor is passed to createFormRow, because the flag is only read
   * while the row is built; null is ignored.
   */
  static void preserveEditorWidth(JComponent editor){
    if(editor==null)return;
    editor.putClientProperty(PRESERVE_EDITOR_WIDTH_PROPERTY,Boolean.TRUE);
  }

  /**
   * Gives the size a text field would get in a form row, for callers that lay fields out
   * themselves; a null field yields 0 by 0. Example: a preferred 420 by 24 returns 340 by 24.
   */
  static Dimension textFieldEditorSize(JTextField field){
    Dimension preferred=field==null?new Dimension(0,0):field.getPreferredSize();
    return new Dimension(Math.min(preferred.width,TEXT_FIELD_MAX_WIDTH),preferred.height);
  }

  static JLabel createHintLabel(String text){
    // Null or blank text becomes a single space so the label keeps the height of one line; other
    // text is wrapped in html tags so it wraps and is rendered as HTML, so any markup in it takes
    // effect.
    JLabel label=new JLabel(text==null||text.isBlank()?" ":"<html>"+text+"</html>");
    label.setOpaque(false);
    Color foreground=UIManager.getColor("Label.disabledForeground");
    // When the look and feel has no such key, the label keeps its default colour.
    if(foreground!=null)label.setForeground(foreground);
    label.setAlignmentX(Component.LEFT_ALIGNMENT);
    return label;
  }

  /**
   * The matte border draws a one-pixel separator along the top, and the inner wrapper adds a
   * 6-pixel gap between that line and the content.
   */
  static JPanel createPageFooter(JComponent footerContent){
    JPanel footer=new JPanel(new BorderLayout());
    footer.setBorder(createPageFooterBorder());

    JPanel contentWrapper=new JPanel(new BorderLayout());
    contentWrapper.setOpaque(false);
    contentWrapper.setBorder(BorderFactory.createEmptyBorder(FOOTER_TOP_GAP,0,0,0));
    contentWrapper.add(footerContent,BorderLayout.CENTER);

    footer.add(contentWrapper,BorderLayout.CENTER);
    return footer;
  }

  static Border createPageFooterBorder(){
    return BorderFactory.createMatteBorder(1,0,0,0,resolveSeparatorColor());
  }

  static Border createOutlineBorder(){
    return BorderFactory.createLineBorder(resolveSeparatorColor());
  }

  private static boolean editorShouldFillRow(JComponent editor){
    return editor instanceof JScrollPane;
  }

  /**
   * Sets both preferred and maximum size, so BoxLayout neither widens the editor past the cap nor
   * stretches it. Example: a combo box preferring 320 pixels gets 280, while a spinner preferring
   * 80 keeps 80. Editors marked by preserveEditorWidth, and editors with a preferred width of zero
   * or less, are left unchanged.
   */
  private static void applyEditorWidthHint(JComponent editor){
    if(Boolean.TRUE.equals(editor.getClientProperty(PRESERVE_EDITOR_WIDTH_PROPERTY)))return;
    Dimension preferred=editor.getPreferredSize();
    int maxWidth;
    if(editor instanceof JTextField){
      maxWidth=Math.min(preferred.width,TEXT_FIELD_MAX_WIDTH);
    }
    else if(editor instanceof JComboBox){
      maxWidth=Math.min(preferred.width,COMBO_BOX_MAX_WIDTH);
    }
    else if(editor instanceof JSpinner){
      maxWidth=Math.min(preferred.width,SPINNER_MAX_WIDTH);
    }
    else{
      maxWidth=Math.min(preferred.width,COMPOSITE_EDITOR_MAX_WIDTH);
    }
    if(maxWidth<=0)return;
    Dimension limited=new Dimension(maxWidth,preferred.height);
    editor.setPreferredSize(limited);
    editor.setMaximumSize(limited);
  }

  /**
   * Tries the look and feel's separator colour, then its component border colour, then a darkened
   * panel background, and finally a translucent black with alpha 40.
   */
  private static Color resolveSeparatorColor(){
    Color color=UIManager.getColor("Separator.foreground");
    if(color!=null)return color;
    color=UIManager.getColor("Component.borderColor");
    if(color!=null)return color;
    color=UIManager.getColor("Panel.background");
    if(color!=null)return color.darker();
    return new Color(0,0,0,40);
  }

  // Drops the bottom padding of the body's last child so sections don't stack extra gaps
  private static void trimTrailingVerticalGap(JComponent body){
    // Only changes a JPanel body with at least one child whose last child is a JComponent with an
    // EmptyBorder and a positive bottom inset; the other three insets are kept.
    if(!(body instanceof JPanel panel)||panel.getComponentCount()==0)return;
    Component lastComponent=panel.getComponent(panel.getComponentCount()-1);
    if(!(lastComponent instanceof JComponent last))return;
    Border border=last.getBorder();
    if(!(border instanceof EmptyBorder))return;
    Insets insets=((EmptyBorder)border).getBorderInsets();
    if(insets.bottom<=0)return;
    last.setBorder(BorderFactory.createEmptyBorder(insets.top,insets.left,0,insets.right));
  }

  /**
   * View of the page scroll pane; it uses a null layout, and doLayout places the single content
   * child by hand.
   */
  private static final class ScrollablePage extends JPanel implements Scrollable{
    private static final Insets PAGE_INSETS=new Insets(8,12,12,12);

    private final Component content;
    private final int maxContentWidth;
    private final boolean trackViewportHeight;

    private ScrollablePage(Component content,int maxContentWidth,boolean trackViewportHeight){
      super(null);
      this.content=content;
      this.maxContentWidth=maxContentWidth;
      this.trackViewportHeight=trackViewportHeight;
      setOpaque(false);
      add(content);
    }

    // Centers the content horizontally, capped at maxContentWidth
    @Override
    public void doLayout(){
      Insets insets=effectiveInsets();
      int availableWidth=Math.max(0,getWidth()-insets.left-insets.right);
      int availableHeight=Math.max(0,getHeight()-insets.top-insets.bottom);
      // Example: a page 1000 wide with 12-pixel side insets leaves 976, so the content gets 680
      // and x = 12 + 148 = 160; when less than the cap is available, the content takes the whole
      // width at x = 12.
      int contentWidth=Math.min(maxContentWidth,availableWidth);
      Dimension preferred=content.getPreferredSize();
      int x=insets.left+Math.max(0,(availableWidth-contentWidth)/2);
      // When tracking, the content is at least as tall as the area inside the insets so filling
      // layouts can use the space; it can still be taller, which makes the page scroll.
      int contentHeight=trackViewportHeight?Math.max(preferred.height,availableHeight):preferred.height;
      content.setBounds(x,insets.top,contentWidth,contentHeight);
    }

    @Override
    public Dimension getPreferredSize(){
      Insets insets=effectiveInsets();
      Dimension preferred=content.getPreferredSize();
      // Width is the capped content width plus insets, so the page never asks for more than
      // maxContentWidth plus 24 pixels; height is the full content height plus insets.
      return new Dimension(Math.min(maxContentWidth,preferred.width)+insets.left+insets.right,preferred.height+insets.top+insets.bottom);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize(){
      return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect,int orientation,int direction){
      return 16;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect,int orientation,int direction){
      // Half the visible height, but at least 32 pixels.
      return Math.max(32,visibleRect.height/2);
    }

    @Override
    public boolean getScrollableTracksViewportWidth(){
      // Keeps the page exactly as wide as the viewport, which is why the horizontal scroll bar can
      // be turned off.
      return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight(){
      // Stretches to the viewport only while the viewport is taller than the page's preferred
      // height; otherwise the page keeps its preferred height and scrolls.
      return trackViewportHeight&&getParent()!=null&&getParent().getHeight()>getPreferredSize().height;
    }

    private Insets effectiveInsets(){
      Insets insets=getInsets();
      // Adds the fixed page padding (8 on top, 12 on the other sides) to any border insets.
      return new Insets(insets.top+PAGE_INSETS.top,insets.left+PAGE_INSETS.left,insets.bottom+PAGE_INSETS.bottom,insets.right+PAGE_INSETS.right);
    }
  }
}
