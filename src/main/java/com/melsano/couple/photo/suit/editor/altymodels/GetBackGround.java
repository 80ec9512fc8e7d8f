/*
 * Gson model with two string lists under the keys "large" and "small". Either list stays null, not
 * empty, when its key is absent, so callers must null-check before iterating.
 */
package com.melsano.couple.photo.suit.editor.altymodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetBackGround {

    @SerializedName("large")
    @Expose
    private List<String> large = null;
    @SerializedName("small")
    @Expose
    private List<String> small = null;

    public List<String> getLarge() {
        return large;
    }

    public void setLarge(List<String> large) {
        this.large = large;
    }

    public List<String> getSmall() {
        return small;
    }

    public void setSmall(List<String> small) {
        this.small = small;
    }

}
