/*
 * Callback that takes a parent frame and a dialog state and returns the resulting dialog state.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.RemoteConnectionDialog;

import javax.swing.JFrame;

@FunctionalInterface
interface RemoteConnectionPrompter {
    RemoteConnectionDialog.DialogState prompt(JFrame parentFrame, RemoteConnectionDialog.DialogState state);
}
