/*
 * Stand-in for Fetch2's FetchConfiguration (com.tonyodev.fetch2, not served), with the builder
 * calls the app makes. The stand-in Fetch needs the downloader set; the namespace names its
 * worker threads.
 */
package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2core.Downloader;

public final class FetchConfiguration {
    final int concurrentLimit;
    final Downloader httpDownloader;
    final String namespace;

    private FetchConfiguration(Builder builder) {
        concurrentLimit = builder.concurrentLimit;
        httpDownloader = builder.httpDownloader;
        namespace = builder.namespace;
    }

    public static final class Builder {
        private int concurrentLimit = 1;
        private Downloader httpDownloader;
        private String namespace = "LibGlobalFetchLib";

        /** The real builder keeps the context for its database; the stand-in needs none. */
        public Builder(Context context) {
        }

        /** How many downloads run at once. */
        public Builder setDownloadConcurrentLimit(int downloadConcurrentLimit) {
            this.concurrentLimit = downloadConcurrentLimit;
            return this;
        }

        public Builder setHttpDownloader(Downloader downloader) {
            this.httpDownloader = downloader;
            return this;
        }

        public Builder setNamespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
