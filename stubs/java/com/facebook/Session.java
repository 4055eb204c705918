// Plain stand-in for the Facebook SDK 3 Session: a sign-in service that is not rebuilt here. Opening
// succeeds at once with a token made here, closing clears it, and no session is saved for restoring.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {
    private static Session activeSession;
    private SessionState state = SessionState.CREATED;
    private String applicationId;
    private String accessToken;

    public interface StatusCallback {
        public void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        private final Session session = new Session();

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            session.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return session;
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
        return null;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * allowLoginUI is ignored, and the session always opens at once. In the Facebook SDK, false
     * opens a session only from a cached token and otherwise returns null.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session();
        session.applicationId = activeSession == null ? null : activeSession.applicationId;
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public void openForRead(OpenRequest request) {
        accessToken = applicationId + "-" + UUID.randomUUID();
        state = SessionState.OPENED;
        if (request.callback != null) request.callback.call(this, state, null);
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        state = SessionState.CLOSED;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
