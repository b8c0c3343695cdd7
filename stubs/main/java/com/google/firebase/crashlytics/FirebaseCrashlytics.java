/*
 * Stand-in for Firebase Crashlytics (firebase-crashlytics is not served). Crash reporting is a service that is not
 * rebuilt: nothing is collected or sent.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        // Nothing is collected in this stand-in, whatever the setting.
    }
}
