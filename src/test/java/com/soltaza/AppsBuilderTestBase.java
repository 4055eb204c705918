/*
 * Base class for the Robolectric tests. Before each test it starts the local server replacement on
 * the port of the baseurl resource and resets what the app keeps in static fields, because static
 * fields outlive the application object between tests. The helpers find views by their shown text
 * and wait for work that finishes on download threads.
 */
package com.soltaza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import appserver.AppServer;

/** Starts the server replacement and clears what the app keeps in static fields between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppsBuilderTestBase {
    protected AppsBuilderApplication app;

    @Before
    public void setUpApp() throws Exception {
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        AppServer.start(new URL(app.getString(R.string.baseurl)).getPort());
        // The static fields are cleared through reflection so a json or a location client from an
        // earlier test can't carry over.
        for (String name : new String[] {"jsonApp", "mLocationClient"}) {
            Field field = AppsBuilderApplication.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        app.setAppId(null, 0);
        AppServer.sessions.clear();
    }

    protected static JSONObject sampleApp() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(AppServer.DATA, "app-1234.json").toPath()), "UTF-8"));
    }

    protected static Activity plainActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times, about 10 ms apart, so roughly 5 seconds. Each pass idles the main
        // looper so that runnables posted from download threads get to run. The test fails if done
        // is still false at the end.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** The shown TextView (or button) that holds this text, or null. */
    protected static TextView shown(View view, String text) {
        // Searches depth-first from view. A view counts only if it and all its ancestors are
        // visible and its text matches exactly.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    protected static Callable<Boolean> shows(final Activity activity, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return shown(activity.getWindow().getDecorView(), text) != null;
            }
        };
    }

    protected static void click(Activity activity, String text) throws Exception {
        await(shows(activity, text));
        shown(activity.getWindow().getDecorView(), text).performClick();
        // Idles the looper so that whatever the click posts has run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
