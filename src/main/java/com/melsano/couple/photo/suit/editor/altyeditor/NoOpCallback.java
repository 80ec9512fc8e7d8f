/*
 * Implements the drag listener's callback with long-press and click handlers that do nothing.
 */
package com.melsano.couple.photo.suit.editor.altyeditor;

class NoOpCallback implements DragTouchListener.Callback {

  @Override
  public void onLongPress() {

  }

  @Override
  public void onClick() {

  }
}
