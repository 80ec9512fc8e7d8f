package com.melsano.couple.photo.suit.editor.listener;

import com.melsano.couple.photo.suit.editor.altyeditor.OverlayType;

/**
 * Receives press, release, add and removal events for overlay items.
 */
public interface ItemListener {
    void onItemSelected(OverlayType item);
    void onItemRemoved(int count);
    void onItemAdded(OverlayType item, int count);
    void onItemPressed(OverlayType item);
}
