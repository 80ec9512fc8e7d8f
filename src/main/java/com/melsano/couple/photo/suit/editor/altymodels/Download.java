/*
 * Holds one download's total size, current size and progress as ints, written only through the
 * setters; no getter here reads them back.
 */
package com.melsano.couple.photo.suit.editor.altymodels;

/**
 * Progress of one pack download: sizes in whole mebibytes, progress in percent.
 */
public class Download {
    private int totalFileSize;
    private int currentFileSize;
    private int progress;

    public void setTotalFileSize(int totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    public void setCurrentFileSize(int currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
