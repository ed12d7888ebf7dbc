// Stand-in for Firebase Analytics, which cannot be set up in this build (see README): it writes each
// event to android.util.Log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        // Names go unchecked, unlike Firebase Analytics, which drops invalid or reserved ones.
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
