/*
 * Stand-in for Fetch2's Download (com.tonyodev.fetch2, not served): a download as the listener
 * sees it.
 */
package com.tonyodev.fetch2;

public interface Download {
    /** The path the file is written to (the Request's file). */
    String getFile();
}
