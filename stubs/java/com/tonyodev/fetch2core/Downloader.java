/*
 * Stand-in for Fetch2's Downloader (com.tonyodev.fetch2core, not served): the HTTP client a Fetch
 * hands its downloads to, set with FetchConfiguration.Builder.setHttpDownloader. The real
 * interface works through ServerRequest/Response objects and an interrupt monitor; the stand-in
 * Fetch needs only download(url, file).
 */
package com.tonyodev.fetch2core;

import java.io.File;
import java.io.IOException;

public interface Downloader {

    /**
     * Fetches url into file (replacing it) when the server answers 2xx, and returns the HTTP
     * status code; for any other code the file is left alone.
     */
    int download(String url, File file) throws IOException;

    /** How a file is fetched (the stand-in fetches it whole). */
    enum FileDownloaderType {
        PARALLEL
    }
}
