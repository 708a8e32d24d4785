/*
 * Holds one complete palette of hex color strings for Swing widgets as an immutable record. The
 * widgets covered are menu bars, menus, popups, scroll bars, spinners, sliders, progress bars,
 * tooltips, tabbed and split panes, file and color choosers, check boxes and radio buttons. Two
 * sets of public constants give a dark and a light value for every component, and darkDefaults()
 * and lightDefaults() pass one set, in declaration order, into the canonical constructor. The
 * compact constructor sends each incoming value through hex(), together with the matching dark
 * constant as fallback. Whatever ColorSettingsSupport.normalizeHex returns is what the accessors,
 * equals and hashCode then see.
 */
package com.vd.tyrix.settings.model;

/**
 * Every component is a String and is matched by position only. The order here, the order of
 * assignments in the compact constructor and the argument order in both factories must stay
 * aligned. Swapping two components still compiles, but it silently exchanges their colors for
 * every caller that builds the record positionally. Adding a component means adding a
 * DEFAULT_DARK_ and a DEFAULT_LIGHT_ constant, an assignment in the compact constructor, and an
 * argument in each factory at the same position. Changing one color of an existing instance means
 * constructing a new instance with every component supplied.
 */
public record SwingComponentColors(
        String menuBarBackgroundHex,
        String menuBarForegroundHex,
        String menuBarSelectionBackgroundHex,
        String menuBarSelectionForegroundHex,
        String menuBarHoverBackgroundHex,
        String menuBarBorderColorHex,
        String scrollBarTrackHex,
        String scrollBarThumbHex,
        String scrollBarHoverThumbHex,
        String scrollBarPressedThumbHex,
        String scrollBarHoverTrackHex,
        String scrollBarPressedTrackHex,
        String scrollBarButtonBackgroundHex,
        String scrollBarButtonArrowHex,
        String spinnerBackgroundHex,
        String spinnerForegroundHex,
        String spinnerDisabledBackgroundHex,
        String spinnerDisabledForegroundHex,
        String spinnerButtonBackgroundHex,
        String spinnerButtonArrowHex,
        String spinnerButtonDisabledArrowHex,
        String spinnerButtonSeparatorHex,
        String sliderTrackHex,
        String sliderTrackValueHex,
        String sliderThumbHex,
        String sliderThumbBorderHex,
        String sliderTickHex,
        String sliderFocusHex,
        String sliderDisabledTrackHex,
        String sliderDisabledThumbHex,
        String progressBarBackgroundHex,
        String progressBarForegroundHex,
        String progressBarSelectionBackgroundHex,
        String progressBarSelectionForegroundHex,
        String toolTipBackgroundHex,
        String toolTipForegroundHex,
        String toolTipBorderColorHex,
        String tabbedPaneBackgroundHex,
        String tabbedPaneForegroundHex,
        String tabbedPaneTabAreaBackgroundHex,
        String tabbedPaneSelectedBackgroundHex,
        String tabbedPaneSelectedForegroundHex,
        String tabbedPaneHoverBackgroundHex,
        String tabbedPaneFocusBackgroundHex,
        String tabbedPaneUnderlineHex,
        String tabbedPaneInactiveUnderlineHex,
        String tabbedPaneContentAreaColorHex,
        String tabbedPaneSeparatorColorHex,
        String tabbedPaneDisabledForegroundHex,
        String splitPaneBackgroundHex,
        String splitPaneDividerColorHex,
        String splitPaneGripColorHex,
        String fileChooserBackgroundHex,
        String fileChooserForegroundHex,
        String fileChooserSelectionBackgroundHex,
        String fileChooserSelectionForegroundHex,
        String colorChooserBackgroundHex,
        String colorChooserForegroundHex,
        String colorChooserSwatchColorHex,
        String menuBackgroundHex,
        String menuForegroundHex,
        String menuSelectionBackgroundHex,
        String menuSelectionForegroundHex,
        String menuDisabledForegroundHex,
        String menuCheckmarkHex,
        String menuDisabledCheckmarkHex,
        String menuSeparatorHex,
        String popupMenuBackgroundHex,
        String popupMenuBorderColorHex,
        String popupMenuScrollArrowHex,
        String popupMenuHoverScrollArrowBackgroundHex,
        String checkBoxForegroundHex,
        String checkBoxDisabledForegroundHex,
        String checkBoxIconBackgroundHex,
        String checkBoxIconBorderHex,
        String checkBoxIconSelectedBackgroundHex,
        String checkBoxIconSelectedBorderHex,
        String checkBoxIconCheckmarkHex,
        String checkBoxIconDisabledBackgroundHex,
        String checkBoxIconDisabledBorderHex,
        String checkBoxIconDisabledCheckmarkHex,
        String checkBoxIconFocusedBackgroundHex,
        String checkBoxIconFocusBorderHex,
        String checkBoxIconHoverBackgroundHex,
        String checkBoxIconHoverBorderHex,
        String checkBoxIconPressedBackgroundHex,
        String checkBoxIconPressedBorderHex,
        String radioButtonForegroundHex,
        String radioButtonDisabledForegroundHex,
        String radioButtonIconBackgroundHex,
        String radioButtonIconBorderHex,
        String radioButtonIconSelectedBackgroundHex,
        String radioButtonIconSelectedBorderHex,
        String radioButtonIconCenterHex,
        String radioButtonIconDisabledBackgroundHex,
        String radioButtonIconDisabledBorderHex,
        String radioButtonIconDisabledCenterHex,
        String radioButtonIconFocusedBackgroundHex,
        String radioButtonIconFocusBorderHex,
        String radioButtonIconHoverBackgroundHex,
        String radioButtonIconHoverBorderHex,
        String radioButtonIconPressedBackgroundHex,
        String radioButtonIconPressedBorderHex
) {
    // Each constant in the dark palette plays two roles. It is the value darkDefaults() passes for
    // the component with the matching name. It is also the fallback the compact constructor hands
    // to hex() for that component, so these values are consulted whenever any instance is built,
    // including light ones. Across this block, plain foregrounds are #F0F0F0, plain border and
    // separator values are #424242, and every DISABLED_FOREGROUND is #8A8A8A.
    public static final String DEFAULT_DARK_MENU_BAR_BACKGROUND_HEX = "#1E1E1E";
    public static final String DEFAULT_DARK_MENU_BAR_FOREGROUND_HEX = "#F0F0F0";
    // The selection pair #0054CC background with #FFFFFF text recurs for the menu bar, the file
    // chooser and the menu. The light set repeats it unchanged for those same three, so selected
    // items carry identical default values under both palettes.
    public static final String DEFAULT_DARK_MENU_BAR_SELECTION_BACKGROUND_HEX = "#0054CC";
    public static final String DEFAULT_DARK_MENU_BAR_SELECTION_FOREGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_DARK_MENU_BAR_HOVER_BACKGROUND_HEX = "#2A3444";
    public static final String DEFAULT_DARK_MENU_BAR_BORDER_COLOR_HEX = "#424242";
    public static final String DEFAULT_DARK_SCROLL_BAR_TRACK_HEX = "#242424";
    // Thumb values step up by 0x10 per channel as interaction increases: #545454 at rest, #646464
    // on hover, #747474 when pressed. The light set runs the other way, #C8C8C8 to #B8B8B8 to
    // #A8A8A8. In both palettes the pressed thumb is therefore the value farthest from its resting
    // track color.
    public static final String DEFAULT_DARK_SCROLL_BAR_THUMB_HEX = "#545454";
    public static final String DEFAULT_DARK_SCROLL_BAR_HOVER_THUMB_HEX = "#646464";
    public static final String DEFAULT_DARK_SCROLL_BAR_PRESSED_THUMB_HEX = "#747474";
    // Track hover and pressed shades raise the resting #242424 by 7 and then 12 per channel,
    // giving #2B2B2B and #303030 (0x24 = 36, 0x2B = 43, 0x30 = 48). The button background reuses
    // the resting track value #242424 unchanged.
    public static final String DEFAULT_DARK_SCROLL_BAR_HOVER_TRACK_HEX = "#2B2B2B";
    public static final String DEFAULT_DARK_SCROLL_BAR_PRESSED_TRACK_HEX = "#303030";
    public static final String DEFAULT_DARK_SCROLL_BAR_BUTTON_BACKGROUND_HEX = "#242424";
    public static final String DEFAULT_DARK_SCROLL_BAR_BUTTON_ARROW_HEX = "#8A8A8A";
    // The spinner body and its buttons share one background, #1F1F1F. The arrow matches the text
    // at #F0F0F0, and the disabled text and disabled arrow share #8A8A8A. Each of these pairs
    // holds equal values in both palettes, so editing one member alone breaks a match the defaults
    // otherwise keep.
    public static final String DEFAULT_DARK_SPINNER_BACKGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_DARK_SPINNER_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_SPINNER_DISABLED_BACKGROUND_HEX = "#222222";
    public static final String DEFAULT_DARK_SPINNER_DISABLED_FOREGROUND_HEX = "#8A8A8A";
    public static final String DEFAULT_DARK_SPINNER_BUTTON_BACKGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_DARK_SPINNER_BUTTON_ARROW_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_SPINNER_BUTTON_DISABLED_ARROW_HEX = "#8A8A8A";
    public static final String DEFAULT_DARK_SPINNER_BUTTON_SEPARATOR_HEX = "#424242";
    // The track value, the thumb and the thumb border all use the dark accent #3B82F6. The
    // disabled track and the disabled thumb are both #333333, so by default a disabled slider's
    // track and thumb carry the same value.
    public static final String DEFAULT_DARK_SLIDER_TRACK_HEX = "#494949";
    public static final String DEFAULT_DARK_SLIDER_TRACK_VALUE_HEX = "#3B82F6";
    public static final String DEFAULT_DARK_SLIDER_THUMB_HEX = "#3B82F6";
    public static final String DEFAULT_DARK_SLIDER_THUMB_BORDER_HEX = "#3B82F6";
    public static final String DEFAULT_DARK_SLIDER_TICK_HEX = "#8A8A8A";
    // The focus value #2E4774 is distinct from every tab and check-box tint in this block. Only
    // the slider uses it.
    public static final String DEFAULT_DARK_SLIDER_FOCUS_HEX = "#2E4774";
    public static final String DEFAULT_DARK_SLIDER_DISABLED_TRACK_HEX = "#333333";
    public static final String DEFAULT_DARK_SLIDER_DISABLED_THUMB_HEX = "#333333";
    // The background #383838 is paired with the accent #3B82F6 as the filled foreground. This
    // matches the slider's track-and-value pairing in spirit, but the background values differ
    // (#383838 here, #494949 for the slider track).
    public static final String DEFAULT_DARK_PROGRESS_BAR_BACKGROUND_HEX = "#383838";
    public static final String DEFAULT_DARK_PROGRESS_BAR_FOREGROUND_HEX = "#3B82F6";
    // The selection pair is inverted relative to the rest of the dark set: a light #F0F0F0
    // background with near-black #181818 text. It mirrors the light set's #1F1F1F background with
    // #FFFFFF text.
    public static final String DEFAULT_DARK_PROGRESS_BAR_SELECTION_BACKGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_PROGRESS_BAR_SELECTION_FOREGROUND_HEX = "#181818";
    // #171717 is the lowest background value in the dark block, below the #1E1E1E menu bar and tab
    // strip and the #242424 panes. The tooltip text and border follow the shared #F0F0F0 and
    // #424242 values.
    public static final String DEFAULT_DARK_TOOL_TIP_BACKGROUND_HEX = "#171717";
    public static final String DEFAULT_DARK_TOOL_TIP_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_TOOL_TIP_BORDER_COLOR_HEX = "#424242";
    // In the dark set the pane background #242424 differs from the tab strip #1E1E1E. The light
    // set uses #F5F5F5 for both.
    public static final String DEFAULT_DARK_TABBED_PANE_BACKGROUND_HEX = "#242424";
    public static final String DEFAULT_DARK_TABBED_PANE_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_TABBED_PANE_TAB_AREA_BACKGROUND_HEX = "#1E1E1E";
    // Interactive tab states get three distinct tints: hover #263040, selected #29384F, focus
    // #30405A. The selected value #29384F is reused as the popup menu's hovered scroll-arrow
    // background.
    public static final String DEFAULT_DARK_TABBED_PANE_SELECTED_BACKGROUND_HEX = "#29384F";
    public static final String DEFAULT_DARK_TABBED_PANE_SELECTED_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_TABBED_PANE_HOVER_BACKGROUND_HEX = "#263040";
    public static final String DEFAULT_DARK_TABBED_PANE_FOCUS_BACKGROUND_HEX = "#30405A";
    // The active underline uses the accent #3B82F6. The inactive underline, the content area and
    // the separator share the plain border value #424242.
    public static final String DEFAULT_DARK_TABBED_PANE_UNDERLINE_HEX = "#3B82F6";
    public static final String DEFAULT_DARK_TABBED_PANE_INACTIVE_UNDERLINE_HEX = "#424242";
    public static final String DEFAULT_DARK_TABBED_PANE_CONTENT_AREA_COLOR_HEX = "#424242";
    public static final String DEFAULT_DARK_TABBED_PANE_SEPARATOR_COLOR_HEX = "#424242";
    public static final String DEFAULT_DARK_TABBED_PANE_DISABLED_FOREGROUND_HEX = "#8A8A8A";
    // The divider and the grip both use the border value #424242, so the grip has no contrast
    // against the divider in the default palette.
    public static final String DEFAULT_DARK_SPLIT_PANE_BACKGROUND_HEX = "#242424";
    public static final String DEFAULT_DARK_SPLIT_PANE_DIVIDER_COLOR_HEX = "#424242";
    public static final String DEFAULT_DARK_SPLIT_PANE_GRIP_COLOR_HEX = "#424242";
    // The file chooser background #242424 equals the tabbed pane, split pane, color chooser, menu,
    // popup menu and scroll-bar track backgrounds in this set.
    public static final String DEFAULT_DARK_FILE_CHOOSER_BACKGROUND_HEX = "#242424";
    public static final String DEFAULT_DARK_FILE_CHOOSER_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_FILE_CHOOSER_SELECTION_BACKGROUND_HEX = "#0054CC";
    public static final String DEFAULT_DARK_FILE_CHOOSER_SELECTION_FOREGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_DARK_COLOR_CHOOSER_BACKGROUND_HEX = "#242424";
    public static final String DEFAULT_DARK_COLOR_CHOOSER_FOREGROUND_HEX = "#F0F0F0";
    // The swatch default #1F1F1F is the same value as the spinner background and the check-box and
    // radio-button icon backgrounds.
    public static final String DEFAULT_DARK_COLOR_CHOOSER_SWATCH_COLOR_HEX = "#1F1F1F";
    public static final String DEFAULT_DARK_MENU_BACKGROUND_HEX = "#242424";
    public static final String DEFAULT_DARK_MENU_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_MENU_SELECTION_BACKGROUND_HEX = "#0054CC";
    public static final String DEFAULT_DARK_MENU_SELECTION_FOREGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_DARK_MENU_DISABLED_FOREGROUND_HEX = "#8A8A8A";
    // Menu checkmarks use the accent #3B82F6. The disabled checkmark #667085 is shared with the
    // check-box disabled checkmark and the radio-button disabled center.
    public static final String DEFAULT_DARK_MENU_CHECKMARK_HEX = "#3B82F6";
    public static final String DEFAULT_DARK_MENU_DISABLED_CHECKMARK_HEX = "#667085";
    public static final String DEFAULT_DARK_MENU_SEPARATOR_HEX = "#424242";
    // The popup menu background and border repeat the menu's #242424 and the common #424242. The
    // scroll arrow matches the plain foreground #F0F0F0.
    public static final String DEFAULT_DARK_POPUP_MENU_BACKGROUND_HEX = "#242424";
    public static final String DEFAULT_DARK_POPUP_MENU_BORDER_COLOR_HEX = "#424242";
    public static final String DEFAULT_DARK_POPUP_MENU_SCROLL_ARROW_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_POPUP_MENU_HOVER_SCROLL_ARROW_BACKGROUND_HEX = "#29384F";
    // In both palettes every check-box constant is matched value for value by a radio-button
    // constant below, with CHECKMARK pairing with CENTER. Changing one widget's default without
    // the other makes the two diverge.
    public static final String DEFAULT_DARK_CHECK_BOX_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_CHECK_BOX_DISABLED_FOREGROUND_HEX = "#8A8A8A";
    public static final String DEFAULT_DARK_CHECK_BOX_ICON_BACKGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_DARK_CHECK_BOX_ICON_BORDER_HEX = "#424242";
    // The selected icon background equals the plain icon background #1F1F1F. The selected state
    // therefore differs from the plain one only in its border value, #3B82F6 instead of #424242.
    public static final String DEFAULT_DARK_CHECK_BOX_ICON_SELECTED_BACKGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_DARK_CHECK_BOX_ICON_SELECTED_BORDER_HEX = "#3B82F6";
    public static final String DEFAULT_DARK_CHECK_BOX_ICON_CHECKMARK_HEX = "#3B82F6";
    // The disabled icon background #222222 is also the spinner's disabled background. The disabled
    // border #343434 sits between that background and the enabled border #424242.
    public static final String DEFAULT_DARK_CHECK_BOX_ICON_DISABLED_BACKGROUND_HEX = "#222222";
    public static final String DEFAULT_DARK_CHECK_BOX_ICON_DISABLED_BORDER_HEX = "#343434";
    public static final String DEFAULT_DARK_CHECK_BOX_ICON_DISABLED_CHECKMARK_HEX = "#667085";
    // Focused, hover and pressed states each get their own background (#25344D, #233047, #283B58).
    // All three use the accent #3B82F6 as their border.
    public static final String DEFAULT_DARK_CHECK_BOX_ICON_FOCUSED_BACKGROUND_HEX = "#25344D";
    public static final String DEFAULT_DARK_CHECK_BOX_ICON_FOCUS_BORDER_HEX = "#3B82F6";
    public static final String DEFAULT_DARK_CHECK_BOX_ICON_HOVER_BACKGROUND_HEX = "#233047";
    public static final String DEFAULT_DARK_CHECK_BOX_ICON_HOVER_BORDER_HEX = "#3B82F6";
    public static final String DEFAULT_DARK_CHECK_BOX_ICON_PRESSED_BACKGROUND_HEX = "#283B58";
    public static final String DEFAULT_DARK_CHECK_BOX_ICON_PRESSED_BORDER_HEX = "#3B82F6";
    // The radio-button defaults repeat the check-box values above one for one, so the two widgets
    // share defaults in every state.
    public static final String DEFAULT_DARK_RADIO_BUTTON_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_RADIO_BUTTON_DISABLED_FOREGROUND_HEX = "#8A8A8A";
    public static final String DEFAULT_DARK_RADIO_BUTTON_ICON_BACKGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_DARK_RADIO_BUTTON_ICON_BORDER_HEX = "#424242";
    public static final String DEFAULT_DARK_RADIO_BUTTON_ICON_SELECTED_BACKGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_DARK_RADIO_BUTTON_ICON_SELECTED_BORDER_HEX = "#3B82F6";
    // The center value #3B82F6 plays the same role as the check-box checkmark and holds the same
    // value.
    public static final String DEFAULT_DARK_RADIO_BUTTON_ICON_CENTER_HEX = "#3B82F6";
    public static final String DEFAULT_DARK_RADIO_BUTTON_ICON_DISABLED_BACKGROUND_HEX = "#222222";
    public static final String DEFAULT_DARK_RADIO_BUTTON_ICON_DISABLED_BORDER_HEX = "#343434";
    public static final String DEFAULT_DARK_RADIO_BUTTON_ICON_DISABLED_CENTER_HEX = "#667085";
    public static final String DEFAULT_DARK_RADIO_BUTTON_ICON_FOCUSED_BACKGROUND_HEX = "#25344D";
    public static final String DEFAULT_DARK_RADIO_BUTTON_ICON_FOCUS_BORDER_HEX = "#3B82F6";
    public static final String DEFAULT_DARK_RADIO_BUTTON_ICON_HOVER_BACKGROUND_HEX = "#233047";
    public static final String DEFAULT_DARK_RADIO_BUTTON_ICON_HOVER_BORDER_HEX = "#3B82F6";
    public static final String DEFAULT_DARK_RADIO_BUTTON_ICON_PRESSED_BACKGROUND_HEX = "#283B58";
    public static final String DEFAULT_DARK_RADIO_BUTTON_ICON_PRESSED_BORDER_HEX = "#3B82F6";

    // The light palette is read only by lightDefaults(). The compact constructor never uses these
    // constants, so the fallback hex() applies for a light-based instance is the dark constant of
    // the same name, not the value here. Across this block, plain foregrounds are #1F1F1F, plain
    // border and separator values are #D6D6D6, and every DISABLED_FOREGROUND is #737373.
    public static final String DEFAULT_LIGHT_MENU_BAR_BACKGROUND_HEX = "#F5F5F5";
    public static final String DEFAULT_LIGHT_MENU_BAR_FOREGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_MENU_BAR_SELECTION_BACKGROUND_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_MENU_BAR_SELECTION_FOREGROUND_HEX = "#FFFFFF";
    // The hover value #E5EEF9 is distinct from the tab hover (#EDEDED) and the check-box hover
    // (#EDF4FF). Only the menu bar uses it.
    public static final String DEFAULT_LIGHT_MENU_BAR_HOVER_BACKGROUND_HEX = "#E5EEF9";
    public static final String DEFAULT_LIGHT_MENU_BAR_BORDER_COLOR_HEX = "#D6D6D6";
    public static final String DEFAULT_LIGHT_SCROLL_BAR_TRACK_HEX = "#F5F5F5";
    public static final String DEFAULT_LIGHT_SCROLL_BAR_THUMB_HEX = "#C8C8C8";
    public static final String DEFAULT_LIGHT_SCROLL_BAR_HOVER_THUMB_HEX = "#B8B8B8";
    public static final String DEFAULT_LIGHT_SCROLL_BAR_PRESSED_THUMB_HEX = "#A8A8A8";
    // The track hover and pressed shades lower the resting #F5F5F5 by 9 per channel at each step:
    // #ECECEC, then #E3E3E3 (0xF5 = 245, 0xEC = 236, 0xE3 = 227). The button background keeps the
    // resting track value.
    public static final String DEFAULT_LIGHT_SCROLL_BAR_HOVER_TRACK_HEX = "#ECECEC";
    public static final String DEFAULT_LIGHT_SCROLL_BAR_PRESSED_TRACK_HEX = "#E3E3E3";
    public static final String DEFAULT_LIGHT_SCROLL_BAR_BUTTON_BACKGROUND_HEX = "#F5F5F5";
    public static final String DEFAULT_LIGHT_SCROLL_BAR_BUTTON_ARROW_HEX = "#737373";
    // The spinner body and its buttons are both #FFFFFF, and the arrow matches the text at
    // #1F1F1F. The disabled background #F2F2F2 is shared with the check-box and radio-button
    // disabled icon backgrounds.
    public static final String DEFAULT_LIGHT_SPINNER_BACKGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_SPINNER_FOREGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_SPINNER_DISABLED_BACKGROUND_HEX = "#F2F2F2";
    public static final String DEFAULT_LIGHT_SPINNER_DISABLED_FOREGROUND_HEX = "#737373";
    public static final String DEFAULT_LIGHT_SPINNER_BUTTON_BACKGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_SPINNER_BUTTON_ARROW_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_SPINNER_BUTTON_DISABLED_ARROW_HEX = "#737373";
    public static final String DEFAULT_LIGHT_SPINNER_BUTTON_SEPARATOR_HEX = "#D6D6D6";
    public static final String DEFAULT_LIGHT_SLIDER_TRACK_HEX = "#D8D8D8";
    // In the light set the accent is #0054CC, the same value as the selection background. The dark
    // set instead uses #3B82F6 as its accent and keeps #0054CC for selections only.
    public static final String DEFAULT_LIGHT_SLIDER_TRACK_VALUE_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_SLIDER_THUMB_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_SLIDER_THUMB_BORDER_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_SLIDER_TICK_HEX = "#737373";
    // The light focus value #B8D3FF is used only by the slider, as in the dark block.
    public static final String DEFAULT_LIGHT_SLIDER_FOCUS_HEX = "#B8D3FF";
    // The disabled track and the disabled thumb are both #E4E4E4, mirroring the dark set's shared
    // #333333.
    public static final String DEFAULT_LIGHT_SLIDER_DISABLED_TRACK_HEX = "#E4E4E4";
    public static final String DEFAULT_LIGHT_SLIDER_DISABLED_THUMB_HEX = "#E4E4E4";
    public static final String DEFAULT_LIGHT_PROGRESS_BAR_BACKGROUND_HEX = "#E5E5E5";
    public static final String DEFAULT_LIGHT_PROGRESS_BAR_FOREGROUND_HEX = "#0054CC";
    // The selection pair is inverted against the surrounding light values: a #1F1F1F background
    // with #FFFFFF text.
    public static final String DEFAULT_LIGHT_PROGRESS_BAR_SELECTION_BACKGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_PROGRESS_BAR_SELECTION_FOREGROUND_HEX = "#FFFFFF";
    // The tooltip background is #FFFFFF, lighter than the #F5F5F5 used by the menu bar and panes
    // in this set.
    public static final String DEFAULT_LIGHT_TOOL_TIP_BACKGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_TOOL_TIP_FOREGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_TOOL_TIP_BORDER_COLOR_HEX = "#D6D6D6";
    public static final String DEFAULT_LIGHT_TABBED_PANE_BACKGROUND_HEX = "#F5F5F5";
    public static final String DEFAULT_LIGHT_TABBED_PANE_FOREGROUND_HEX = "#1F1F1F";
    // The tab strip and the pane background share #F5F5F5 here, unlike the dark set.
    public static final String DEFAULT_LIGHT_TABBED_PANE_TAB_AREA_BACKGROUND_HEX = "#F5F5F5";
    // Selected #E9F1FF and focus #E0ECFF are tinted, while hover #EDEDED has equal channels. The
    // selected value is reused as the popup menu's hovered scroll-arrow background.
    public static final String DEFAULT_LIGHT_TABBED_PANE_SELECTED_BACKGROUND_HEX = "#E9F1FF";
    public static final String DEFAULT_LIGHT_TABBED_PANE_SELECTED_FOREGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_TABBED_PANE_HOVER_BACKGROUND_HEX = "#EDEDED";
    public static final String DEFAULT_LIGHT_TABBED_PANE_FOCUS_BACKGROUND_HEX = "#E0ECFF";
    // The underline uses the light accent #0054CC. The inactive underline, the content area and
    // the separator share the border value #D6D6D6.
    public static final String DEFAULT_LIGHT_TABBED_PANE_UNDERLINE_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_TABBED_PANE_INACTIVE_UNDERLINE_HEX = "#D6D6D6";
    public static final String DEFAULT_LIGHT_TABBED_PANE_CONTENT_AREA_COLOR_HEX = "#D6D6D6";
    public static final String DEFAULT_LIGHT_TABBED_PANE_SEPARATOR_COLOR_HEX = "#D6D6D6";
    public static final String DEFAULT_LIGHT_TABBED_PANE_DISABLED_FOREGROUND_HEX = "#737373";
    // The divider and the grip both use #D6D6D6, as their dark counterparts both use #424242.
    public static final String DEFAULT_LIGHT_SPLIT_PANE_BACKGROUND_HEX = "#F5F5F5";
    public static final String DEFAULT_LIGHT_SPLIT_PANE_DIVIDER_COLOR_HEX = "#D6D6D6";
    public static final String DEFAULT_LIGHT_SPLIT_PANE_GRIP_COLOR_HEX = "#D6D6D6";
    public static final String DEFAULT_LIGHT_FILE_CHOOSER_BACKGROUND_HEX = "#F5F5F5";
    public static final String DEFAULT_LIGHT_FILE_CHOOSER_FOREGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_FILE_CHOOSER_SELECTION_BACKGROUND_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_FILE_CHOOSER_SELECTION_FOREGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_COLOR_CHOOSER_BACKGROUND_HEX = "#F5F5F5";
    public static final String DEFAULT_LIGHT_COLOR_CHOOSER_FOREGROUND_HEX = "#1F1F1F";
    // The swatch default #FFFFFF equals the spinner and icon backgrounds in this set.
    public static final String DEFAULT_LIGHT_COLOR_CHOOSER_SWATCH_COLOR_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_MENU_BACKGROUND_HEX = "#F5F5F5";
    public static final String DEFAULT_LIGHT_MENU_FOREGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_MENU_SELECTION_BACKGROUND_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_MENU_SELECTION_FOREGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_MENU_DISABLED_FOREGROUND_HEX = "#737373";
    // The checkmark uses the light accent #0054CC. The disabled checkmark #8C96A3 is shared with
    // the check-box disabled checkmark and the radio-button disabled center.
    public static final String DEFAULT_LIGHT_MENU_CHECKMARK_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_MENU_DISABLED_CHECKMARK_HEX = "#8C96A3";
    public static final String DEFAULT_LIGHT_MENU_SEPARATOR_HEX = "#D6D6D6";
    public static final String DEFAULT_LIGHT_POPUP_MENU_BACKGROUND_HEX = "#F5F5F5";
    public static final String DEFAULT_LIGHT_POPUP_MENU_BORDER_COLOR_HEX = "#D6D6D6";
    public static final String DEFAULT_LIGHT_POPUP_MENU_SCROLL_ARROW_HEX = "#1F1F1F";
    // The hovered scroll-arrow background #E9F1FF equals the tabbed pane's selected background in
    // this set.
    public static final String DEFAULT_LIGHT_POPUP_MENU_HOVER_SCROLL_ARROW_BACKGROUND_HEX = "#E9F1FF";
    public static final String DEFAULT_LIGHT_CHECK_BOX_FOREGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_CHECK_BOX_DISABLED_FOREGROUND_HEX = "#737373";
    // The selected icon background equals the plain one, #FFFFFF. Selection changes only the
    // border, from #D6D6D6 to #0054CC.
    public static final String DEFAULT_LIGHT_CHECK_BOX_ICON_BACKGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_CHECK_BOX_ICON_BORDER_HEX = "#D6D6D6";
    public static final String DEFAULT_LIGHT_CHECK_BOX_ICON_SELECTED_BACKGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_CHECK_BOX_ICON_SELECTED_BORDER_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_CHECK_BOX_ICON_CHECKMARK_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_CHECK_BOX_ICON_DISABLED_BACKGROUND_HEX = "#F2F2F2";
    public static final String DEFAULT_LIGHT_CHECK_BOX_ICON_DISABLED_BORDER_HEX = "#D0D0D0";
    public static final String DEFAULT_LIGHT_CHECK_BOX_ICON_DISABLED_CHECKMARK_HEX = "#8C96A3";
    // Focused, hover and pressed backgrounds are #E6F0FF, #EDF4FF and #DFECFF. All three use the
    // accent #0054CC as their border, as the dark set does with #3B82F6.
    public static final String DEFAULT_LIGHT_CHECK_BOX_ICON_FOCUSED_BACKGROUND_HEX = "#E6F0FF";
    public static final String DEFAULT_LIGHT_CHECK_BOX_ICON_FOCUS_BORDER_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_CHECK_BOX_ICON_HOVER_BACKGROUND_HEX = "#EDF4FF";
    public static final String DEFAULT_LIGHT_CHECK_BOX_ICON_HOVER_BORDER_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_CHECK_BOX_ICON_PRESSED_BACKGROUND_HEX = "#DFECFF";
    public static final String DEFAULT_LIGHT_CHECK_BOX_ICON_PRESSED_BORDER_HEX = "#0054CC";
    // The light radio-button values repeat the light check-box values one for one, including
    // CENTER matching CHECKMARK.
    public static final String DEFAULT_LIGHT_RADIO_BUTTON_FOREGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_RADIO_BUTTON_DISABLED_FOREGROUND_HEX = "#737373";
    public static final String DEFAULT_LIGHT_RADIO_BUTTON_ICON_BACKGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_RADIO_BUTTON_ICON_BORDER_HEX = "#D6D6D6";
    public static final String DEFAULT_LIGHT_RADIO_BUTTON_ICON_SELECTED_BACKGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_RADIO_BUTTON_ICON_SELECTED_BORDER_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_RADIO_BUTTON_ICON_CENTER_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_RADIO_BUTTON_ICON_DISABLED_BACKGROUND_HEX = "#F2F2F2";
    public static final String DEFAULT_LIGHT_RADIO_BUTTON_ICON_DISABLED_BORDER_HEX = "#D0D0D0";
    public static final String DEFAULT_LIGHT_RADIO_BUTTON_ICON_DISABLED_CENTER_HEX = "#8C96A3";
    public static final String DEFAULT_LIGHT_RADIO_BUTTON_ICON_FOCUSED_BACKGROUND_HEX = "#E6F0FF";
    public static final String DEFAULT_LIGHT_RADIO_BUTTON_ICON_FOCUS_BORDER_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_RADIO_BUTTON_ICON_HOVER_BACKGROUND_HEX = "#EDF4FF";
    public static final String DEFAULT_LIGHT_RADIO_BUTTON_ICON_HOVER_BORDER_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_RADIO_BUTTON_ICON_PRESSED_BACKGROUND_HEX = "#DFECFF";
    public static final String DEFAULT_LIGHT_RADIO_BUTTON_ICON_PRESSED_BORDER_HEX = "#0054CC";

    // The compact canonical constructor runs for every instance, including both factories. It
    // reassigns each parameter before the implicit field assignment at the end, so each accessor
    // returns the result of hex() rather than the raw argument. Each component's fallback is its
    // DEFAULT_DARK_ constant, whichever palette the caller intended. Any exception thrown by the
    // normalizer propagates out and no instance is created.
    public SwingComponentColors {
        // Every line follows one pattern: component = hex(component, DEFAULT_DARK_ constant of the
        // same name). When adding or renaming a component, pair it with the matching constant. A
        // mismatched constant still compiles, since all are Strings, and would quietly supply
        // another widget's fallback.
        menuBarBackgroundHex = hex(menuBarBackgroundHex, DEFAULT_DARK_MENU_BAR_BACKGROUND_HEX);
        menuBarForegroundHex = hex(menuBarForegroundHex, DEFAULT_DARK_MENU_BAR_FOREGROUND_HEX);
        menuBarSelectionBackgroundHex = hex(menuBarSelectionBackgroundHex, DEFAULT_DARK_MENU_BAR_SELECTION_BACKGROUND_HEX);
        menuBarSelectionForegroundHex = hex(menuBarSelectionForegroundHex, DEFAULT_DARK_MENU_BAR_SELECTION_FOREGROUND_HEX);
        menuBarHoverBackgroundHex = hex(menuBarHoverBackgroundHex, DEFAULT_DARK_MENU_BAR_HOVER_BACKGROUND_HEX);
        menuBarBorderColorHex = hex(menuBarBorderColorHex, DEFAULT_DARK_MENU_BAR_BORDER_COLOR_HEX);
        scrollBarTrackHex = hex(scrollBarTrackHex, DEFAULT_DARK_SCROLL_BAR_TRACK_HEX);
        scrollBarThumbHex = hex(scrollBarThumbHex, DEFAULT_DARK_SCROLL_BAR_THUMB_HEX);
        scrollBarHoverThumbHex = hex(scrollBarHoverThumbHex, DEFAULT_DARK_SCROLL_BAR_HOVER_THUMB_HEX);
        scrollBarPressedThumbHex = hex(scrollBarPressedThumbHex, DEFAULT_DARK_SCROLL_BAR_PRESSED_THUMB_HEX);
        scrollBarHoverTrackHex = hex(scrollBarHoverTrackHex, DEFAULT_DARK_SCROLL_BAR_HOVER_TRACK_HEX);
        scrollBarPressedTrackHex = hex(scrollBarPressedTrackHex, DEFAULT_DARK_SCROLL_BAR_PRESSED_TRACK_HEX);
        scrollBarButtonBackgroundHex = hex(scrollBarButtonBackgroundHex, DEFAULT_DARK_SCROLL_BAR_BUTTON_BACKGROUND_HEX);
        scrollBarButtonArrowHex = hex(scrollBarButtonArrowHex, DEFAULT_DARK_SCROLL_BAR_BUTTON_ARROW_HEX);
        spinnerBackgroundHex = hex(spinnerBackgroundHex, DEFAULT_DARK_SPINNER_BACKGROUND_HEX);
        spinnerForegroundHex = hex(spinnerForegroundHex, DEFAULT_DARK_SPINNER_FOREGROUND_HEX);
        spinnerDisabledBackgroundHex = hex(spinnerDisabledBackgroundHex, DEFAULT_DARK_SPINNER_DISABLED_BACKGROUND_HEX);
        spinnerDisabledForegroundHex = hex(spinnerDisabledForegroundHex, DEFAULT_DARK_SPINNER_DISABLED_FOREGROUND_HEX);
        spinnerButtonBackgroundHex = hex(spinnerButtonBackgroundHex, DEFAULT_DARK_SPINNER_BUTTON_BACKGROUND_HEX);
        spinnerButtonArrowHex = hex(spinnerButtonArrowHex, DEFAULT_DARK_SPINNER_BUTTON_ARROW_HEX);
        spinnerButtonDisabledArrowHex = hex(spinnerButtonDisabledArrowHex, DEFAULT_DARK_SPINNER_BUTTON_DISABLED_ARROW_HEX);
        spinnerButtonSeparatorHex = hex(spinnerButtonSeparatorHex, DEFAULT_DARK_SPINNER_BUTTON_SEPARATOR_HEX);
        sliderTrackHex = hex(sliderTrackHex, DEFAULT_DARK_SLIDER_TRACK_HEX);
        sliderTrackValueHex = hex(sliderTrackValueHex, DEFAULT_DARK_SLIDER_TRACK_VALUE_HEX);
        // For example, a sliderThumbHex argument is replaced by hex(argument, "#3B82F6").
        // sliderThumbHex() then returns whatever normalizeHex produced for that pair.
        sliderThumbHex = hex(sliderThumbHex, DEFAULT_DARK_SLIDER_THUMB_HEX);
        sliderThumbBorderHex = hex(sliderThumbBorderHex, DEFAULT_DARK_SLIDER_THUMB_BORDER_HEX);
        sliderTickHex = hex(sliderTickHex, DEFAULT_DARK_SLIDER_TICK_HEX);
        sliderFocusHex = hex(sliderFocusHex, DEFAULT_DARK_SLIDER_FOCUS_HEX);
        sliderDisabledTrackHex = hex(sliderDisabledTrackHex, DEFAULT_DARK_SLIDER_DISABLED_TRACK_HEX);
        sliderDisabledThumbHex = hex(sliderDisabledThumbHex, DEFAULT_DARK_SLIDER_DISABLED_THUMB_HEX);
        progressBarBackgroundHex = hex(progressBarBackgroundHex, DEFAULT_DARK_PROGRESS_BAR_BACKGROUND_HEX);
        progressBarForegroundHex = hex(progressBarForegroundHex, DEFAULT_DARK_PROGRESS_BAR_FOREGROUND_HEX);
        progressBarSelectionBackgroundHex = hex(progressBarSelectionBackgroundHex, DEFAULT_DARK_PROGRESS_BAR_SELECTION_BACKGROUND_HEX);
        progressBarSelectionForegroundHex = hex(progressBarSelectionForegroundHex, DEFAULT_DARK_PROGRESS_BAR_SELECTION_FOREGROUND_HEX);
        toolTipBackgroundHex = hex(toolTipBackgroundHex, DEFAULT_DARK_TOOL_TIP_BACKGROUND_HEX);
        toolTipForegroundHex = hex(toolTipForegroundHex, DEFAULT_DARK_TOOL_TIP_FOREGROUND_HEX);
        toolTipBorderColorHex = hex(toolTipBorderColorHex, DEFAULT_DARK_TOOL_TIP_BORDER_COLOR_HEX);
        tabbedPaneBackgroundHex = hex(tabbedPaneBackgroundHex, DEFAULT_DARK_TABBED_PANE_BACKGROUND_HEX);
        tabbedPaneForegroundHex = hex(tabbedPaneForegroundHex, DEFAULT_DARK_TABBED_PANE_FOREGROUND_HEX);
        tabbedPaneTabAreaBackgroundHex = hex(tabbedPaneTabAreaBackgroundHex, DEFAULT_DARK_TABBED_PANE_TAB_AREA_BACKGROUND_HEX);
        tabbedPaneSelectedBackgroundHex = hex(tabbedPaneSelectedBackgroundHex, DEFAULT_DARK_TABBED_PANE_SELECTED_BACKGROUND_HEX);
        tabbedPaneSelectedForegroundHex = hex(tabbedPaneSelectedForegroundHex, DEFAULT_DARK_TABBED_PANE_SELECTED_FOREGROUND_HEX);
        tabbedPaneHoverBackgroundHex = hex(tabbedPaneHoverBackgroundHex, DEFAULT_DARK_TABBED_PANE_HOVER_BACKGROUND_HEX);
        tabbedPaneFocusBackgroundHex = hex(tabbedPaneFocusBackgroundHex, DEFAULT_DARK_TABBED_PANE_FOCUS_BACKGROUND_HEX);
        tabbedPaneUnderlineHex = hex(tabbedPaneUnderlineHex, DEFAULT_DARK_TABBED_PANE_UNDERLINE_HEX);
        tabbedPaneInactiveUnderlineHex = hex(tabbedPaneInactiveUnderlineHex, DEFAULT_DARK_TABBED_PANE_INACTIVE_UNDERLINE_HEX);
        tabbedPaneContentAreaColorHex = hex(tabbedPaneContentAreaColorHex, DEFAULT_DARK_TABBED_PANE_CONTENT_AREA_COLOR_HEX);
        tabbedPaneSeparatorColorHex = hex(tabbedPaneSeparatorColorHex, DEFAULT_DARK_TABBED_PANE_SEPARATOR_COLOR_HEX);
        tabbedPaneDisabledForegroundHex = hex(tabbedPaneDisabledForegroundHex, DEFAULT_DARK_TABBED_PANE_DISABLED_FOREGROUND_HEX);
        splitPaneBackgroundHex = hex(splitPaneBackgroundHex, DEFAULT_DARK_SPLIT_PANE_BACKGROUND_HEX);
        splitPaneDividerColorHex = hex(splitPaneDividerColorHex, DEFAULT_DARK_SPLIT_PANE_DIVIDER_COLOR_HEX);
        splitPaneGripColorHex = hex(splitPaneGripColorHex, DEFAULT_DARK_SPLIT_PANE_GRIP_COLOR_HEX);
        fileChooserBackgroundHex = hex(fileChooserBackgroundHex, DEFAULT_DARK_FILE_CHOOSER_BACKGROUND_HEX);
        fileChooserForegroundHex = hex(fileChooserForegroundHex, DEFAULT_DARK_FILE_CHOOSER_FOREGROUND_HEX);
        fileChooserSelectionBackgroundHex = hex(fileChooserSelectionBackgroundHex, DEFAULT_DARK_FILE_CHOOSER_SELECTION_BACKGROUND_HEX);
        fileChooserSelectionForegroundHex = hex(fileChooserSelectionForegroundHex, DEFAULT_DARK_FILE_CHOOSER_SELECTION_FOREGROUND_HEX);
        colorChooserBackgroundHex = hex(colorChooserBackgroundHex, DEFAULT_DARK_COLOR_CHOOSER_BACKGROUND_HEX);
        colorChooserForegroundHex = hex(colorChooserForegroundHex, DEFAULT_DARK_COLOR_CHOOSER_FOREGROUND_HEX);
        colorChooserSwatchColorHex = hex(colorChooserSwatchColorHex, DEFAULT_DARK_COLOR_CHOOSER_SWATCH_COLOR_HEX);
        menuBackgroundHex = hex(menuBackgroundHex, DEFAULT_DARK_MENU_BACKGROUND_HEX);
        menuForegroundHex = hex(menuForegroundHex, DEFAULT_DARK_MENU_FOREGROUND_HEX);
        menuSelectionBackgroundHex = hex(menuSelectionBackgroundHex, DEFAULT_DARK_MENU_SELECTION_BACKGROUND_HEX);
        menuSelectionForegroundHex = hex(menuSelectionForegroundHex, DEFAULT_DARK_MENU_SELECTION_FOREGROUND_HEX);
        menuDisabledForegroundHex = hex(menuDisabledForegroundHex, DEFAULT_DARK_MENU_DISABLED_FOREGROUND_HEX);
        menuCheckmarkHex = hex(menuCheckmarkHex, DEFAULT_DARK_MENU_CHECKMARK_HEX);
        menuDisabledCheckmarkHex = hex(menuDisabledCheckmarkHex, DEFAULT_DARK_MENU_DISABLED_CHECKMARK_HEX);
        menuSeparatorHex = hex(menuSeparatorHex, DEFAULT_DARK_MENU_SEPARATOR_HEX);
        popupMenuBackgroundHex = hex(popupMenuBackgroundHex, DEFAULT_DARK_POPUP_MENU_BACKGROUND_HEX);
        popupMenuBorderColorHex = hex(popupMenuBorderColorHex, DEFAULT_DARK_POPUP_MENU_BORDER_COLOR_HEX);
        popupMenuScrollArrowHex = hex(popupMenuScrollArrowHex, DEFAULT_DARK_POPUP_MENU_SCROLL_ARROW_HEX);
        popupMenuHoverScrollArrowBackgroundHex = hex(popupMenuHoverScrollArrowBackgroundHex, DEFAULT_DARK_POPUP_MENU_HOVER_SCROLL_ARROW_BACKGROUND_HEX);
        // The check-box and radio-button lines take fallbacks whose values are identical pair by
        // pair. The two widgets therefore also receive the same fallback values, not only the same
        // defaults.
        checkBoxForegroundHex = hex(checkBoxForegroundHex, DEFAULT_DARK_CHECK_BOX_FOREGROUND_HEX);
        checkBoxDisabledForegroundHex = hex(checkBoxDisabledForegroundHex, DEFAULT_DARK_CHECK_BOX_DISABLED_FOREGROUND_HEX);
        checkBoxIconBackgroundHex = hex(checkBoxIconBackgroundHex, DEFAULT_DARK_CHECK_BOX_ICON_BACKGROUND_HEX);
        checkBoxIconBorderHex = hex(checkBoxIconBorderHex, DEFAULT_DARK_CHECK_BOX_ICON_BORDER_HEX);
        checkBoxIconSelectedBackgroundHex = hex(checkBoxIconSelectedBackgroundHex, DEFAULT_DARK_CHECK_BOX_ICON_SELECTED_BACKGROUND_HEX);
        checkBoxIconSelectedBorderHex = hex(checkBoxIconSelectedBorderHex, DEFAULT_DARK_CHECK_BOX_ICON_SELECTED_BORDER_HEX);
        checkBoxIconCheckmarkHex = hex(checkBoxIconCheckmarkHex, DEFAULT_DARK_CHECK_BOX_ICON_CHECKMARK_HEX);
        checkBoxIconDisabledBackgroundHex = hex(checkBoxIconDisabledBackgroundHex, DEFAULT_DARK_CHECK_BOX_ICON_DISABLED_BACKGROUND_HEX);
        checkBoxIconDisabledBorderHex = hex(checkBoxIconDisabledBorderHex, DEFAULT_DARK_CHECK_BOX_ICON_DISABLED_BORDER_HEX);
        checkBoxIconDisabledCheckmarkHex = hex(checkBoxIconDisabledCheckmarkHex, DEFAULT_DARK_CHECK_BOX_ICON_DISABLED_CHECKMARK_HEX);
        checkBoxIconFocusedBackgroundHex = hex(checkBoxIconFocusedBackgroundHex, DEFAULT_DARK_CHECK_BOX_ICON_FOCUSED_BACKGROUND_HEX);
        checkBoxIconFocusBorderHex = hex(checkBoxIconFocusBorderHex, DEFAULT_DARK_CHECK_BOX_ICON_FOCUS_BORDER_HEX);
        checkBoxIconHoverBackgroundHex = hex(checkBoxIconHoverBackgroundHex, DEFAULT_DARK_CHECK_BOX_ICON_HOVER_BACKGROUND_HEX);
        checkBoxIconHoverBorderHex = hex(checkBoxIconHoverBorderHex, DEFAULT_DARK_CHECK_BOX_ICON_HOVER_BORDER_HEX);
        checkBoxIconPressedBackgroundHex = hex(checkBoxIconPressedBackgroundHex, DEFAULT_DARK_CHECK_BOX_ICON_PRESSED_BACKGROUND_HEX);
        checkBoxIconPressedBorderHex = hex(checkBoxIconPressedBorderHex, DEFAULT_DARK_CHECK_BOX_ICON_PRESSED_BORDER_HEX);
        radioButtonForegroundHex = hex(radioButtonForegroundHex, DEFAULT_DARK_RADIO_BUTTON_FOREGROUND_HEX);
        radioButtonDisabledForegroundHex = hex(radioButtonDisabledForegroundHex, DEFAULT_DARK_RADIO_BUTTON_DISABLED_FOREGROUND_HEX);
        radioButtonIconBackgroundHex = hex(radioButtonIconBackgroundHex, DEFAULT_DARK_RADIO_BUTTON_ICON_BACKGROUND_HEX);
        radioButtonIconBorderHex = hex(radioButtonIconBorderHex, DEFAULT_DARK_RADIO_BUTTON_ICON_BORDER_HEX);
        radioButtonIconSelectedBackgroundHex = hex(radioButtonIconSelectedBackgroundHex, DEFAULT_DARK_RADIO_BUTTON_ICON_SELECTED_BACKGROUND_HEX);
        radioButtonIconSelectedBorderHex = hex(radioButtonIconSelectedBorderHex, DEFAULT_DARK_RADIO_BUTTON_ICON_SELECTED_BORDER_HEX);
        radioButtonIconCenterHex = hex(radioButtonIconCenterHex, DEFAULT_DARK_RADIO_BUTTON_ICON_CENTER_HEX);
        radioButtonIconDisabledBackgroundHex = hex(radioButtonIconDisabledBackgroundHex, DEFAULT_DARK_RADIO_BUTTON_ICON_DISABLED_BACKGROUND_HEX);
        radioButtonIconDisabledBorderHex = hex(radioButtonIconDisabledBorderHex, DEFAULT_DARK_RADIO_BUTTON_ICON_DISABLED_BORDER_HEX);
        radioButtonIconDisabledCenterHex = hex(radioButtonIconDisabledCenterHex, DEFAULT_DARK_RADIO_BUTTON_ICON_DISABLED_CENTER_HEX);
        radioButtonIconFocusedBackgroundHex = hex(radioButtonIconFocusedBackgroundHex, DEFAULT_DARK_RADIO_BUTTON_ICON_FOCUSED_BACKGROUND_HEX);
        radioButtonIconFocusBorderHex = hex(radioButtonIconFocusBorderHex, DEFAULT_DARK_RADIO_BUTTON_ICON_FOCUS_BORDER_HEX);
        radioButtonIconHoverBackgroundHex = hex(radioButtonIconHoverBackgroundHex, DEFAULT_DARK_RADIO_BUTTON_ICON_HOVER_BACKGROUND_HEX);
        radioButtonIconHoverBorderHex = hex(radioButtonIconHoverBorderHex, DEFAULT_DARK_RADIO_BUTTON_ICON_HOVER_BORDER_HEX);
        radioButtonIconPressedBackgroundHex = hex(radioButtonIconPressedBackgroundHex, DEFAULT_DARK_RADIO_BUTTON_ICON_PRESSED_BACKGROUND_HEX);
        // This is the last reassignment. After the body ends, the record's fields take these
        // reassigned parameter values.
        radioButtonIconPressedBorderHex = hex(radioButtonIconPressedBorderHex, DEFAULT_DARK_RADIO_BUTTON_ICON_PRESSED_BORDER_HEX);
    }

    // Builds the dark palette by passing every DEFAULT_DARK_ constant positionally. Each argument
    // is also the fallback hex() receives for its own slot, so a value differs from its constant
    // only if normalizeHex rewrites it. Every call creates a new instance; equals compares all
    // component strings, so two results compare equal when normalization is deterministic.
    public static SwingComponentColors darkDefaults() {
        // The argument order must follow the component list exactly. Java checks only the count
        // and the String type here, so two swapped lines would swap two colors with no error
        // reported.
        return new SwingComponentColors(
                DEFAULT_DARK_MENU_BAR_BACKGROUND_HEX,
                DEFAULT_DARK_MENU_BAR_FOREGROUND_HEX,
                DEFAULT_DARK_MENU_BAR_SELECTION_BACKGROUND_HEX,
                DEFAULT_DARK_MENU_BAR_SELECTION_FOREGROUND_HEX,
                DEFAULT_DARK_MENU_BAR_HOVER_BACKGROUND_HEX,
                DEFAULT_DARK_MENU_BAR_BORDER_COLOR_HEX,
                DEFAULT_DARK_SCROLL_BAR_TRACK_HEX,
                DEFAULT_DARK_SCROLL_BAR_THUMB_HEX,
                DEFAULT_DARK_SCROLL_BAR_HOVER_THUMB_HEX,
                DEFAULT_DARK_SCROLL_BAR_PRESSED_THUMB_HEX,
                DEFAULT_DARK_SCROLL_BAR_HOVER_TRACK_HEX,
                DEFAULT_DARK_SCROLL_BAR_PRESSED_TRACK_HEX,
                DEFAULT_DARK_SCROLL_BAR_BUTTON_BACKGROUND_HEX,
                DEFAULT_DARK_SCROLL_BAR_BUTTON_ARROW_HEX,
                DEFAULT_DARK_SPINNER_BACKGROUND_HEX,
                DEFAULT_DARK_SPINNER_FOREGROUND_HEX,
                DEFAULT_DARK_SPINNER_DISABLED_BACKGROUND_HEX,
                DEFAULT_DARK_SPINNER_DISABLED_FOREGROUND_HEX,
                DEFAULT_DARK_SPINNER_BUTTON_BACKGROUND_HEX,
                DEFAULT_DARK_SPINNER_BUTTON_ARROW_HEX,
                DEFAULT_DARK_SPINNER_BUTTON_DISABLED_ARROW_HEX,
                DEFAULT_DARK_SPINNER_BUTTON_SEPARATOR_HEX,
                DEFAULT_DARK_SLIDER_TRACK_HEX,
                DEFAULT_DARK_SLIDER_TRACK_VALUE_HEX,
                DEFAULT_DARK_SLIDER_THUMB_HEX,
                DEFAULT_DARK_SLIDER_THUMB_BORDER_HEX,
                DEFAULT_DARK_SLIDER_TICK_HEX,
                DEFAULT_DARK_SLIDER_FOCUS_HEX,
                DEFAULT_DARK_SLIDER_DISABLED_TRACK_HEX,
                DEFAULT_DARK_SLIDER_DISABLED_THUMB_HEX,
                DEFAULT_DARK_PROGRESS_BAR_BACKGROUND_HEX,
                DEFAULT_DARK_PROGRESS_BAR_FOREGROUND_HEX,
                DEFAULT_DARK_PROGRESS_BAR_SELECTION_BACKGROUND_HEX,
                DEFAULT_DARK_PROGRESS_BAR_SELECTION_FOREGROUND_HEX,
                DEFAULT_DARK_TOOL_TIP_BACKGROUND_HEX,
                DEFAULT_DARK_TOOL_TIP_FOREGROUND_HEX,
                DEFAULT_DARK_TOOL_TIP_BORDER_COLOR_HEX,
                DEFAULT_DARK_TABBED_PANE_BACKGROUND_HEX,
                DEFAULT_DARK_TABBED_PANE_FOREGROUND_HEX,
                DEFAULT_DARK_TABBED_PANE_TAB_AREA_BACKGROUND_HEX,
                DEFAULT_DARK_TABBED_PANE_SELECTED_BACKGROUND_HEX,
                DEFAULT_DARK_TABBED_PANE_SELECTED_FOREGROUND_HEX,
                DEFAULT_DARK_TABBED_PANE_HOVER_BACKGROUND_HEX,
                DEFAULT_DARK_TABBED_PANE_FOCUS_BACKGROUND_HEX,
                DEFAULT_DARK_TABBED_PANE_UNDERLINE_HEX,
                DEFAULT_DARK_TABBED_PANE_INACTIVE_UNDERLINE_HEX,
                DEFAULT_DARK_TABBED_PANE_CONTENT_AREA_COLOR_HEX,
                DEFAULT_DARK_TABBED_PANE_SEPARATOR_COLOR_HEX,
                DEFAULT_DARK_TABBED_PANE_DISABLED_FOREGROUND_HEX,
                DEFAULT_DARK_SPLIT_PANE_BACKGROUND_HEX,
                DEFAULT_DARK_SPLIT_PANE_DIVIDER_COLOR_HEX,
                DEFAULT_DARK_SPLIT_PANE_GRIP_COLOR_HEX,
                DEFAULT_DARK_FILE_CHOOSER_BACKGROUND_HEX,
                DEFAULT_DARK_FILE_CHOOSER_FOREGROUND_HEX,
                DEFAULT_DARK_FILE_CHOOSER_SELECTION_BACKGROUND_HEX,
                DEFAULT_DARK_FILE_CHOOSER_SELECTION_FOREGROUND_HEX,
                DEFAULT_DARK_COLOR_CHOOSER_BACKGROUND_HEX,
                DEFAULT_DARK_COLOR_CHOOSER_FOREGROUND_HEX,
                DEFAULT_DARK_COLOR_CHOOSER_SWATCH_COLOR_HEX,
                DEFAULT_DARK_MENU_BACKGROUND_HEX,
                DEFAULT_DARK_MENU_FOREGROUND_HEX,
                DEFAULT_DARK_MENU_SELECTION_BACKGROUND_HEX,
                DEFAULT_DARK_MENU_SELECTION_FOREGROUND_HEX,
                DEFAULT_DARK_MENU_DISABLED_FOREGROUND_HEX,
                DEFAULT_DARK_MENU_CHECKMARK_HEX,
                DEFAULT_DARK_MENU_DISABLED_CHECKMARK_HEX,
                DEFAULT_DARK_MENU_SEPARATOR_HEX,
                DEFAULT_DARK_POPUP_MENU_BACKGROUND_HEX,
                DEFAULT_DARK_POPUP_MENU_BORDER_COLOR_HEX,
                DEFAULT_DARK_POPUP_MENU_SCROLL_ARROW_HEX,
                DEFAULT_DARK_POPUP_MENU_HOVER_SCROLL_ARROW_BACKGROUND_HEX,
                DEFAULT_DARK_CHECK_BOX_FOREGROUND_HEX,
                DEFAULT_DARK_CHECK_BOX_DISABLED_FOREGROUND_HEX,
                DEFAULT_DARK_CHECK_BOX_ICON_BACKGROUND_HEX,
                DEFAULT_DARK_CHECK_BOX_ICON_BORDER_HEX,
                DEFAULT_DARK_CHECK_BOX_ICON_SELECTED_BACKGROUND_HEX,
                DEFAULT_DARK_CHECK_BOX_ICON_SELECTED_BORDER_HEX,
                DEFAULT_DARK_CHECK_BOX_ICON_CHECKMARK_HEX,
                DEFAULT_DARK_CHECK_BOX_ICON_DISABLED_BACKGROUND_HEX,
                DEFAULT_DARK_CHECK_BOX_ICON_DISABLED_BORDER_HEX,
                DEFAULT_DARK_CHECK_BOX_ICON_DISABLED_CHECKMARK_HEX,
                DEFAULT_DARK_CHECK_BOX_ICON_FOCUSED_BACKGROUND_HEX,
                DEFAULT_DARK_CHECK_BOX_ICON_FOCUS_BORDER_HEX,
                DEFAULT_DARK_CHECK_BOX_ICON_HOVER_BACKGROUND_HEX,
                DEFAULT_DARK_CHECK_BOX_ICON_HOVER_BORDER_HEX,
                DEFAULT_DARK_CHECK_BOX_ICON_PRESSED_BACKGROUND_HEX,
                DEFAULT_DARK_CHECK_BOX_ICON_PRESSED_BORDER_HEX,
                DEFAULT_DARK_RADIO_BUTTON_FOREGROUND_HEX,
                DEFAULT_DARK_RADIO_BUTTON_DISABLED_FOREGROUND_HEX,
                DEFAULT_DARK_RADIO_BUTTON_ICON_BACKGROUND_HEX,
                DEFAULT_DARK_RADIO_BUTTON_ICON_BORDER_HEX,
                DEFAULT_DARK_RADIO_BUTTON_ICON_SELECTED_BACKGROUND_HEX,
                DEFAULT_DARK_RADIO_BUTTON_ICON_SELECTED_BORDER_HEX,
                DEFAULT_DARK_RADIO_BUTTON_ICON_CENTER_HEX,
                DEFAULT_DARK_RADIO_BUTTON_ICON_DISABLED_BACKGROUND_HEX,
                DEFAULT_DARK_RADIO_BUTTON_ICON_DISABLED_BORDER_HEX,
                DEFAULT_DARK_RADIO_BUTTON_ICON_DISABLED_CENTER_HEX,
                DEFAULT_DARK_RADIO_BUTTON_ICON_FOCUSED_BACKGROUND_HEX,
                DEFAULT_DARK_RADIO_BUTTON_ICON_FOCUS_BORDER_HEX,
                DEFAULT_DARK_RADIO_BUTTON_ICON_HOVER_BACKGROUND_HEX,
                DEFAULT_DARK_RADIO_BUTTON_ICON_HOVER_BORDER_HEX,
                DEFAULT_DARK_RADIO_BUTTON_ICON_PRESSED_BACKGROUND_HEX,
                DEFAULT_DARK_RADIO_BUTTON_ICON_PRESSED_BORDER_HEX
        );
    }

    // Builds the light palette the same way, but each light constant goes through hex() with the
    // dark constant of that slot as fallback. If normalizeHex ever returned its fallback for a
    // light value, that slot would hold the dark color instead.
    public static SwingComponentColors lightDefaults() {
        // This argument list mirrors darkDefaults() line for line, with LIGHT in place of DARK.
        // Keeping the two lists parallel is the direct way to confirm both factories fill each
        // slot with the constant for the same role.
        return new SwingComponentColors(
                DEFAULT_LIGHT_MENU_BAR_BACKGROUND_HEX,
                DEFAULT_LIGHT_MENU_BAR_FOREGROUND_HEX,
                DEFAULT_LIGHT_MENU_BAR_SELECTION_BACKGROUND_HEX,
                DEFAULT_LIGHT_MENU_BAR_SELECTION_FOREGROUND_HEX,
                DEFAULT_LIGHT_MENU_BAR_HOVER_BACKGROUND_HEX,
                DEFAULT_LIGHT_MENU_BAR_BORDER_COLOR_HEX,
                DEFAULT_LIGHT_SCROLL_BAR_TRACK_HEX,
                DEFAULT_LIGHT_SCROLL_BAR_THUMB_HEX,
                DEFAULT_LIGHT_SCROLL_BAR_HOVER_THUMB_HEX,
                DEFAULT_LIGHT_SCROLL_BAR_PRESSED_THUMB_HEX,
                DEFAULT_LIGHT_SCROLL_BAR_HOVER_TRACK_HEX,
                DEFAULT_LIGHT_SCROLL_BAR_PRESSED_TRACK_HEX,
                DEFAULT_LIGHT_SCROLL_BAR_BUTTON_BACKGROUND_HEX,
                DEFAULT_LIGHT_SCROLL_BAR_BUTTON_ARROW_HEX,
                DEFAULT_LIGHT_SPINNER_BACKGROUND_HEX,
                DEFAULT_LIGHT_SPINNER_FOREGROUND_HEX,
                DEFAULT_LIGHT_SPINNER_DISABLED_BACKGROUND_HEX,
                DEFAULT_LIGHT_SPINNER_DISABLED_FOREGROUND_HEX,
                DEFAULT_LIGHT_SPINNER_BUTTON_BACKGROUND_HEX,
                DEFAULT_LIGHT_SPINNER_BUTTON_ARROW_HEX,
                DEFAULT_LIGHT_SPINNER_BUTTON_DISABLED_ARROW_HEX,
                DEFAULT_LIGHT_SPINNER_BUTTON_SEPARATOR_HEX,
                DEFAULT_LIGHT_SLIDER_TRACK_HEX,
                DEFAULT_LIGHT_SLIDER_TRACK_VALUE_HEX,
                DEFAULT_LIGHT_SLIDER_THUMB_HEX,
                DEFAULT_LIGHT_SLIDER_THUMB_BORDER_HEX,
                DEFAULT_LIGHT_SLIDER_TICK_HEX,
                DEFAULT_LIGHT_SLIDER_FOCUS_HEX,
                DEFAULT_LIGHT_SLIDER_DISABLED_TRACK_HEX,
                DEFAULT_LIGHT_SLIDER_DISABLED_THUMB_HEX,
                DEFAULT_LIGHT_PROGRESS_BAR_BACKGROUND_HEX,
                DEFAULT_LIGHT_PROGRESS_BAR_FOREGROUND_HEX,
                DEFAULT_LIGHT_PROGRESS_BAR_SELECTION_BACKGROUND_HEX,
                DEFAULT_LIGHT_PROGRESS_BAR_SELECTION_FOREGROUND_HEX,
                DEFAULT_LIGHT_TOOL_TIP_BACKGROUND_HEX,
                DEFAULT_LIGHT_TOOL_TIP_FOREGROUND_HEX,
                DEFAULT_LIGHT_TOOL_TIP_BORDER_COLOR_HEX,
                DEFAULT_LIGHT_TABBED_PANE_BACKGROUND_HEX,
                DEFAULT_LIGHT_TABBED_PANE_FOREGROUND_HEX,
                DEFAULT_LIGHT_TABBED_PANE_TAB_AREA_BACKGROUND_HEX,
                DEFAULT_LIGHT_TABBED_PANE_SELECTED_BACKGROUND_HEX,
                DEFAULT_LIGHT_TABBED_PANE_SELECTED_FOREGROUND_HEX,
                DEFAULT_LIGHT_TABBED_PANE_HOVER_BACKGROUND_HEX,
                DEFAULT_LIGHT_TABBED_PANE_FOCUS_BACKGROUND_HEX,
                DEFAULT_LIGHT_TABBED_PANE_UNDERLINE_HEX,
                DEFAULT_LIGHT_TABBED_PANE_INACTIVE_UNDERLINE_HEX,
                DEFAULT_LIGHT_TABBED_PANE_CONTENT_AREA_COLOR_HEX,
                DEFAULT_LIGHT_TABBED_PANE_SEPARATOR_COLOR_HEX,
                DEFAULT_LIGHT_TABBED_PANE_DISABLED_FOREGROUND_HEX,
                DEFAULT_LIGHT_SPLIT_PANE_BACKGROUND_HEX,
                DEFAULT_LIGHT_SPLIT_PANE_DIVIDER_COLOR_HEX,
                DEFAULT_LIGHT_SPLIT_PANE_GRIP_COLOR_HEX,
                DEFAULT_LIGHT_FILE_CHOOSER_BACKGROUND_HEX,
                DEFAULT_LIGHT_FILE_CHOOSER_FOREGROUND_HEX,
                DEFAULT_LIGHT_FILE_CHOOSER_SELECTION_BACKGROUND_HEX,
                DEFAULT_LIGHT_FILE_CHOOSER_SELECTION_FOREGROUND_HEX,
                DEFAULT_LIGHT_COLOR_CHOOSER_BACKGROUND_HEX,
                DEFAULT_LIGHT_COLOR_CHOOSER_FOREGROUND_HEX,
                DEFAULT_LIGHT_COLOR_CHOOSER_SWATCH_COLOR_HEX,
                DEFAULT_LIGHT_MENU_BACKGROUND_HEX,
                DEFAULT_LIGHT_MENU_FOREGROUND_HEX,
                DEFAULT_LIGHT_MENU_SELECTION_BACKGROUND_HEX,
                DEFAULT_LIGHT_MENU_SELECTION_FOREGROUND_HEX,
                DEFAULT_LIGHT_MENU_DISABLED_FOREGROUND_HEX,
                DEFAULT_LIGHT_MENU_CHECKMARK_HEX,
                DEFAULT_LIGHT_MENU_DISABLED_CHECKMARK_HEX,
                DEFAULT_LIGHT_MENU_SEPARATOR_HEX,
                DEFAULT_LIGHT_POPUP_MENU_BACKGROUND_HEX,
                DEFAULT_LIGHT_POPUP_MENU_BORDER_COLOR_HEX,
                DEFAULT_LIGHT_POPUP_MENU_SCROLL_ARROW_HEX,
                DEFAULT_LIGHT_POPUP_MENU_HOVER_SCROLL_ARROW_BACKGROUND_HEX,
                DEFAULT_LIGHT_CHECK_BOX_FOREGROUND_HEX,
                DEFAULT_LIGHT_CHECK_BOX_DISABLED_FOREGROUND_HEX,
                DEFAULT_LIGHT_CHECK_BOX_ICON_BACKGROUND_HEX,
                DEFAULT_LIGHT_CHECK_BOX_ICON_BORDER_HEX,
                DEFAULT_LIGHT_CHECK_BOX_ICON_SELECTED_BACKGROUND_HEX,
                DEFAULT_LIGHT_CHECK_BOX_ICON_SELECTED_BORDER_HEX,
                DEFAULT_LIGHT_CHECK_BOX_ICON_CHECKMARK_HEX,
                DEFAULT_LIGHT_CHECK_BOX_ICON_DISABLED_BACKGROUND_HEX,
                DEFAULT_LIGHT_CHECK_BOX_ICON_DISABLED_BORDER_HEX,
                DEFAULT_LIGHT_CHECK_BOX_ICON_DISABLED_CHECKMARK_HEX,
                DEFAULT_LIGHT_CHECK_BOX_ICON_FOCUSED_BACKGROUND_HEX,
                DEFAULT_LIGHT_CHECK_BOX_ICON_FOCUS_BORDER_HEX,
                DEFAULT_LIGHT_CHECK_BOX_ICON_HOVER_BACKGROUND_HEX,
                DEFAULT_LIGHT_CHECK_BOX_ICON_HOVER_BORDER_HEX,
                DEFAULT_LIGHT_CHECK_BOX_ICON_PRESSED_BACKGROUND_HEX,
                DEFAULT_LIGHT_CHECK_BOX_ICON_PRESSED_BORDER_HEX,
                DEFAULT_LIGHT_RADIO_BUTTON_FOREGROUND_HEX,
                DEFAULT_LIGHT_RADIO_BUTTON_DISABLED_FOREGROUND_HEX,
                DEFAULT_LIGHT_RADIO_BUTTON_ICON_BACKGROUND_HEX,
                DEFAULT_LIGHT_RADIO_BUTTON_ICON_BORDER_HEX,
                DEFAULT_LIGHT_RADIO_BUTTON_ICON_SELECTED_BACKGROUND_HEX,
                DEFAULT_LIGHT_RADIO_BUTTON_ICON_SELECTED_BORDER_HEX,
                DEFAULT_LIGHT_RADIO_BUTTON_ICON_CENTER_HEX,
                DEFAULT_LIGHT_RADIO_BUTTON_ICON_DISABLED_BACKGROUND_HEX,
                DEFAULT_LIGHT_RADIO_BUTTON_ICON_DISABLED_BORDER_HEX,
                DEFAULT_LIGHT_RADIO_BUTTON_ICON_DISABLED_CENTER_HEX,
                DEFAULT_LIGHT_RADIO_BUTTON_ICON_FOCUSED_BACKGROUND_HEX,
                DEFAULT_LIGHT_RADIO_BUTTON_ICON_FOCUS_BORDER_HEX,
                DEFAULT_LIGHT_RADIO_BUTTON_ICON_HOVER_BACKGROUND_HEX,
                DEFAULT_LIGHT_RADIO_BUTTON_ICON_HOVER_BORDER_HEX,
                DEFAULT_LIGHT_RADIO_BUTTON_ICON_PRESSED_BACKGROUND_HEX,
                DEFAULT_LIGHT_RADIO_BUTTON_ICON_PRESSED_BORDER_HEX
        );
    }

    // This is the single point where component values are normalized, and every assignment in the
    // compact constructor goes through it. Changing the call here changes the behaviour for all
    // components and both factories at once. The parameter order is the value first and the
    // fallback second, and it is forwarded unchanged.
    private static String hex(String value, String fallback) {
        // Returns exactly what ColorSettingsSupport.normalizeHex yields. How null, blank or
        // malformed input is treated is decided by that method, not by this record.
        return ColorSettingsSupport.normalizeHex(value, fallback);
    }
}
