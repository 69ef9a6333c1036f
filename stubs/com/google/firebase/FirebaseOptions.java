/*
 * Stand-in for Firebase's FirebaseOptions (Firebase is not served by Maven Central). The stand-in
 * carries no project settings; fromResource answers an empty option set.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseOptions {

    private FirebaseOptions() {
    }

    public static FirebaseOptions fromResource(Context context) {
        // Never null here; Firebase answers null when the resources lack an app id.
        return new FirebaseOptions();
    }
}
