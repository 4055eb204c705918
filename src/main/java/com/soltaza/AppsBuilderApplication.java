/*
 * Holds the process-wide state of a configurable app shell. At launch it decides whether the app
 * runs in push, demo or release mode. It keeps the app's JSON configuration in a static field
 * backed by shared preferences and a cache file, and serves the server base URL, app id and login
 * flags from that same preferences file. The category tree inside that configuration is read and
 * edited by index paths. Several gate methods (auth check, mailing-list prompt, promo popup,
 * beacons) report completion through a listener rather than a return value, Facebook login flows
 * through the Session status callback this class implements, and images load through one lazily
 * built Volley queue and loader.
 */
package com.soltaza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.soltaza.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderApplication extends Application implements Session.StatusCallback{
    private static final String TAG = "AppsBuilderApplication";

    /**
     * 4 * 1024 * 1024 = 4,194,304, handed to BitmapLruImageCache as its size when the image loader
     * is first built.
     */
    private static final int MEMORY_CACHE = 1024 * 1024 * 4;

	/**
	 * Layout and orientation flags live only in memory, and init resets them to false on every
	 * launch that is not a push launch.
	 */
	private boolean noLandscape;
	private boolean isLayoutTab;
	private boolean isLayoutFixedMenu;
    private boolean isLayoutTabSlide;
    private boolean gpsEnabled;
    /**
     * Set by facebookLoginClicked and read later by facebookView when the Session callback fires,
     * so that method must run before any session state change is handled.
     */
    private OnABAuthListener authCallback;
	private Activity activity;

    /**
     * Static, so one web view is shared by every caller, whichever instance stored it.
     */
    private static WebView advWebView;

	//json device
	private JSONObject feeds;
	/**
	 * Process-wide cache of the app configuration. getJsonApp fills it lazily and setJsonApp
	 * replaces it; getABCategory reads this same object and addContentToTree changes it in place.
	 */
	private static JSONObject jsonApp;


    /**
     * BEGIN CONSTANTS
     */
    public static final String AB_NOTIFICATION_PUSH_INTENT = "com.soltaza.PUSH_INTENT";

    public static final String AB_SHARED_PREFERENCES = "com.soltaza.AB_SHARED_PREFERENCES";

    public static final String AB_SERVICES = "com.soltaza.intent.action.services";

    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";

    public static final String AB_BEACONS_SERVICES = "com.soltaza.intent.action.beacons_services";

    public static final String AB_BROADCAST = "com.soltaza.intent.action.broadcast";

    public static final int AB_NOTIFICATION_AUDIO = 0;

    public static final int AB_NOTIFICATION_PUSH = 1;

    /**
     * Static flag set from the demo resource in init; getServer reads it to choose between the
     * fixed base URL and a stored one.
     */
    private static boolean demo;

    public static final int MENU_LOGOUT = 16777201;
    public static final int MENU_PROFILE = 16777202;

    /**
     * getGoogleServicesLocationClient returns this field, first asking AppsBuilderExtra to set it
     * up when it is null.
     */
    public static LocationClient mLocationClient;
    /**
     * END CONSTANTS
     */

    private static int APP_ID;
    /**
     * Cached base URL; in release mode getServer overwrites it with the resource value on every
     * call.
     */
    private String server;

    /**
     * Reported by init: PUSH when launched from a notification, otherwise DEMO or RELEASE
     * depending on the demo resource.
     */
    public enum ABMode {
        DEMO, RELEASE, PUSH;
    }

    public enum ABResult {
        SUCCESS, FAILED;
    }

	public interface OnABAuthListener {
		public void onAuthListener(ABResult result);
	}
	public interface OnSuccessListener {
		public void callback(boolean response);
	}

    public interface ABSwipeToRefreshListener {
        public void onRefresh();
    }

    public static interface OnJobCompleteListener {
        public void callback(ABResult result);
    }

    /**
     * Download data returned from a request.
     */
    static final class DownloadData {
        /**
         * _result holds the response body as text; the promo and Facebook handlers parse it as a
         * JSON object.
         */
        public String _result;
        public Bundle _args;
    }


    /*
     * Listener that will be called when an asynchronous download is finished
     */
    public interface OnAsyncDownloadCompleteListener {
        public void onAsyncDownloadComplete(DownloadData response);
    }
    public interface OnAsyncJSONDownloadCompleteListener {
        public void onAsyncDownloadComplete(JSONObject response);
    }
    public interface OnAsyncDownloadQueueCompleteListener {
        public void onAsyncDownloadComplete(Utilities.FileRequestQueue response);
    }

    /**
     * On a push launch only the PUSH callback fires and none of the setup below runs, so flags,
     * server and device registration stay as they were. Otherwise the flags are reset, demo and
     * GPS are true when their resource strings equal "1", the base URL is stored, location and
     * device registration start, and the mode is reported last.
     */
    public void init(Activity activity, final AppsBuilderMain.OnABModeListener abModeListener) {

        /** check if the app is launched by notification */
        String contentTitle = activity.getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT);
        if (contentTitle != null) {
            abModeListener.callback(ABMode.PUSH);
        } else {
            setAppLayoutTab(false);
            setAppLayoutFixedMenu(false);
            setAppLayoutTabSlide(false);
            setNoLandscape(false);
            setAppDemo(getString(R.string.demo).equals("1"));
            // Passing null stores the base URL resource as the server, both in memory and in
            // preferences.
            setServer(activity, null);
            setGpsEnabled(getString(R.string.gps).equals("1"));

        /* prepare google services */
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.initUserLocationRetrieve(activity, this);

        /* check if this is a new device and register it */
            Utilities.registerDevice(activity);

            if (AppsBuilderApplication.isDemoApp()) {
                abModeListener.callback(ABMode.DEMO);
            } else {
                // In release mode the app_id resource must hold a decimal integer, or parseInt
                // throws before the RELEASE callback fires.
                this.setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
                abModeListener.callback(ABMode.RELEASE);
            }
        }
    }

    /**
     * True only when the configuration has a beacons array with at least one entry; an empty array
     * or no key gives false.
     */
    public static boolean hasBeacons(Activity activity) {
        boolean hasBeacons = false;
        if (AppsBuilderApplication.getJsonApp(activity).has("beacons")) {
            JSONArray ibeacons = AppsBuilderApplication.getJsonApp(activity).optJSONArray("beacons");
            if (ibeacons.length()>0) {
                hasBeacons = true;
            }
        }
        return hasBeacons;
    }

    /**
     * A new bar is made on each call; nothing is cached.
     */
    public MessageBar getAbMessageBar(Activity activity, boolean alert) {
        MessageBar abMessageBar = new MessageBar(activity, alert);
        return abMessageBar;
    }

    /**
     * When no client exists yet, AppsBuilderExtra.setUserLocationRetrieve is called and whatever
     * mLocationClient then holds is returned, which can still be null.
     */
    public static LocationClient getGoogleServicesLocationClient(Context context) {
        if (mLocationClient == null) {
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.setUserLocationRetrieve(context);
        }
        return  mLocationClient;
    }


    private void setAppDemo(boolean demoApp) {
        demo = demoApp;
    }

    public static boolean isDemoApp() {
        return demo;
    }


    // Lazy initialization
    private static RequestQueue requestImgQueue;
    /**
     * Built on first use and started once. The disk cache sits in the app cache directory under a
     * folder made by formatting the path_cache resource with the app_id resource, plus /images, so
     * each app id gets its own image cache.
     */
    public static RequestQueue getRequestImgQueue(Activity activity) {
        if (requestImgQueue == null) {
            requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id))+"/images")), new BasicNetwork(new HurlStack()));
            requestImgQueue.start();
        }
        return requestImgQueue;
    }
    public static void addImageRequest(Activity activity, ImageRequest imageRequest) {
        getRequestImgQueue(activity).add(imageRequest);
    }

    private static ImageLoader.ImageCache mImageCache;
    private static ImageLoader mImageLoader;
    /**
     * The loader and its memory cache are created together on the first call and reuse the shared
     * image request queue, so a memory cache sits in front of the queue's disk cache.
     */
    public static ImageLoader getImageLoader(Activity activity) {
        if (mImageLoader == null) {
            mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
        }
        return mImageLoader;
    }

    public boolean noLandscape() {
        return this.noLandscape;
    }

    public void setNoLandscape(boolean noLandscape) {
        this.noLandscape = noLandscape;
    }

    private void setGpsEnabled(Boolean enable) {
        gpsEnabled = enable;
    }
    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

    /**
     * enable and showLoginButton go to separate preference keys, read back by
     * getButtonLogoutEnabled and isButtonMenuLogoutHome; both read as false when never written.
     */
    public void setButtonLogout(Context context, boolean enable, boolean showLoginButton) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("auth_buttonMenuLogout", enable).commit();
        editor.putBoolean("auth_buttonMenuLogoutHome", showLoginButton).commit();
    }

    public boolean getButtonLogoutEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogout", false);
    }

    public boolean isButtonMenuLogoutHome(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogoutHome", false);
    }


	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}

	public void setAppLayoutFixedMenu(Boolean layout) {
        isLayoutFixedMenu = layout;
	}

	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}

	public void setAppLayoutTab(Boolean layout) {
        isLayoutTab = layout;
	}

    public boolean isAppLayoutTabSlide() {
        return isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean layout) {
        isLayoutTabSlide = layout;
    }


	/**
	 * Stores the current time in epoch milliseconds; getTimeoutAuthentication returns -1 until
	 * this has run once.
	 */
	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}

	public long getTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
	}

	/**
	 * Returns true only on the first call until the preferences are cleared: that call flips the
	 * stored flag to false before returning, so every later call returns false.
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean firstStart = settings.getBoolean("first_start", true);
		if (firstStart) {
			settings.edit().putBoolean("first_start", false).commit();
		}
		return firstStart;
	}

	public static void setAppsBuilderId(Context context, String id) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", id).commit();
	}

	/**
	 * Returns an empty string when no id has been stored.
	 */
	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String appsbuilderid = settings.getString("appsbuilderid", "");
        return appsbuilderid;
	}



	/**
	 * The id is kept in a static field, so every instance shares it and it is not persisted across
	 * process restarts.
	 */
	public void setAppId(Activity activity, int id) {
		APP_ID = id;
	}

    /**
     * A null or empty url selects the base URL resource; any other url is kept as given. Either
     * way the choice is written to preferences, so getServer can recover it in demo mode after the
     * field is lost.
     */
    public void setServer(Activity activity, String url) {
        if ( (url == null) || TextUtils.isEmpty(url)) {
            // release or get preference
            server = activity.getString(R.string.baseurl);
        } else {
            //demo
            server = url;
        }
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("server", server).commit();
    }
    /**
     * Release builds always return the base URL resource and ignore any stored server. Demo builds
     * use the field; when it is null, for example after a process restart, they fall back to the
     * stored value and then to the base URL.
     */
    public String getServer() {
        if (!AppsBuilderApplication.isDemoApp()) {
            server = getString(R.string.baseurl);
        } else {
            if (server == null) {
                SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
                server = settings.getString("server", getString(R.string.baseurl));
            }
        }
        return server;
    }
	/**
	 * 0 until setAppId runs; getJsonApp treats 0 as a reason not to write the configuration back
	 * to preferences.
	 */
	public static int getAppId() {
		return APP_ID;
	}


	/**
	 * Hands a JSON object to another screen through preferences. It is stored under the current
	 * time in milliseconds, and that key is returned for getFeed. Two calls in the same
	 * millisecond get the same key, and the second value replaces the first.
	 */
	public String setNextFeed(Activity activity, JSONObject json) {
		String mKey = String.valueOf(System.currentTimeMillis());

		try {
			activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(mKey, json.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mKey;
	}

	/**
	 * Reads the entry and then removes it, so each key can be read only once. A missing or
	 * unparseable entry leaves feeds unchanged, so the call then returns whatever the last
	 * successful call parsed, or null if none did.
	 */
	public JSONObject getFeed(Activity activity, String key) {
		String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
		activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();

		try {
			this.feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return this.feeds;
	}

	/**
	 * Updates the in-memory copy before persisting, so readers in this process see the new data at
	 * once. data must not be null, since toString is called on it.
	 */
	public static void setJsonApp(Context context, JSONObject data) {
		jsonApp = data;
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("json", data.toString()).commit();

    }

	/**
	 * Loaded once per process. Shared prefs are tried first, then the cached json file. The result
	 * is written back to prefs only when it parses and getAppId() is non-zero.
	 */
	public static JSONObject getJsonApp(Context context) {
		if (jsonApp == null) {
            SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            String json = settings.getString("json", "");
            /** if the shared prefs are empty use json in cache */
            if (TextUtils.isEmpty(json)) json = Utilities.getCacheJsonFile(context);
            try {
                // If neither source parses, the exception is printed and jsonApp stays null, so
                // the next call tries both sources again.
                jsonApp = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (getAppId() != 0 && jsonApp != null) {
                setJsonApp(context, jsonApp);
            }
        }
		return jsonApp;
	}

	public void setFacebookPreferences(boolean value) {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", value).commit();
	}

	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}


	public WebView getAdvWebView() {
		return advWebView;
	}

    public void setAdvWebView(WebView webView) {
        advWebView = webView;
    }

	public void setMailingListRegistered(boolean value) {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", value).commit();
	}

	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}

	private MediaPlayer player;
	/**
	 * Created on the first call and then reused for the life of this instance, so all callers
	 * share one player and its state.
	 */
	public MediaPlayer getMediaPlayer() {
		if (player == null) {
			player = new MediaPlayer();
		}
		return player;
	}

	/**
	 * With a null activity the runnable is dropped without running.
	 */
	public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
		if (parent != null) parent.runOnUiThread(runnable);
	}



	/**
	 * FAILED when json is null, lacks categories, or has an empty categories array; a
	 * configuration with at least one category passes.
	 */
	public ABResult checkForIntegrity(Activity context, JSONObject json) {
		if (    (json == null) ||
                (!json.has("categories")) ||
                (json.optJSONArray("categories").length()<1) ) {
			return ABResult.FAILED;
		} else {
			return ABResult.SUCCESS;
		}
	}


	public void logout(Activity context, OnAsyncDownloadCompleteListener listener) {
		Utilities.logout(context, listener);
	}

	/**
	 * Auth is required only when pdata has pageoption.auth and its enable flag is true, which is
	 * the default when the flag is absent. In that case the auth check runs on the UI thread and
	 * reports through callback; otherwise SUCCESS is reported at once on the calling thread.
	 */
	public void checkAuthApp(final Activity activity, final View view, JSONObject pdata, final OnABAuthListener callback, final boolean isHome) {
		final OnABAuthListener listener = new OnABAuthListener() {

			@Override
			public void onAuthListener(ABResult result) {
				callback.onAuthListener(result);
			}

		};

        JSONObject auth = null;
        boolean enabled = false;

        try {
            // If pageoption is not an object, optJSONObject returns null and the chained call
            // throws; the catch leaves auth null, so the page is treated as open.
            if (pdata!=null)
                if (pdata.has("pageoption")) {
                    auth = pdata.optJSONObject("pageoption").optJSONObject("auth");
                }
            if (auth != null) {
                enabled = auth.optBoolean("enable",  true);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
		if ((auth != null) && enabled) {
			prepareRunnableMainThread(activity, new Runnable() {

				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, isHome);
				}
			});
		} else {
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}

	/**
	 * Only ever turns the logout buttons off. When the configuration has a pageoption object
	 * without auth, both logout flags are stored as false; with auth present, or with no
	 * pageoption, nothing changes.
	 */
	public void checkForAuth (Activity activity) {
        JSONObject json = getJsonApp(activity);
        try {
            JSONObject pageoption = json.optJSONObject("pageoption");
            if (pageoption != null) {
                if (!pageoption.has("auth")) {
                    setButtonLogout(activity, false, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * The prompt appears only when the mailing-list config exists, is enabled, and the user is not
	 * yet registered; in every other case SUCCESS is reported at once.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {

        JSONObject jMailingList = Utilities.getMailingListEnabled(activity);

        if (
                (jMailingList != null) &&
                        (jMailingList.optBoolean("enable", false) && !getMailingListRegistered())) {

			final String mailingListMessageThanks = jMailingList.optString("message_thx", "");

			final String mailingListMessage =  jMailingList.optString("message", "");

			// Runs when the user confirms. The email is read from the activity's username field
			// and must pass EmailValidator; an empty or invalid address only shows a retry bar,
			// and no callback fires.
			final Runnable yesClick = new Runnable() {

				public void run() {
					Utilities.hideSoftwareKeyboard(activity);


					EditText abUsername = (EditText) activity.findViewById(R.id.username);

					String emailSet = abUsername.getText().toString();

					boolean cancel = false;

					EmailValidator ev = EmailValidator.getInstance();

					if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
						cancel = true;
					}

					MessageBar mMessageBar = getAbMessageBar(activity, false);

					if (cancel) {
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {

							}
						});
					} else {
						// The user is marked registered and the dialog hidden before the request
						// is sent. The request has no listener, so its outcome is not checked, and
						// the prompt will not appear again whatever the result.
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);

						HashMap<String, String> data = new HashMap<String, String>();
						String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
						data.put("email", emailSet);

						Utilities.getRemoteFile(activity, sUrl, data, null, false);


						// The callback fires only when the user taps OK on the thanks bar.
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);
							}
						});

					}
				}
			};

			// Declining also marks the user registered, so either answer stops the prompt from
			// showing again.
			final Runnable noClick = new Runnable() {

				public void run() {
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};

			final Activity thisActivity = activity;

			// The dialog view is built on the UI thread from the login layout, with the username
			// field turned into an empty email field.
			prepareRunnableMainThread(activity, new Runnable() {

				public void run() {
					View login = Utilities.inflateLoginView(thisActivity);

					Utilities.prepareDialogStyle(thisActivity, login);

					TextView messageView = (TextView)login.findViewById(R.id.message);
					EditText userName = (EditText)login.findViewById(R.id.username);
					messageView.setText(mailingListMessage);
					userName.setHint("email@");
					userName.setText("");
					userName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					userName.setVisibility(View.VISIBLE);

					Utilities.prepareRunnableAuth(thisActivity, login, yesClick, noClick, false);

				}
			});
		} else {
            callback.callback(ABResult.SUCCESS);
        }
	}


	/** Promo popup method */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
        // Fetches the promo text for this app id from the server. An empty message, or any failure
        // while parsing or showing it, reports SUCCESS so the caller always proceeds; when a
        // message exists, SUCCESS waits until the user taps OK.
        Utilities.hideSoftwareKeyboard(activity);

        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup),AppsBuilderApplication.getAppId());
        Utilities.getRemoteFile(activity,
                url,
                null,
                new OnAsyncDownloadCompleteListener() {
                    @Override
                    public void onAsyncDownloadComplete(DownloadData response) {
                        try {
                            final JSONObject result = new JSONObject(response._result);

                            final String content = result.optString("message");
                            if (TextUtils.isEmpty(content)) {
                                listener.callback(ABResult.SUCCESS);
                            } else {

                                final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);

                                // Posting to the content root runs the inflation on the UI thread
                                // after the response arrives; the popup is attached to the
                                // activity's content root.
                                container.post(new Runnable() {
                                    public void run() {
                                        final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
                                        mContainer.setVisibility(View.VISIBLE);

                                        final WebView mWebView = (WebView)mContainer.findViewById(R.id.content);
                                        TextView mButton = (TextView)mContainer.findViewById(R.id.mbButton);
                                        mButton.setText("OK");

                                        final String mMime = "text/html";
                                        final String mEncoding = "utf-8";
                                        mButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The popup only becomes invisible; it stays
                                                // inflated inside the content root.
                                                mContainer.setVisibility(View.INVISIBLE);
                                                listener.callback(ABResult.SUCCESS);
                                            }
                                        });

                                        // Uses the server as the base URL, so relative links and
                                        // images in the HTML resolve against it.
                                        mWebView.loadDataWithBaseURL(app.getServer(), content, mMime, mEncoding, null);

                                    }
                                });
                            }
                        } catch( Exception e ){
                            e.printStackTrace();
                            listener.callback(ABResult.SUCCESS);
                        }
                    }
                }, false);
	}

	/**
	 * Add the content to the full tree
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> positions, JSONArray contents) {
		// Walks the category tree by index. Each position except the last selects an entry and
		// descends into its child array, and the last entry gets its child array replaced by
		// contents; for positions [2, 0], categories[2].child[0].child becomes contents. The
		// change is made on the cached configuration object only, and nothing here persists it. A
		// null or empty list, or a bad index, leaves the tree unchanged.
		JSONObject category = null;
		if ( (positions != null) && (positions.size()!=0) ) {
			try {
				JSONArray categoryChild = AppsBuilderApplication.getJsonApp(activity).getJSONArray("categories");
				int i = 0;
				while (i < (positions.size()-1)) {
					int position = positions.get(i);
					category = categoryChild.getJSONObject(position);
					categoryChild = category.getJSONArray("child");
					i++;
				}
				int position = positions.get(i);
				category = categoryChild.getJSONObject(position);
				category.put("child", contents);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the same index walk as addContentToTree but only reads. A null or empty list returns
	 * the whole configuration; a bad index, a missing child array or a missing configuration
	 * returns null. For positions [1] the result is categories[1].
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> positions) {
        JSONObject category = AppsBuilderApplication.getJsonApp(activity);

        if ( (positions == null) || (positions.size()==0) ) {
            return category;
        }

		try {
			JSONArray categoryChild = category.getJSONArray("categories");
			int i = 0;
			while (i < (positions.size()-1)) {
				int position = positions.get(i);
				category = categoryChild.getJSONObject(position);
				categoryChild = category.getJSONArray("child");
				i++;
			}
			int position = positions.get(i);
			category = categoryChild.getJSONObject(position);
		} catch (JSONException e) {
            category = null;
			e.printStackTrace();
		} catch (NullPointerException e) {
            category = null;
			e.printStackTrace();
		}
		return category;
	}

	/**
	 * Facebook login
	 */

	public boolean facebookSessionStarted = false;
	/**
	 * Restores a saved session when the bundle has one, otherwise builds a new one for the given
	 * app id, and makes it the active session; a token already in the cache opens at once. A new
	 * or closed session then opens for read if the network is up: a never-opened one through an
	 * open request, a closed one through openActiveSession with the login UI allowed. Either
	 * branch sets facebookSessionStarted. With no network only an alert bar is shown.
	 */
	public void facebookLoginClicked(Activity activity, String facebookAppId, Bundle savedInstanceState, OnABAuthListener callback) {
		this.activity = activity;
		this.authCallback = callback;

		boolean openedByCache = false;
		Session session = null;
		if (!openedByCache) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, this, savedInstanceState);
			}
			if (session == null) {
				session = new Session.Builder(activity).setApplicationId(facebookAppId).build();
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				Session.OpenRequest openRequest = new Session.OpenRequest(activity).setCallback(this);
				session.openForRead(openRequest);
			}
		}

		if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
			if (Utilities.isNetworkAvailable(activity)) {
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					Session.OpenRequest openRequest = new Session.OpenRequest(activity).setCallback(this);
					session.openForRead(openRequest);
				} else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}
			} else {
				AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
				app.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
			}
		}
	}

	/**
	 * Every session state change goes to facebookView, which acts only when the session is open.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	}


	/**
	 * An open session sets the stored Facebook flag and reports SUCCESS right away. Token
	 * registration with the server runs on a separate thread and is not awaited. This method uses
	 * the activity and callback saved by facebookLoginClicked.
	 */
	private void facebookView(final Session session) {
		if (session.isOpened()) {

			setFacebookPreferences(true);

            Thread registerFacebookSession = new Thread(new Runnable() {
                public void run() {
                    final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                    HashMap<String, String> data = new HashMap<String, String>();
                    String url = app.getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId());
                    data.put("token", session.getAccessToken());


                    Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
                        @Override
                        public void onAsyncDownloadComplete(DownloadData response) {

                            String sResponse = response._result;
                            try {
                                JSONObject jResponse = new JSONObject(sResponse);
                                // A response that does not parse or lacks user_profile throws
                                // inside the try and is ignored, so the stored profile stays as it
                                // was.
                                app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
                            } catch(Exception e){
                            }
                        }
                    }, false);
                }
            });

            registerFacebookSession.start();

			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if (facebookSessionStarted && session.isClosed()) {
        }

	}

	/**
	 * Does nothing when there is no active session or it is already closed; otherwise clears the
	 * token and the stored Facebook flag together.
	 */
	public void onClickLogout(Activity activity) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
		}
	}
	/**
	 * End facebook login
	 */

	/**
	 * Beacons
     */

    public void beacons(final Activity activity, final OnJobCompleteListener callback) {
        // Copies the configured beacons into the local database and then checks Bluetooth; SUCCESS
        // is reported only through verifyBluetooth's listener. Without beacons, SUCCESS is
        // reported at once.
        if (hasBeacons(activity)) {
            JSONObject json = getJsonApp(getApplicationContext());
            JSONArray ibeacons = json.optJSONArray("beacons");
            if (ibeacons != null && ibeacons.length()>0) {

                Log.i("XXX", "beacon");
                List<Integer> ids = new ArrayList<Integer>();

                DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
                dbHelper.open();
                // Every stored beacon is disabled first, so beacons dropped from the configuration
                // stay in the table but disabled, while each configured one is updated or inserted
                // with its own enabled flag. With stored ids {3, 5} and configured ids [5, 7],
                // beacon 5 is updated, 7 is added and 3 stays disabled.
                dbHelper.disableAllBeacons();
                Cursor c = dbHelper.getAllBeacons();
                while(c.moveToNext()) {
                    ids.add(c.getInt(c.getColumnIndex("_id")));
                }
                c.close();
                for (int x=0; x<ibeacons.length(); x++) {
                    JSONObject ibeacon = ibeacons.optJSONObject(x);
                    // Matching is by the id field; a missing id reads as 0 through optInt.
                    if (ids.contains(ibeacon.optInt("id"))) {
                        dbHelper.updateBeacon(
                                ibeacon.optInt("id"),
                                ibeacon.optBoolean("enabled"),
                                ibeacon.optString("uuid"),
                                ibeacon.optInt("major"),
                                ibeacon.optInt("minor"),
                                ibeacon.optDouble("longitude"),
                                ibeacon.optDouble("latitude"),
                                ibeacon.optString("message"),
                                ibeacon.optString("redirect_url"),
                                ibeacon.optString("distance"),
                                ibeacon.optInt("timeout")
                        );
                    } else {
                        dbHelper.addBeacon(
                                ibeacon.optInt("id"),
                                ibeacon.optBoolean("enabled"),
                                ibeacon.optString("uuid"),
                                ibeacon.optInt("major"),
                                ibeacon.optInt("minor"),
                                ibeacon.optDouble("longitude"),
                                ibeacon.optDouble("latitude"),
                                ibeacon.optString("message"),
                                ibeacon.optString("redirect_url"),
                                ibeacon.optString("distance"),
                                ibeacon.optInt("timeout")
                        );
                    }
                }
                // The database is closed before the Bluetooth check, so nothing after this line
                // touches it.
                dbHelper.close();
                Utilities.verifyBluetooth(activity,
                    new OnSuccessListener() {
                        @Override
                        public void callback(boolean response) {
                            callback.callback(ABResult.SUCCESS);
                        }
                    }
                );

            }
        } else {
            callback.callback(ABResult.SUCCESS);
        }
    }

	/**
	 * End beacons
	 */

	public void setUserProfile(Context context, String userProfile) {
        // Stores the raw text taken from the server response; getUserProfile returns an empty
        // string until this has run.
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putString("user_profile", userProfile).commit();
	}
	public String getUserProfile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getString("user_profile", "");
	}
	/**
	 * An empty stored value gives false; a profile counts as present only when its text is longer
	 * than three characters, so "{}" also gives false.
	 */
	public boolean enabledUserProfile(Context context) {
        String userProfile = getUserProfile(context);
        return (userProfile.length() > 3);
	}

}
