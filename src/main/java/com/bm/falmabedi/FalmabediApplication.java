/*
 * Sets up the back end once per process, before any screen runs: Parse is configured from string
 * resources, then the Facebook SDK and Parse's Facebook login helper are started on top of it.
 */
package com.bm.falmabedi;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;

/**
 * Connects the app to its Parse server and registers this device's installation.
 */
public class FalmabediApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        FacebookSdk.sdkInitialize(getApplicationContext());
        ParseFacebookUtils.initialize(this);

        // Registers this device's installation early; MainActivity saves it again to read its
        // objectId.
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }
}
