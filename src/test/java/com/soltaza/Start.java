/*
 * Prints the text of whatever the app shows once start-up settles, for a person to read. It
 * asserts nothing.
 */
package com.soltaza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Starts the app against the server replacement, lets it run until it waits for the user, and prints its screen. */
public class Start extends AppsBuilderTestBase {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
        String screen = "";
        // The loop ends only after 50 passes in a row give the same printed screen. Each pass
        // idles the main looper and sleeps about 20 ms, and any change resets the count to zero.
        for (int quiet = 0; quiet < 50; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            String now = print(activity.getWindow().getDecorView());
            quiet = now.equals(screen) ? quiet + 1 : 0;
            screen = now;
        }
        System.out.println("---- screen ----\n" + screen + "----------------");
    }

    /**
     * Walks the view tree depth first and prints nothing for hidden views. A WebView gives its
     * last loaded html, a TextView (buttons and edit fields included) gives its text, or its hint
     * in brackets when empty, and a group gives its children joined in order.
     */
    private static String print(View view) {
        if (!view.isShown()) return "";
        if (view instanceof WebView) return "[web] " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data + "\n";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            return (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]") + "\n";
        }
        String all = "";
        // A view that is not a group fails the instanceof test at once and so prints as empty.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all += print(((ViewGroup) view).getChildAt(i));
        }
        return all;
    }
}
