/*
 * Handles the login-center response for an account login. A transport failure and an unrecognised
 * server error each report failure through onLoginFinish. A successful response either reports a
 * conflict with the stored guest account or switches the stored properties to the new account
 * session. Errno 10 and 103 clear the stored account and post AccountResetRunnable. Errno 2000
 * opens a blocked-user screen driven by BlockedUserLifecycle. The branches that call onLoginFinish
 * directly clear isLoginInProgress first; the posted-runnable and UI branches leave it as it is
 * here.
 */
package com.galvivo.auth

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.logincenter.Login
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.social.SocialKeys
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Util

class LoginResponseCallback(
    private val fApiName: String,
    private val listener: Auth.AuthLoginListener
) : (Login) -> kotlin.Unit {
    override fun invoke(callback: Login) {
        // There are two levels of success here. The result is the transport outcome, and its else
        // branch is reported as a network error. response.isSuccess() is the server's verdict on
        // the login itself.
        if (callback.response.result.isSuccess()) {
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val socialId = Property.INSTANCE.getValue(SocialKeys.UID, "uid")

            if (callback.response.isSuccess()) {
                // No session key: the account conflicts with the current guest account
                if (callback.response.accountSessionkey.isBlank()) {
                    // The conflict URL from the response is kept on AuthImpl before any result is
                    // reported.
                    AuthImpl.recentSelectAccountUrl = callback.response.url

                    val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
                    // The current account is the stored guest vid with the device DID and no
                    // social id or session key. The selected account carries the server's account
                    // vid and the social id, still without a session key.
                    val currentAccount = Auth.Account(guestVid, null, did, null)
                    val selectedAccount =
                        Auth.Account(callback.response.accountVid, socialId, did, null)
                    val message =
                        "[Login] [internalAccountLogin] Conflicting accounts : (current)guest vid = $currentAccount, used vid = $selectedAccount"
                    // The full message with both accounts goes to dL, while dR gets only the short
                    // text without account details.
                    LoggerImpl.dL(Auth.TAG, message)
                    LoggerImpl.dR(
                        Auth.TAG,
                        "[Login] [internalAccountLogin] Conflicting accounts"
                    )

                    // A conflict is still reported as SUCCESS, so a success code alone does not
                    // mean an account is logged in. The SELECT type and the two accounts mark the
                    // conflict.
                    AuthImpl.loginType = Auth.LoginType.SELECT
                    AuthImpl.isLoginInProgress = false
                    val result = ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        message
                    )
                    AuthImpl.onLoginFinish(
                        result,
                        Auth.LoginType.SELECT,
                        currentAccount,
                        selectedAccount,
                        fApiName,
                        listener
                    )
                } else {
                    // Switches to the account session. The guest vid, type and key are blanked,
                    // then the account vid, type "v1" and session key are stored and the
                    // authorized flag is set. writeProperties is called once, after all the sets.
                    Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
                    Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
                    Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
                    Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, callback.response.accountVid)
                    Property.INSTANCE.setValue(
                        AuthKeys.ACCOUNT_VID_TYPE,
                        "v1"
                    )
                    Property.INSTANCE.setValue(
                        AuthKeys.ACCOUNT_SESSION_KEY, callback.response.accountSessionkey
                    )
                    Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "true")
                    Property.INSTANCE.writeProperties()

                    val message = "[Login] [internalAccountLogin] success."
                    LoggerImpl.i(Auth.TAG, message)

                    // AuthImpl.loginType is set to AUTO here, while the type passed to
                    // onLoginFinish below is ACCOUNT.
                    AuthImpl.loginType = Auth.LoginType.AUTO
                    // currentAccount holds the new session key, and the same object is passed to
                    // onLoginFinish as the logged-in account.
                    AuthImpl.currentAccount = Auth.Account(
                        callback.response.accountVid,
                        socialId,
                        did,
                        callback.response.accountSessionkey
                    )
                    AuthImpl.isLoginInProgress = false
                    val result = ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        message
                    )
                    AuthImpl.onLoginFinish(
                        result,
                        Auth.LoginType.ACCOUNT,
                        AuthImpl.currentAccount,
                        null,
                        fApiName,
                        listener
                    )
                }
            } else {
                // The server rejected the login, and errno picks one of three paths. Only the
                // final else clears isLoginInProgress and reports directly. The other two hand off
                // to a posted runnable or a UI lifecycle.
                when (callback.response.errno) {
                    10, 103 -> {
                        // The account vid, type and key are blanked and written before the reset
                        // is posted, so the stored properties already hold no account when the
                        // runnable runs.
                        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
                        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
                        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
                        Property.INSTANCE.writeProperties()

                        Handler(Looper.getMainLooper()).post(
                            AccountResetRunnable(
                                callback,
                                fApiName,
                                listener
                            )
                        )
                    }
                    2000 -> {
                        val message =
                            "[Login] [internalAccountLogin] black list user : ${callback.response.block_message}"
                        LoggerImpl.w(Auth.TAG, message)
                        // block_action 1 maps to EXIT; 2 and any other value map to DONE.
                        val action = when (callback.response.block_action) {
                            1 -> {
                                Auth.AuthMaintenanceActionType.EXIT
                            }
                            2 -> {
                                Auth.AuthMaintenanceActionType.DONE
                            }
                            else -> {
                                Auth.AuthMaintenanceActionType.DONE
                            }
                        }
                        // Built from the block_* fields, with an empty string and -1 in the two
                        // slots after the action.
                        val info = AuthImpl.AuthMaintenanceInfoInternal(
                            callback.response.block_title,
                            callback.response.block_message,
                            callback.response.block_html_message,
                            callback.response.block_button,
                            action,
                            "",
                            -1,
                            callback.response.block_customerButton,
                            callback.response.block_customerLink
                        )

                        val intent = Intent().apply {
                            // The extras ask for a clear background and a sensor orientation that
                            // matches the recent activity. A portrait activity gets
                            // SENSOR_PORTRAIT, and anything else gets SENSOR_LANDSCAPE.
                            putExtra("hive_ui_clear_background", true)
                            putExtra(
                                "hive_ui_activity_orientation",
                                when (Util.isPortrait(HiveActivity.recentActivity)) {
                                    true -> {
                                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                                    }
                                    false -> {
                                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                    }
                                }
                            )
                        }
                        // No onLoginFinish call is made in this branch. BlockedUserLifecycle is
                        // given the listener and fApiName along with the info, response, ids and
                        // message.
                        HiveUiActivity.launch(
                            HiveActivity.recentActivity, intent,
                            BlockedUserLifecycle(
                                info,
                                callback,
                                socialId,
                                did,
                                message,
                                fApiName,
                                listener
                            )
                        )
                    }
                    else -> {
                        // Any other errno is reported as RESPONSE_FAIL with
                        // AuthServerResponseNotSuccessful and no accounts.
                        val message =
                            "[Login] [internalAccountLogin] login developer error"
                        LoggerImpl.w(Auth.TAG, "[Login] [internalAccountLogin] login developer error")
                        AuthImpl.isLoginInProgress = false
                        val result = ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthServerResponseNotSuccessful,
                            message
                        )
                        AuthImpl.onLoginFinish(
                            result,
                            Auth.LoginType.ACCOUNT,
                            null,
                            null,
                            fApiName,
                            listener
                        )
                    }
                }
            }
        } else {
            // A failed transport result is reported as NETWORK with
            // AuthNetworkErrorLoginCenterLogin, and the raw result is embedded in the message.
            val message = "[Login] [internalAccountLogin] network error : ${callback.response.result}"
            LoggerImpl.w(Auth.TAG, message)
            AuthImpl.isLoginInProgress = false
            val result = ResultAPI(
                ResultAPI.NETWORK,
                ResultAPI.Code.AuthNetworkErrorLoginCenterLogin,
                message
            )
            AuthImpl.onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
        }
    }
}
