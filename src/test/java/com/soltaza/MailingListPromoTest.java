/*
 * Drives the mailing-list and promo popups through a Robolectric activity, checking both the
 * screen and the result reported to one shared listener. The listener keeps the last ABResult in a
 * one-slot array, and done is true only when that slot holds SUCCESS. A test that runs several
 * jobs must reset the slot to null between them, or done would still see the earlier success. The
 * valid-email case also reads the server replacement's email list, to confirm the address was
 * really sent.
 */
package com.soltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

import appserver.AppServer;

public class MailingListPromoTest extends AppsBuilderTestBase {
    private final AppsBuilderApplication.ABResult[] result = new AppsBuilderApplication.ABResult[1];
    private final AppsBuilderApplication.OnJobCompleteListener listener = new AppsBuilderApplication.OnJobCompleteListener() {
        public void callback(AppsBuilderApplication.ABResult r) {
            result[0] = r;
        }
    };
    private final Callable<Boolean> done = new Callable<Boolean>() {
        public Boolean call() {
            return result[0] == AppsBuilderApplication.ABResult.SUCCESS;
        }
    };

    @Test
    public void mailingListRegistersAValidEmail() throws Exception {
        AppsBuilderApplication.setJsonApp(app, sampleApp());
        Activity activity = plainActivity();
        app.mailingList(activity, listener);
        await(shows(activity, "Join our mailing list for news and offers."));
        ((EditText) activity.findViewById(R.id.username)).setText("not-an-email");
        click(activity, "Confirm");
        await(shows(activity, "Please insert a valid email."));
        // An invalid address keeps the dialog open with a warning, and the job reports nothing
        // yet.
        assertNull(result[0]);
        ((EditText) activity.findViewById(R.id.username)).setText("reader@example.com");
        click(activity, "Confirm");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return AppServer.emails.contains("reader@example.com");
            }
        });
        // The email has reached the server, but the job still waits for the user to press OK
        // before it reports.
        assertNull(result[0]);
        click(activity, "OK");
        // Only OK ends the job: it reports SUCCESS and marks the list as registered.
        assertTrue(done.call() && app.getMailingListRegistered());
    }

    @Test
    public void promoPopupShowsTheServersHtmlUntilOk() throws Exception {
        // App id 1234 gets a promo message whose html contains Spring offer.
        app.setAppId(null, 1234);
        Activity activity = plainActivity();
        app.promoPopup(activity, listener);
        await(shows(activity, "OK"));
        View container = activity.findViewById(R.id.promopopupContainer);
        WebView webView = (WebView) container.findViewById(R.id.content);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Spring offer"));
        assertNull(result[0]);
        click(activity, "OK");
        // OK hides the popup's container rather than removing it, and only then does the job
        // report success.
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertTrue(done.call());
    }

    @Test
    public void mailingListAndPromoRules() throws Exception {
        Activity activity = plainActivity();
        // With the mailing list disabled, the job reports SUCCESS synchronously and shows nothing,
        // since done is read without waiting.
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"mailing_list\":{\"enable\":false}}"));
        app.mailingList(activity, listener);
        assertTrue(done.call());

        result[0] = null;
        AppsBuilderApplication.setJsonApp(app, sampleApp());
        app.mailingList(activity, listener);
        // Cancel also counts as success and still marks the list as registered.
        click(activity, "Cancel");
        assertTrue(done.call() && app.getMailingListRegistered());
        result[0] = null;
        // Once registered, a later call completes at once without a dialog.
        app.mailingList(activity, listener);
        assertTrue(done.call());

        result[0] = null;
        // For app id 99 the promo job still ends in success, but no popup container is ever added
        // to the activity.
        app.setAppId(null, 99);
        app.promoPopup(activity, listener);
        await(done);
        assertNull(activity.findViewById(R.id.promopopupContainer));
    }
}
