/*
 * Names the two panel sides along with the lowercase strings they are stored as.
 */
package com.vd.tyrix.ui.controller;

public enum PanelSide {
    LEFT("left"),
    RIGHT("right");

    private final String storageValue;

    PanelSide(String storageValue) {
        this.storageValue = storageValue;
    }

    public String storageValue() {
        return storageValue;
    }

    /**
     * Matching ignores case; any other value, null included, reads as LEFT.
     */
    public static PanelSide fromStorageValue(String value) {
        return "right".equalsIgnoreCase(value) ? RIGHT : LEFT;
    }
}
