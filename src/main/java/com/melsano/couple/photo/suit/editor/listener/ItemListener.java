package com.melsano.couple.photo.suit.editor.listener;

import com.melsano.couple.photo.suit.editor.altyeditor.OverlayType;

/**
 * Receives selection, position, move and removal events for overlay items.
 */
public interface ItemListener {
    void onItemSelected(OverlayType item);
    void onPositionChanged(int position);
    void onItemMoved(OverlayType item, int position);
    void onItemRemoved(OverlayType item);
}
