/*
 * Stand-in for Fetch2's Request (com.tonyodev.fetch2, not served): a URL to fetch and the file
 * path to write it to.
 */
package com.tonyodev.fetch2;

public class Request {
    private final String url;
    private final String file;
    private EnqueueAction enqueueAction = EnqueueAction.REPLACE_EXISTING;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    public void setEnqueueAction(EnqueueAction enqueueAction) {
        this.enqueueAction = enqueueAction;
    }
}
