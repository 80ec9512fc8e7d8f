/*
 * Stand-in for Fetch2's FetchListener (com.tonyodev.fetch2, not served): a download's events,
 * delivered on the main thread. The stand-in Fetch reports onAdded, onQueued, onCompleted and
 * onError; it has no pause, resume, cancel, remove or delete, so the other four never come.
 */
package com.tonyodev.fetch2;

public interface FetchListener {
    void onAdded(Download download);

    void onQueued(Download download, boolean waitingOnNetwork);

    void onCompleted(Download download);

    void onError(Download download, Error error, Throwable throwable);

    void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond);

    void onPaused(Download download);

    void onResumed(Download download);

    void onCancelled(Download download);

    void onRemoved(Download download);

    void onDeleted(Download download);
}
