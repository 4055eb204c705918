/*
 * Builds the shared location client and starts its connection, only for apps whose settings turn
 * gps on. The client is kept in a static field of the application class.
 */
package com.soltaza;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra {

    /**
     * The location client is prepared only when the app has gps enabled.
     */
    public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
        if (app.getGpsEnabled()) {
            setUserLocationRetrieve(activity);
        }
    }

    public void setUserLocationRetrieve(Context context) {
        // This replaces any client held before. connect is asynchronous, so the client may not be
        // connected yet when this returns.
        AppsBuilderApplication.mLocationClient = new LocationClient(context);
        AppsBuilderApplication.mLocationClient.connect();
    }
}
