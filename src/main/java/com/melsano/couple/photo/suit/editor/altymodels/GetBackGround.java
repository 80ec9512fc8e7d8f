package com.melsano.couple.photo.suit.editor.altymodels;

import f.d.d.x.a;
import f.d.d.x.c;

import java.util.List;

/**
 * Both lists start null rather than empty, so check for null before iterating or reading a size.
 */
public class GetBackGround {

    @c("large")
    @a
    private List<String> large = null;
    @c("small")
    @a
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
