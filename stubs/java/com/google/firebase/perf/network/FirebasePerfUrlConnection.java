package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase Performance's connection wrapper, which is not served: it measures
 * nothing and hands the connection back.
 */
public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
