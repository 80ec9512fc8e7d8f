package com.melsano.couple.photo.suit.editor;

/**
 * Attribute arrays the project's own views read from XML. They are declared in
 * res/values/editor.xml.
 */
public class ThemeAttrs {
    /**
     * EditorView's attributes. Index 0 is editor_src, the drawable shown before any bitmap is set.
     */
    public static final int[] editorViewAttrs = R.styleable.EditorView;
}
