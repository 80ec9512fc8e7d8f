/*
 * Gson model whose only field is filled from the JSON key "Couple Photo Suit Editor", spaces
 * included, as a list of altyBack_Subclass; it stays null when that key is absent.
 */
package com.melsano.couple.photo.suit.editor.altymodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class altyGetAppListBackData {

    @SerializedName("Couple Photo Suit Editor")
    @Expose
    private List<altyBack_Subclass> backSubclass = null;

    public List<altyBack_Subclass> getBackSubclass() {
        return backSubclass;
    }

    public void setBackSubclass(List<altyBack_Subclass> backSubclass) {
        this.backSubclass = backSubclass;
    }

}
