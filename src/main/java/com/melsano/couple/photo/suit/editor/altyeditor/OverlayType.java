/*
 * Lists the four overlay kinds: brush drawing, text, image and emoji.
 */
package com.melsano.couple.photo.suit.editor.altyeditor;

public enum OverlayType {
    BRUSH_DRAWING, TEXT, IMAGE, EMOJI
}
