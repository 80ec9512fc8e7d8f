/*
 * Part of the Fetch2 stand-in (see Fetch): the queue behind Fetch.Impl.getInstance.
 */
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class FetchImpl implements Fetch {
    private final FetchConfiguration configuration;
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<FetchListener> listeners = new CopyOnWriteArraySet<>();

    FetchImpl(FetchConfiguration configuration) {
        this.configuration = configuration;
        this.executor = Executors.newFixedThreadPool(Math.max(1, configuration.concurrentLimit), r -> {
            Thread thread = new Thread(r, "fetch-" + configuration.namespace);
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public Fetch enqueue(Request request, Func<Request> queuedCallback, Func<Error> errorCallback) {
        Download download = request::getFile;
        mainHandler.post(() -> {
            for (FetchListener listener : listeners) {
                listener.onAdded(download);
                listener.onQueued(download, false);
            }
            if (queuedCallback != null) {
                queuedCallback.call(request);
            }
        });
        executor.execute(() -> {
            try {
                int code = configuration.httpDownloader.download(request.getUrl(), new File(request.getFile()));
                if (code >= 200 && code < 300) {
                    mainHandler.post(() -> {
                        for (FetchListener listener : listeners) {
                            listener.onCompleted(download);
                        }
                    });
                } else {
                    Error error = code == 404 ? Error.HTTP_NOT_FOUND : Error.REQUEST_NOT_SUCCESSFUL;
                    IOException failure = new IOException("HTTP " + code + " for " + request.getUrl());
                    postError(download, error, failure);
                }
            } catch (IOException | RuntimeException e) {
                postError(download, Error.UNKNOWN_IO_ERROR, e);
            }
        });
        return this;
    }

    private void postError(Download download, Error error, Throwable throwable) {
        mainHandler.post(() -> {
            for (FetchListener listener : listeners) {
                listener.onError(download, error, throwable);
            }
        });
    }

    @Override
    public Fetch addListener(FetchListener listener) {
        listeners.add(listener);
        return this;
    }

    @Override
    public Fetch removeListener(FetchListener listener) {
        listeners.remove(listener);
        return this;
    }
}
