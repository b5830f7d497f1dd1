/*
 * Holds what all sign-in providers share: the provider type, the ProviderInfo ids, and the
 * volatile login flag, token, name and picture that providers set after signing in. The
 * constructor registers each instance through AuthV4Impl.register, so activity results reach
 * onResult. The toMainThread helpers and the default getProfile post their answers through one
 * main-looper Handler and skip a null listener.
 */
package com.galvivo.authv4.provider;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.authv4.AuthV4Impl;

/**
 * Base of the sign-in providers: the login state and the signed-in user's id, token, name and
 * picture. Listeners are answered on the main thread.
 */
public abstract class AuthV4ProviderAdapter {
    public interface ProviderLoginListener {
        void onProviderLoginListener(ResultAPI result);
    }

    public interface ProviderLogoutListener {
        void onProviderLogoutListener(ResultAPI result);
    }

    public interface ProviderGetProfileListener {
        void onProviderGetProfileListener(ResultAPI result);

        /**
         * By default a failure goes to the main callback, so an implementer that overrides only
         * onProviderGetProfileListener still hears it.
         */
        default void onFailure(ResultAPI result) {
            onProviderGetProfileListener(result);
        }
    }

    public interface ProviderFriendsListener {
        void onFailure(ResultAPI result);
    }

    /** The provider's user id and the app id it signed in with. */
    public static class ProviderInfo {
        /**
         * Empty rather than null until a provider sets it, and WeChat's logout resets it to empty.
         */
        private String providerUserId = "";
        private String providerAppId;

        public String getProviderUserId() { return providerUserId; }
        public void setProviderUserId(String providerUserId) { this.providerUserId = providerUserId; }
        public String getProviderAppId() { return providerAppId; }
        public void setProviderAppId(String providerAppId) { this.providerAppId = providerAppId; }
    }

    /**
     * Bound to the main Looper when the class loads, and used by all providers and by
     * AuthV4Impl.disconnect.
     */
    public static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private final AuthV4.ProviderType providerType;
    private final ProviderInfo myProviderInfo = new ProviderInfo();
    /**
     * Package-private and volatile, so providers in this package, such as WeChat, can clear it
     * directly from any thread.
     */
    volatile boolean logIn;
    private volatile String userToken;
    private volatile String userName;
    private volatile String userProfileImage;

    protected AuthV4ProviderAdapter(AuthV4.ProviderType providerType) {
        this.providerType = providerType;
        AuthV4Impl.INSTANCE.register(this);
    }

    public static Handler getMainThreadHandler() { return mainThreadHandler; }

    /**
     * The callback is always posted, even from the main thread, so it never runs inside the
     * caller's stack.
     */
    public static void toMainThread(ResultAPI result, ProviderLoginListener listener) {
        if (listener != null) mainThreadHandler.post(() -> listener.onProviderLoginListener(result));
    }

    public static void toMainThread(ResultAPI result, ProviderLogoutListener listener) {
        if (listener != null) mainThreadHandler.post(() -> listener.onProviderLogoutListener(result));
    }

    /**
     * Returned without being posted, so the caller picks the thread. The listener is called
     * without a null check.
     */
    static Runnable getFriendsRunnable(ProviderFriendsListener listener, String message) {
        return () -> listener.onFailure(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, message));
    }

    public AuthV4.ProviderType getIdpType() { return providerType; }
    public ProviderInfo getMyProviderInfo() { return myProviderInfo; }
    public boolean isLogIn() { return logIn; }
    public void setLogIn(boolean logIn) { this.logIn = logIn; }
    public String getUserToken() { return userToken; }
    public void setUserToken(String userToken) { this.userToken = userToken; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getUserProfileImage() { return userProfileImage; }
    public void setUserProfileImage(String userProfileImage) { this.userProfileImage = userProfileImage; }

    /**
     * WeChat answers true when its configured app id is non-blank.
     */
    public abstract boolean isProvisionalKey();
    public abstract void login(ProviderLoginListener listener);
    public abstract void logout(ProviderLogoutListener listener);
    public abstract void logout(ProviderLogoutListener listener, boolean bRemoveProviderAlso);
    public abstract void getProfile();
    public abstract void getFriends(ProviderFriendsListener listener);

    /** Reports the name and picture the provider has stored for the signed-in user. */
    public void getProfile(ProviderGetProfileListener listener) {
        LoggerImpl.INSTANCE.i(AuthV4.TAG, "[Provider " + providerType + "] profile - name: " + userName + ", image: " + userProfileImage);
        // The result carries no profile data, so the listener reads the name and picture through
        // the getters.
        if (listener != null) mainThreadHandler.post(() -> listener.onProviderGetProfileListener(new ResultAPI()));
    }

    /** An activity result the provider does not handle itself. */
    public void onResult(int requestCode, int responseCode, Intent intent) {
        // Only logs, so a provider that signs in through an activity result has to override it.
        LoggerImpl.INSTANCE.d(AuthV4.TAG, "[Provider " + providerType + "] onResult - requestCode: " + requestCode + ", responseCode: " + responseCode);
    }
}
