/*
 * Callback that delivers one String value once it is ready.
 */
package com.melsano.couple.photo.suit.editor.listener;

public interface StringCallback {
    void onStringReady(String value);
}
