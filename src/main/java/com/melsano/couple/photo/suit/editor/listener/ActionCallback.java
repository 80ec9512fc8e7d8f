/*
 * Callback with no arguments, invoked to signal that an action happened.
 */
package com.melsano.couple.photo.suit.editor.listener;

public interface ActionCallback {
    void onAction();
}
