package com.melsano.couple.photo.suit.editor.altymodels;

import f.d.d.x.a;
import f.d.d.x.c;

/**
 * One String per asset kind. Fields start null and stay null until set, so each getter may return
 * null.
 */
public class CheckUpdatedRecords {

    @c("background")
    @a
    private String background;
    @c("emoji")
    @a
    private String emoji;
    @c("font")
    @a
    private String font;
    @c("suit")
    @a
    private String suit;

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getEmoji() {
        return emoji;
    }

    public void setEmoji(String emoji) {
        this.emoji = emoji;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public String getSuit() {
        return suit;
    }

    public void setSuit(String suit) {
        this.suit = suit;
    }

}
