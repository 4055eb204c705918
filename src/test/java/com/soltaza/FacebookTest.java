/*
 * Covers the Facebook login from the login dialog and logging out of it. It also covers the two
 * cases that must stop early: no session in this process, and no network.
 */
package com.soltaza;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.facebook.Session;

import org.junit.Test;

import java.util.concurrent.Callable;

import appserver.AppServer;

public class FacebookTest extends AppsBuilderTestBase {

    @Test
    public void facebookLoginRegistersTheTokenAndStoresTheProfile() throws Exception {
        Activity activity = StartTest.start();
        click(activity, "Facebook");
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The profile becoming available is the sign that the Facebook login has finished.
                return app.enabledUserProfile(app);
            }
        });
        // The open session's token must have reached the server replacement.
        assertTrue(AppServer.tokens.contains(Session.getActiveSession().getAccessToken()));
        await(shows(activity, "Join our mailing list for news and offers."));
        assertTrue(app.getFacebookAuthenticate());
        app.onClickLogout(activity);
        assertFalse(app.getFacebookAuthenticate() || Session.getActiveSession().isOpened());
    }

    @Test
    public void logoutWithNoSessionInThisProcessKeepsRunning() {
        // With no active session but the Facebook preference set, onClickLogout must return
        // without throwing.
        Session.setActiveSession(null);
        app.setFacebookPreferences(true);
        app.onClickLogout(plainActivity());
    }

    @Test
    public void offlineFacebookLoginOnlyShowsTheMessageBar() throws Exception {
        Activity activity = plainActivity();
        // A null active network makes isNetworkAvailable treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.facebookLoginClicked(activity, "112233445566", null, null);
        await(shows(activity, "Check your internet connection"));
        assertFalse(Session.getActiveSession().isOpened() || app.getFacebookAuthenticate());
    }
}
