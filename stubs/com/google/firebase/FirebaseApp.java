/*
 * Stand-in for Firebase's FirebaseApp (Firebase is not served by Maven Central). It only keeps the
 * one default app of the process; nothing is sent anywhere.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static volatile FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    /** Creates the default app once per process and answers it on later calls. */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        // A second call returns the first app here; Firebase throws because the default name
        // already exists.
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }
}
