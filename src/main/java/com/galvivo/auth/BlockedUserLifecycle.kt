/*
 * Builds the blocked-user popup when the hosting activity starts and keeps it across later onStart
 * calls. Both the main button and the activity's destruction go through finish, and isFinished
 * limits that path to one run. finish closes the dialog and the activity, clears
 * AuthImpl.isLoginInProgress and reports through AuthImpl.onLoginFinish.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Html
import com.prilerex.hiveprotocol.logincenter.Login
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.dialog.HiveNativePopupDialog
import com.galvivo.ui.dialog.HivePopupDialog

/**
 * The blocked-user popup (login errno 2000) in HiveUiActivity. The customer button opens the
 * customer link and keeps the popup; the main button runs the block action and ends the login as
 * a failure carrying the action's code and the blocked account.
 */
class BlockedUserLifecycle(
    private val info: AuthImpl.AuthMaintenanceInfoInternal,
    private val callback: Login,
    private val socialId: String?,
    private val did: String?,
    private val message: String,
    private val fApiName: String,
    private val listener: Auth.AuthLoginListener
) : OnActivityLifecycle {
    private var dialog: HivePopupDialog? = null
    private var isFinished = false

    override fun onStart(activity: Activity) {
        // onStart can run again when the activity is started again; the popup is built only the
        // first time.
        if (dialog != null) return
        val builder = HiveNativePopupDialog.Builder(activity)
        builder.setDialogType(HivePopupDialog.HivePopupDialogParams.NativeDialogType.BLACKLIST)
            .setTitle(info.title ?: "")
            .setMessage(if (info.htmlMessage.isNullOrBlank()) info.message ?: "" else Html.fromHtml(info.htmlMessage, Html.FROM_HTML_MODE_LEGACY))
            .setMainButton(info.button ?: "") { finish(activity, runMaintenanceAction(activity, info.action, info.url)) }
        // The customer button is added only when both its text and its link are non-blank.
        if (!info.customerButton.isNullOrBlank() && !info.customerLink.isNullOrBlank()) {
            builder.setSubButton(info.customerButton) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.customerLink)))
            }
        }
        dialog = builder.create().also { it.show() }
    }

    /**
     * Leaving the activity without the main button reports DoExit.
     */
    override fun onDestroy(activity: Activity) = finish(activity, ResultAPI.Code.AuthMaintenanceActionDefault_DoExit)

    private fun finish(activity: Activity, code: ResultAPI.Code) {
        // After the main button, activity.finish() leads to onDestroy, which calls finish again;
        // this flag keeps the listener to a single report.
        if (isFinished) return
        isFinished = true
        dialog?.dismiss()
        activity.finish()
        AuthImpl.isLoginInProgress = false
        AuthImpl.onLoginFinish(
            ResultAPI(ResultAPI.RESPONSE_FAIL, code, message), Auth.LoginType.ACCOUNT,
            Auth.Account(callback.response.accountVid, socialId, did, null), null, fApiName, listener
        )
    }
}
