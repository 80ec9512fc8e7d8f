package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config, which is not served: a value is read from the system
 * property of the same name (run and tests set -Dsite_url=http://127.0.0.1:PORT), "" when unset.
 */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        return System.getProperty(key, "");
    }
}
