/*
 * Stand-in for the Facebook Android SDK's FacebookSdk (Facebook sign-in is a service that is not
 * rebuilt here): holds the application context the app hands it at start-up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    public static synchronized Context getApplicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("FacebookSdk.sdkInitialize was not called");
        }
        return applicationContext;
    }
}
