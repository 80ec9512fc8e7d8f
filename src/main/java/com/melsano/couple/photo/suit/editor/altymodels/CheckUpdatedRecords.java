/*
 * Gson model holding four string values under the JSON keys background, emoji, font and suit, read
 * and written through plain getters and setters. Any key missing from the JSON leaves its field
 * null.
 */
package com.melsano.couple.photo.suit.editor.altymodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CheckUpdatedRecords {

    @SerializedName("background")
    @Expose
    private String background;
    @SerializedName("emoji")
    @Expose
    private String emoji;
    @SerializedName("font")
    @Expose
    private String font;
    @SerializedName("suit")
    @Expose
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
