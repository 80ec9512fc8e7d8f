/*
 * Holds one menu button's label, a second string and an icon resource, all fixed by the
 * constructor; getName and getIconRes read two of them back, and no getter returns value.
 */
package com.melsano.couple.photo.suit.editor.altymodels;

/**
 * One menu button: its label and the drawable resource of its icon. The middle string is kept as
 * given (the menus pass "").
 */
public class ButtonModel {
    private String name;
    private String value;
    private int iconRes;

    public ButtonModel(String name, String value, int iconRes) {
        this.name = name;
        this.value = value;
        this.iconRes = iconRes;
    }

    public String getName() {
        return name;
    }

    /**
     * The icon's drawable resource id.
     */
    public int getIconRes() {
        return iconRes;
    }
}
