/*
 * Checks how the main activity starts and the helpers AppsBuilderApplication gives to screens.
 * These cover device registration and app loading, the push-notification shortcut, the fallback to
 * the cached file, the category tree, one-time feed hand-off, Volley image loading, location and
 * stored settings. start() treats the members-only login prompt as the sign that start-up has
 * ended. Tests that need no start-up use a plain activity and set the app json themselves.
 */
package com.soltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;


public class StartTest extends AppsBuilderTestBase {

    /**
     * Returns only once the login prompt is on screen. The app id is read straight after this, but
     * the device id can arrive later and is awaited separately.
     */
    static Activity start() throws Exception {
        Activity activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
        await(shows(activity, "Members only: please log in."));
        return activity;
    }

    @Test
    public void releaseStartRegistersTheDeviceAndLoadsTheApp() throws Exception {
        Activity activity = start();
        assertEquals(1234, AppsBuilderApplication.getAppId());
        assertEquals(app.getString(R.string.baseurl), app.getServer());
        assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
        // The server replacement answers a device registration with the app id, a dash and its
        // running count of devices, for example 1234-1 the first time. So only the prefix is
        // fixed.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return AppsBuilderApplication.getAppsBuilderId(app).startsWith("1234-");
            }
        });
        assertEquals(3, AppsBuilderApplication.getJsonApp(activity).getJSONArray("categories").length());
    }

    @Test
    public void unreadableStoredJsonLeavesTheAppJsonUnset() {
        // An app id set with nothing readable stored for it must leave getJsonApp returning null
        // rather than throwing.
        app.setAppId(null, 1234);
        assertNull(AppsBuilderApplication.getJsonApp(app));
    }

    @Test
    public void pushStartSkipsSetupAndShowsStoredCategories() throws Exception {
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"categories\":[{\"title\":\"A\"},{\"title\":\"B\"}]}"));
        // The push extra makes the activity skip set-up: the app id stays 0 and no location client
        // is made, yet the stored categories A and B are listed.
        Intent intent = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "news");
        Activity activity = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
        assertNotNull(shown(activity.getWindow().getDecorView(), "A\nB"));
        assertEquals(0, AppsBuilderApplication.getAppId());
        assertNull(AppsBuilderApplication.mLocationClient);
    }

    @Test
    public void loadingRefusesJsonWithoutCategoriesAndFallsBackToTheCacheFile() throws Exception {
        // An empty categories array and a null json are both refused as FAILED.
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(null, new JSONObject("{\"categories\":[]}")));
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(null, null));
        start();
        // Clearing the stored preferences and running set-up again must fill the app json from the
        // cache file, whose first category is News.
        app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
        setUpApp();
        assertEquals("News", AppsBuilderApplication.getJsonApp(app).getJSONArray("categories").getJSONObject(0).getString("title"));
    }

    @Test
    public void categoryTreeWalksAndReplacesChildren() throws Exception {
        AppsBuilderApplication.setJsonApp(app, sampleApp());
        Activity activity = plainActivity();
        // Each index picks a child of the level before, so [0, 1] is the second child of the first
        // category. An index past the end, like 5, gives null.
        assertEquals("Archive", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 1))).getString("title"));
        assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(5))));
        // The given array goes under the category at path [1], so its first entry reads back at
        // [1, 0].
        app.addContentToTree(activity, new ArrayList<Integer>(Arrays.asList(1)), new JSONArray("[{\"title\":\"Concert\"}]"));
        assertEquals("Concert", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(1, 0))).getString("title"));
    }

    @Test
    public void feedIsHandedOnOnce() throws Exception {
        Activity activity = plainActivity();
        // The feed is kept under the returned key in the shared preferences. getFeed returns it
        // and removes the key, so a feed can be handed on only once.
        String key = app.setNextFeed(activity, new JSONObject("{\"feed\":\"rss\"}"));
        assertEquals("rss", app.getFeed(activity, key).getString("feed"));
        assertFalse(activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(key));
    }

    @Test
    public void imagesComeFromTheServerIntoTheMemoryCache() throws Exception {
        Activity activity = plainActivity();
        final String url = app.getString(R.string.baseurl) + "/files/news.png";
        final Bitmap[] fetched = new Bitmap[1];
        // Two routes are checked: a direct ImageRequest gives its bitmap to this listener, while
        // the ImageLoader must end with the url in its memory cache at size 0 by 0.
        AppsBuilderApplication.addImageRequest(activity, new ImageRequest(url, new Response.Listener<Bitmap>() {
            public void onResponse(Bitmap bitmap) {
                fetched[0] = bitmap;
            }
        }, 0, 0, Bitmap.Config.ARGB_8888, null));
        final ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
        loader.get(url, new ImageLoader.ImageListener() {
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            }

            public void onErrorResponse(VolleyError error) {
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return fetched[0] != null && loader.isCached(url, 0, 0);
            }
        });
        // 16 is the width of the image the server replacement serves from its data folder.
        assertEquals(16, fetched[0].getWidth());
    }

    @Test
    public void locationClientGivesTheLastKnownLocation() throws Exception {
        // Without this permission the location lookup is not expected to see the simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.46);
        location.setTime(1000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The simulated GPS fix is the newest known one, so the client's last location has
        // latitude 45.46.
        assertEquals(45.46, AppsBuilderApplication.getGoogleServicesLocationClient(app).getLastLocation().getLatitude(), 0);
    }

    @Test
    public void storedSettingsFollowTheirRules() throws Exception {
        app.setServer(null, "http://example.org");
        // The server passed to setServer is not kept here: getServer still gives the baseurl
        // resource.
        assertEquals(app.getString(R.string.baseurl), app.getServer());
        // isFirstStart is true on its first call and false on the next.
        assertTrue(app.isFirstStart(app));
        assertFalse(app.isFirstStart(app));
        app.setUserProfile(app, "abc");
        // A profile that is not valid json leaves the profile disabled, while a json object
        // enables it.
        assertFalse(app.enabledUserProfile(app));
        app.setUserProfile(app, "{\"id\":1}");
        assertTrue(app.enabledUserProfile(app));
    }
}
