/*
 * Wraps MediaScannerConnection.scanFile for one path at a time, and holds only the application
 * context taken at construction.
 */
package com.melsano.couple.photo.suit.editor;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Hands saved images to the system media scanner, so galleries and share targets can see them.
 * MediaScannerConnection.scanFile queues the paths and scans them in turn.
 */
public class MediaScanQueue {
    private final Context context;

    public MediaScanQueue(Context context) {
        // The application context outlives the screen that asked for the scan.
        this.context = context.getApplicationContext();
    }

    /**
     * The MIME type is left to the scanner, which takes it from the file extension.
     */
    public void scanForSocialMedia(String path) {
        // With a null callback nothing is told when the scan ends; the call returns before the
        // scan finishes.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
