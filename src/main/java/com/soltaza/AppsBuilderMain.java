/*
 * Starts the app and walks it through its startup flow. onCreate lets the application's init
 * choose a mode: PUSH goes straight to the category list, and any other mode downloads the app
 * json first. Once that json passes the integrity check it is stored, and chain runs the login
 * check, the mailing list, the promo popup and the beacons in turn, each step handing its result
 * to a listener that starts the next. The category titles are shown last. Download answers arrive
 * on worker threads, so steps that touch views are posted back to the UI thread.
 */
package com.soltaza;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The launcher: loads the app's json, runs login, mailing list, promo popup and beacons in turn,
 * then shows the top-level categories.
 */
public class AppsBuilderMain extends Activity {
    /**
     * Set in onCreate before any other method uses it.
     */
    private AppsBuilderApplication app;
    /**
     * The whole screen. The category titles are written here, and it is passed to the login check
     * as the view to hide while the dialog is open.
     */
    private TextView page;

    public interface OnABModeListener {
        public void callback(AppsBuilderApplication.ABMode mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppsBuilderApplication) getApplication();
        page = new TextView(this);
        setContentView(page);
        app.init(this, new OnABModeListener() {
            @Override
            public void callback(AppsBuilderApplication.ABMode mode) {
                if (mode == AppsBuilderApplication.ABMode.PUSH) {
                    showCategories();
                } else {
                    load();
                }
            }
        });
    }

    private void load() {
        // get_app is a format string filled with the app id and appended to the server base url.
        // Because of the final true, the answer is also saved as the cache json.
        String url = app.getServer() + String.format(getString(R.string.get_app), AppsBuilderApplication.getAppId());
        Utilities.getRemoteFile(this, url, null, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response._result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A failed download gives a null result, and unparsable text throws; both leave
                // data null, and the integrity check below decides what follows.
                final JSONObject data = json;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Only a json that passes the check is stored and drives the rest of
                        // startup. Otherwise the launcher stays on an alert bar and takes no
                        // further step.
                        if (app.checkForIntegrity(AppsBuilderMain.this, data) == AppsBuilderApplication.ABResult.SUCCESS) {
                            AppsBuilderApplication.setJsonApp(AppsBuilderMain.this, data);
                            chain(data);
                        } else {
                            app.getAbMessageBar(AppsBuilderMain.this, true).show("The content could not be loaded.", "OK", -1, null);
                        }
                    }
                });
            }
        }, true);
    }

    private void chain(JSONObject json) {
        // The listeners are built with the last step first because each one is handed to the step
        // before it: beacons goes to the promo popup, and promo goes to the mailing list.
        final AppsBuilderApplication.OnJobCompleteListener beacons = new AppsBuilderApplication.OnJobCompleteListener() {
            @Override
            public void callback(AppsBuilderApplication.ABResult result) {
                // Posted so that app.beacons runs on the UI thread whichever thread the promo
                // popup answers on. showCategories ends the chain whatever result the beacons step
                // gives.
                runOnUiThread(new Runnable() {
                    public void run() {
                        app.beacons(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {
                            @Override
                            public void callback(AppsBuilderApplication.ABResult result) {
                                showCategories();
                            }
                        });
                    }
                });
            }
        };
        final AppsBuilderApplication.OnJobCompleteListener promo = new AppsBuilderApplication.OnJobCompleteListener() {
            @Override
            public void callback(AppsBuilderApplication.ABResult result) {
                app.promoPopup(AppsBuilderMain.this, beacons);
            }
        };
        // Runs before checkAuthApp. The login tests show it turning the logout button off when the
        // page options have no auth block.
        app.checkForAuth(this);
        app.checkAuthApp(this, page, json, new AppsBuilderApplication.OnABAuthListener() {
            @Override
            public void onAuthListener(AppsBuilderApplication.ABResult result) {
                // Cancelling the login closes the launcher; any other result goes on to the
                // mailing list.
                if (result == AppsBuilderApplication.ABResult.FAILED) {
                    finish();
                } else {
                    app.mailingList(AppsBuilderMain.this, promo);
                }
            }
        }, true);
    }

    private void showCategories() {
        // A missing title gives an empty line, since optString returns "". For example,
        // [{"title":"News"},{"title":"Shop"}] shows News and Shop on two lines.
        JSONArray categories = AppsBuilderApplication.getABCategory(this, null).optJSONArray("categories");
        ArrayList<String> titles = new ArrayList<String>();
        for (int i = 0; i < categories.length(); i++) {
            titles.add(categories.optJSONObject(i).optString("title"));
        }
        page.setText(TextUtils.join("\n", titles));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on every prepare so its items follow the current logout
        // and profile state, which the login flow changes.
        menu.clear();
        if (app.getButtonLogoutEnabled(this)) menu.add(0, AppsBuilderApplication.MENU_LOGOUT, 0, "Logout");
        if (app.enabledUserProfile(this)) menu.add(0, AppsBuilderApplication.MENU_PROFILE, 0, "Profile");
        return true;
    }

    /**
     * Logout closes the Facebook session too when it was the login used, then asks for the login
     * again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppsBuilderApplication.MENU_LOGOUT) {
            app.logout(this, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
                @Override
                public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
                    // Posted because the Facebook logout and the login dialog touch views, and
                    // this listener may be called on a download thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (app.getFacebookAuthenticate()) app.onClickLogout(AppsBuilderMain.this);
                            // Asks for the login again over the same page, using the stored app
                            // json. A cancel closes the activity; a new login only shows the page
                            // again.
                            app.checkAuthApp(AppsBuilderMain.this, page, AppsBuilderApplication.getJsonApp(AppsBuilderMain.this), new AppsBuilderApplication.OnABAuthListener() {
                                @Override
                                public void onAuthListener(AppsBuilderApplication.ABResult result) {
                                    if (result == AppsBuilderApplication.ABResult.FAILED) finish();
                                }
                            }, true);
                        }
                    });
                }
            });
            return true;
        } else if (item.getItemId() == AppsBuilderApplication.MENU_PROFILE) {
            // The stored user profile text is shown in a plain bar rather than an alert bar.
            app.getAbMessageBar(this, false).show(app.getUserProfile(this), "OK", -1, null);
            return true;
        }
        // Any other item falls through to the platform's handling.
        return super.onOptionsItemSelected(item);
    }
}
