/*
 * Stand-in for Fetch2's Fetch (com.tonyodev.fetch2, not served): a download queue. enqueue
 * hands the request to the configured Downloader on a worker thread (as many at once as the
 * concurrent limit) and reports to the listeners on the main thread: onAdded and onQueued, then
 * onCompleted once the file is written, or onError. The real library also keeps a database of
 * downloads, resumes, pauses and retries; the stand-in does none of that.
 */
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;

public interface Fetch {

    /**
     * Queues the request; queuedCallback is given the request once it is queued (on the main
     * thread). errorCallback would be given an Error if the request could not be queued, which
     * does not happen here; a failed download goes to the listeners' onError.
     */
    Fetch enqueue(Request request, Func<Request> queuedCallback, Func<Error> errorCallback);

    Fetch addListener(FetchListener listener);

    Fetch removeListener(FetchListener listener);

    final class Impl {
        private Impl() {
        }

        /** A new Fetch with this configuration. */
        public static Fetch getInstance(FetchConfiguration fetchConfiguration) {
            return new FetchImpl(fetchConfiguration);
        }
    }
}
