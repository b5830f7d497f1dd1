package com.galvivo;

import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.base.DataModel;
import com.galvivo.social.SocialFacebookImpl;

import java.util.List;

/**
 * Class with functions related to Facebook: profile, friends, messages, invitations and posts.
 */

public class SocialFacebook {
    /**
     * The class simple name tags every call and return log line written by this class.
     */
    public static final String TAG = SocialFacebook.class.getSimpleName();

    /**
     * A plain data holder whose public fields are filled by SocialFacebookImpl.
     */
    public static class ProfileFacebook extends DataModel {

        public String uid;
        public String profileImageUrl;
        public String username;
        public String email;
    }

    /**
     * Check if Facebook is logged in
     *
     * @return If Facebook is logged in, `true` is returned. Otherwise, `false` is returned.
     */
    public static boolean isLogin() {
        // Each public method logs on entry and before returning. Here the return log also carries
        // the boolean result.
        LoggerImpl.INSTANCE.apiCalledLog(TAG, "");

        boolean ret = SocialFacebookImpl.getInstance().isLogin();
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "" + ret);
        return ret;
    }

    public interface SocialRequestListener {
        /**
         * API request result callback.
         *
         * @param result  result
         * @param Message Callback message
         */
        public void onComplete(ResultAPI result, String Message);
    }

    /**
     * Request Facebook's my profile.
     *
     * @param listener
     */
    public static void getMyProfile(ProfileListener listener) {
        // With %s, a null listener formats as "null", so logging never fails. The listener is
        // passed on without a check.
        String log = String.format("listener = %s", listener);
        LoggerImpl.INSTANCE.apiCalledLog(TAG, log);

        SocialFacebookImpl.getInstance().getMyProfile(listener);

        // This only records that the method returned; the result is delivered later through the
        // listener.
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    /**
     * Both getMyProfile and getFriends report through this listener.
     */
    public interface ProfileListener {
        /**
         * Callback function called after API execution
         *
         * @param result  result
         * @param profile Profile
         */
        public void onProfile(ResultAPI result, List<ProfileFacebook> profile);
    }

    /**
     * Request Facebook's friends profile.
     *
     * @param listener
     */
    public static void getFriends(ProfileListener listener) {
        String log = String.format("listener = %s", listener);
        LoggerImpl.INSTANCE.apiCalledLog(TAG, log);

        SocialFacebookImpl.getInstance().getFriends(listener);

        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    /**
     * Used by both sendMessageFacebook and showInvitationDialog.
     */
    public static class SocialFacebookMessage extends DataModel {

        public String message;
        public String data;
        public String[] recipients;
        public String dialogTitle;
    }

    public interface SendMessageFacebookListener {
        /**
         * Callback after the function call is completed.
         *
         * @param result result
         */
        public void onSendMessageFacebook(ResultAPI result);
    }

    /**
     * Sends Facebook Message.
     *
     * @param data     message, data, recipients and dialog title
     * @param listener response listener
     */
    public static void sendMessageFacebook(SocialFacebookMessage data, SendMessageFacebookListener listener) {
        // Only the listener is logged, not the message contents or recipients.
        String log = String.format("listener = %s", listener);
        LoggerImpl.INSTANCE.apiCalledLog(TAG, log);

        SocialFacebookImpl.getInstance().sendMessageFacebook(data, listener);

        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    public interface ShowInvitationDialogListener {
        /**
         * Callback after the function call is completed.
         *
         * @param result    result
         * @param recipient Recipients' Facebook ID
         */
        public void onShowInvitationDialog(ResultAPI result, List<String> recipient);
    }

    /**
     * Shows the Facebook invitation dialog.
     *
     * @param data     message, data, recipients and dialog title
     * @param listener response listener
     */
    public static void showInvitationDialog(SocialFacebookMessage data, ShowInvitationDialogListener listener) {
        String log = String.format("listener = %s", listener);
        LoggerImpl.INSTANCE.apiCalledLog(TAG, log);

        SocialFacebookImpl.getInstance().showInvitationDialog(data, listener);

        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    public interface PostFacebookListener {
        /**
         * Callback after the function call is completed.
         *
         * @param result result
         */
        public void onPostFacebook(ResultAPI result);
    }

    /**
     * Posts the given URL to Facebook.
     *
     * @param contentUrl the url to be posted on facebook.
     * @param listener   response listener
     */
    public static void postFacebookWithContentURL(String contentUrl, PostFacebookListener listener) {
        String log = String.format("listener = %s", listener);
        LoggerImpl.INSTANCE.apiCalledLog(TAG, log);

        // contentUrl is passed on unchecked and is not included in the log.
        SocialFacebookImpl.getInstance().postFacebook(contentUrl, listener);

        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

}
