package com.vd.tyrix.ui.view;

/** Ways of navigating the location history. */
enum HistoryNavigationMode {
    BACK,
    FORWARD,
    LOCATION_PICK
}
