/*
 * Stores the Firebase analytics and remote config instances in static fields during onCreate,
 * which Android runs before any activity, so other code can read them without doing its own setup.
 */
package com.melsano.couple.photo.suit.editor;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Sets up, before any screen runs, the analytics and remote config that helper/AppUtils reads.
 */
public class altyApplication extends Application {
    public static FirebaseAnalytics firebaseAnalytics;
    public static FirebaseRemoteConfig remoteConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        remoteConfig = FirebaseRemoteConfig.getInstance();
    }
}
