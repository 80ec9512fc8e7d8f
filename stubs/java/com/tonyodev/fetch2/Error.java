/*
 * Stand-in for Fetch2's Error (com.tonyodev.fetch2, not served): why a download failed, as
 * FetchListener.onError reports it. Only the values the stand-in Fetch gives.
 */
package com.tonyodev.fetch2;

public enum Error {
    /** The server answered 404. */
    HTTP_NOT_FOUND,
    /** The server answered with another status that is not 2xx. */
    REQUEST_NOT_SUCCESSFUL,
    /** Connecting, reading or writing the file failed. */
    UNKNOWN_IO_ERROR
}
