/*
 * Stand-in for Fetch2's EnqueueAction (com.tonyodev.fetch2, not served): what enqueue does when
 * the request's file exists. Only REPLACE_EXISTING is used: the file is downloaded again over it.
 */
package com.tonyodev.fetch2;

public enum EnqueueAction {
    REPLACE_EXISTING
}
