/*
 * Drives the login dialog end to end against the server replacement: refused and accepted logins,
 * logout, the message bar's button, and the rules that skip or show the dialog. typeLogin fills
 * both fields and presses Confirm. loggedIn runs a login the server accepts and waits until the
 * mailing list appears.
 */
package com.soltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.soltaza.Other.MessageBar;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Date;

import appserver.AppServer;

public class LoginTest extends AppsBuilderTestBase {

    static void typeLogin(Activity activity, String username, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        click(activity, "Confirm");
    }

    static Activity loggedIn() throws Exception {
        Activity activity = StartTest.start();
        typeLogin(activity, "member", "secret");
        await(shows(activity, "Join our mailing list for news and offers."));
        return activity;
    }

    @Test
    public void loginIsRefusedThenAcceptedAndStamped() throws Exception {
        Activity activity = StartTest.start();
        // An empty password is stopped before any request is sent.
        typeLogin(activity, "member", "");
        await(shows(activity, "Please insert username and password."));
        // The server refuses this login, so no login stamp is written.
        typeLogin(activity, "member", "wrong");
        await(shows(activity, "Wrong username or password."));
        assertEquals(-1, app.getTimeoutAuthentication(app));
        typeLogin(activity, "member", "secret");
        await(shows(activity, "Join our mailing list for news and offers."));
        assertTrue(app.getTimeoutAuthentication(app) > 0);
        // A login from the launcher turns the logout button on and marks it as the home one.
        assertTrue(app.getButtonLogoutEnabled(app) && app.isButtonMenuLogoutHome(app));
        // The server session maps the device's registration id to the username.
        assertEquals("member", AppServer.sessions.get(AppsBuilderApplication.getAppsBuilderId(app)));
    }

    @Test
    public void logoutForgetsTheLoginAndAsksAgain() throws Exception {
        final Activity activity = loggedIn();
        // Logout removes both the stamp and the server session, and the dialog comes back with the
        // auth message.
        shadowOf(activity).clickMenuItem(AppsBuilderApplication.MENU_LOGOUT);
        await(shows(activity, "Members only: please log in."));
        assertEquals(-1, app.getTimeoutAuthentication(app));
        assertTrue(AppServer.sessions.isEmpty());
    }

    @Test
    public void messageBarTapHidesItAndCallsTheListener() throws Exception {
        Activity activity = plainActivity();
        final boolean[] tapped = new boolean[1];
        app.getAbMessageBar(activity, true).show("Saved", "UNDO", -1, new MessageBar.OnMessageClickListener() {
            public void onMessageClick() {
                tapped[0] = true;
            }
        });
        // The bar's root is found by its id while shown and is gone after the tap.
        assertNotNull(activity.findViewById(R.id.mbContainer));
        click(activity, "UNDO");
        assertTrue(tapped[0]);
        assertNull(activity.findViewById(R.id.mbContainer));
    }

    @Test
    public void loginRules() throws Exception {
        // The sample json is stored so that checkForAppAuth reads its auth block.
        AppsBuilderApplication.setJsonApp(app, sampleApp());
        Activity activity = plainActivity();
        View page = new View(activity);
        final AppsBuilderApplication.ABResult[] result = new AppsBuilderApplication.ABResult[1];
        AppsBuilderApplication.OnABAuthListener listener = new AppsBuilderApplication.OnABAuthListener() {
            public void onAuthListener(AppsBuilderApplication.ABResult r) {
                result[0] = r;
            }
        };
        // A stamp inside the 60-minute timeout skips the dialog; an older one asks again.
        app.setTimeoutAuthentication(app);
        Utilities.checkForAppAuth(activity, page, listener, true);
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result[0]);
        result[0] = null;
        app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putLong("auth_timeout", new Date().getTime() - 61 * 60000).commit();
        Utilities.checkForAppAuth(activity, page, listener, true);
        // The stamp is 61 minutes old, so the dialog opens, nothing is reported yet and the page
        // is hidden.
        assertNull(result[0]);
        assertEquals(View.GONE, page.getVisibility());
        // Cancel removes the dialog and reports FAILED through the listener.
        click(activity, "Cancel");
        assertEquals(AppsBuilderApplication.ABResult.FAILED, result[0]);

        // An auth block with enable set to false lets the page through at once.
        app.checkAuthApp(activity, page, new JSONObject("{\"pageoption\":{\"auth\":{\"enable\":false}}}"), listener, true);
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result[0]);
        result[0] = null;
        // A json with no auth block also answers SUCCESS at once.
        app.checkAuthApp(activity, page, new JSONObject("{\"pageoption\":{}}"), listener, true);
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result[0]);

        app.setButtonLogout(app, true, true);
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"categories\":[]}"));
        // With no pageoption at all, checkForAuth leaves the logout button as it was.
        app.checkForAuth(activity);
        assertTrue(app.getButtonLogoutEnabled(app));
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"pageoption\":{}}"));
        // Page options without an auth block turn off both the logout button and its home flag.
        app.checkForAuth(activity);
        assertFalse(app.getButtonLogoutEnabled(app) || app.isButtonMenuLogoutHome(app));
    }
}
