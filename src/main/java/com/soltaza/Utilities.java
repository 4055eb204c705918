/*
 * Helpers shared by the launcher and the login flow. getRemoteFile is the one network path: it
 * runs each request on a new thread and calls back on that thread, so callers that touch views
 * must move back to the main thread. Built on it are device registration, the login dialog with
 * its server check and stored login stamp, and logout, which forgets the stamp. The remaining
 * helpers read the cached app json, the network and Bluetooth state, and hide the keyboard.
 */
package com.soltaza;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Utilities {

    public static class FileRequestQueue {
    }

    /**
     * The request runs on its own thread: a POST of data when it is not null, else a GET. The
     * listener, when not null, gets the answer's text on that thread, or null when the request
     * failed. With saveCache the answer is also kept as the app's cache json file.
     */
    public static void getRemoteFile(final Context context, final String url, final HashMap<String, String> data,
                                     final AppsBuilderApplication.OnAsyncDownloadCompleteListener listener, final boolean saveCache) {
        // Each call starts a new thread and there is no queue, so answers can come back in any
        // order.
        new Thread(new Runnable() {
            public void run() {
                AppsBuilderApplication.DownloadData response = new AppsBuilderApplication.DownloadData();
                try {
                    // The connection stays a GET unless setDoOutput below turns it into a POST.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (data != null) {
                        StringBuilder body = new StringBuilder();
                        // Form encoding follows the map's iteration order, which HashMap leaves
                        // unspecified. For example, {"device":"Model X1"} becomes device=Model+X1.
                        for (Map.Entry<String, String> entry : data.entrySet()) {
                            if (body.length() > 0) body.append('&');
                            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        }
                        connection.setDoOutput(true);
                        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
                    }
                    // HttpURLConnection throws here for an error status, so _result is never set
                    // and the listener gets the failed answer.
                    response._result = read(connection.getInputStream());
                    // The cache is written only after the whole answer has been read. If the write
                    // fails, the IOException is caught after _result was already set, so the
                    // listener still gets the text.
                    if (saveCache) {
                        File file = cacheJsonFile(context);
                        file.getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(file);
                        out.write(response._result.getBytes("UTF-8"));
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached both after success and after an IOException, always on the worker
                // thread.
                if (listener != null) listener.onAsyncDownloadComplete(response);
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        // The bytes are collected first and decoded once at the end, so a UTF-8 character split
        // across two 4096-byte reads still decodes whole.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    private static File cacheJsonFile(Context context) {
        // The folder is the path_cache format filled with the app_id resource, inside the app's
        // cache directory, and app.json sits in that folder.
        return new File(context.getCacheDir(), String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id)) + "/app.json");
    }

    /**
     * Returns "" when there is no cache file.
     */
    public static String getCacheJsonFile(Context context) {
        try {
            // Any IOException, including a missing file, gives "".
            return read(new FileInputStream(cacheJsonFile(context)));
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean isNetworkAvailable(Activity activity) {
        NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * Only a device with no stored AppsBuilder id is registered. The id is the one the server answers.
     */
    public static void registerDevice(final Activity activity) {
        // The only check is whether an id is stored. The id is saved only when the server answers,
        // so it stays empty until then.
        if (TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(activity))) {
            AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            String url = app.getServer() + String.format(activity.getString(R.string.register_device), activity.getString(R.string.app_id));
            getRemoteFile(activity, url, data, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
                @Override
                public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
                    try {
                        // The answer must be json with an id field. A failed request, bad json or
                        // a missing id is only printed and leaves the id empty, so a later call
                        // registers again.
                        AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, false);
        }
    }

    /**
     * A login stamp still inside the auth block's timeout (in minutes; none means no end) answers
     * SUCCESS at once. Otherwise the login dialog hides the view until the server accepts the user.
     */
    public static void checkForAppAuth(final Activity activity, final View view, final AppsBuilderApplication.OnABAuthListener listener, final boolean isHome) {
        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        JSONObject auth = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption").optJSONObject("auth");
        // -1 means there is no stamp, as after logout or before the first login.
        long stamp = app.getTimeoutAuthentication(activity);
        // The timeout is in minutes and the comparison in milliseconds. With a timeout of 60, a
        // stamp 30 minutes old gives 1800000 < 3600000 and skips the dialog, while a stamp 61
        // minutes old shows it. In the skip case the listener is called before this method
        // returns.
        if (stamp != -1 && (!auth.has("timeout") || new Date().getTime() - stamp < auth.optLong("timeout") * 60000)) {
            listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
            return;
        }
        // The dialog goes over the content, and the page stays hidden until success.
        final View login = inflateLoginView(activity);
        prepareDialogStyle(activity, login);
        view.setVisibility(View.GONE);
        ((TextView) login.findViewById(R.id.message)).setText(auth.optString("message"));

        // Shared by the password login and the Facebook login. It stamps the time, turns on the
        // logout button with isHome, removes the dialog, shows the page again and reports SUCCESS.
        final Runnable success = new Runnable() {
            public void run() {
                app.setTimeoutAuthentication(activity);
                app.setButtonLogout(activity, true, isHome);
                ((ViewGroup) login.getParent()).removeView(login);
                view.setVisibility(View.VISIBLE);
                listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
            }
        };
        final String facebookApp = auth.optString("facebook_app");
        // optString gives "" when facebook_app is missing, so the Facebook button stays hidden. A
        // Facebook login that does not succeed leaves the dialog open.
        if (!TextUtils.isEmpty(facebookApp)) {
            View facebook = login.findViewById(R.id.facebook);
            facebook.setVisibility(View.VISIBLE);
            facebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.facebookLoginClicked(activity, facebookApp, null, new AppsBuilderApplication.OnABAuthListener() {
                        @Override
                        public void onAuthListener(AppsBuilderApplication.ABResult result) {
                            if (result == AppsBuilderApplication.ABResult.SUCCESS) success.run();
                        }
                    });
                }
            });
        }

        final Runnable yesClick = new Runnable() {
            public void run() {
                hideSoftwareKeyboard(activity);
                String username = ((EditText) login.findViewById(R.id.username)).getText().toString();
                String password = ((EditText) login.findViewById(R.id.password)).getText().toString();
                // Empty fields show a bar and keep the dialog open without sending any request.
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    app.getAbMessageBar(activity, true).show("Please insert username and password.", "RETRY", -1, null);
                    return;
                }
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("username", username);
                data.put("password", password);
                // The registration id ties the server session to this device; the login test finds
                // the username stored under that id.
                data.put("device", AppsBuilderApplication.getAppsBuilderId(activity));
                String url = app.getServer() + String.format(activity.getString(R.string.login), AppsBuilderApplication.getAppId());
                // The server answers an error to a refused login, so a null result is a refusal.
                getRemoteFile(activity, url, data, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
                    @Override
                    public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
                        // Any answer text counts as accepted. A null result shows the error bar
                        // and keeps the dialog open for another try.
                        AppsBuilderApplication.prepareRunnableMainThread(activity, response._result != null ? success : new Runnable() {
                            public void run() {
                                app.getAbMessageBar(activity, true).show("Wrong username or password.", "RETRY", -1, null);
                            }
                        });
                    }
                }, false);
            }
        };
        // The password field stays shown. Cancel removes the dialog and reports FAILED, and
        // nothing here shows the hidden page again.
        prepareRunnableAuth(activity, login, yesClick, new Runnable() {
            public void run() {
                listener.onAuthListener(AppsBuilderApplication.ABResult.FAILED);
            }
        }, true);
    }

    /**
     * Tells the server and forgets the login stamp, so the next check asks again.
     */
    public static void logout(Activity activity, AppsBuilderApplication.OnAsyncDownloadCompleteListener listener) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // The stamp is removed at once with commit, before the request, so the next check shows
        // the dialog even if the server can't be reached.
        activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("device", AppsBuilderApplication.getAppsBuilderId(activity));
        // The listener is passed on unchanged and gets the server's answer on the download thread.
        getRemoteFile(activity, app.getServer() + String.format(activity.getString(R.string.logout), AppsBuilderApplication.getAppId()), data, listener, false);
    }

    /**
     * Adds the login layout over the activity's content.
     */
    public static View inflateLoginView(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Inflated for content's layout params, then added last so it lies over the content.
        View login = activity.getLayoutInflater().inflate(R.layout.login, content, false);
        content.addView(login);
        return login;
    }

    public static void prepareDialogStyle(Activity activity, View login) {
        login.setVisibility(View.VISIBLE);
        // Moves the dialog to the end of its parent's children so it is drawn above the page.
        login.bringToFront();
    }

    /**
     * The no button removes the dialog before its runnable runs; the yes runnable decides itself.
     */
    public static void prepareRunnableAuth(final Activity activity, final View login, final Runnable yes, final Runnable no, boolean showPassword) {
        // With showPassword false, only the username field is shown.
        login.findViewById(R.id.password).setVisibility(showPassword ? View.VISIBLE : View.GONE);
        login.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yes.run();
            }
        });
        login.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden and the dialog removed before the no runnable runs, so
                // that runnable finds the dialog already gone.
                hideSoftwareKeyboard(activity);
                ((ViewGroup) login.getParent()).removeView(login);
                no.run();
            }
        });
    }

    public static void hideSoftwareKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // Nothing happens when no view has focus, because there is no window token to hide the
        // keyboard from.
        if (focus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * The app json's mailing-list block, or null when it has none.
     */
    public static JSONObject getMailingListEnabled(Activity activity) {
        return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
    }

    /**
     * Answers whether the device has Bluetooth and it is on.
     */
    public static void verifyBluetooth(Activity activity, AppsBuilderApplication.OnSuccessListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth and counts as false. The listener is
        // called before this method returns.
        listener.callback(adapter != null && adapter.isEnabled());
    }
}
