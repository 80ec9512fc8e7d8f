package com.melsano.couple.photo.suit.editor.altymodels;

import f.d.d.x.a;
import f.d.d.x.c;

import java.util.List;

public class altyGetAppListBackData {

    /**
     * The annotation string contains spaces, so it cannot serve as a Java field name. The field is
     * named separately.
     */
    @c("Couple Photo Suit Editor")
    @a
    private List<altyBack_Subclass> backSubclass = null;

    public List<altyBack_Subclass> getBackSubclass() {
        return backSubclass;
    }

    public void setBackSubclass(List<altyBack_Subclass> backSubclass) {
        this.backSubclass = backSubclass;
    }

}
