package com.bm.falmabedi;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a device runs it (robolectric.properties names it): a device grants the manifest's
 * ACCESS_NETWORK_STATE at install, Robolectric does not. Parse starts its saveEventually queue
 * only when it has that permission as it is initialized.
 */
public class InstalledApplication extends FalmabediApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        super.onCreate();
    }
}
