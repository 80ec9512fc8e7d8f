package com.melsano.couple.photo.suit.editor.altymodels;

/**
 * One menu button: its label and the drawable resource of its icon. The middle string is kept as
 * given (the menus pass "").
 */
public class ButtonModel {
    private String name;
    private String value;
    private int id;

    public ButtonModel(String name, String value, int id) {
        this.name = name;
        this.value = value;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * The icon's drawable resource id.
     */
    public int getId() {
        return id;
    }
}
