/*
 * Shows a maintenance notice in the hosting activity and reports its outcome once.
 * runMaintenanceAction maps a button's action to a result code and opens the button's URL when the
 * action is OPEN_URL. MaintenanceLifecycle builds the dialog on its first onStart and sends every
 * button click through click(). Button clicks, cancelling and the activity's destruction all end
 * in finish(), which closes the dialog and the activity and calls the listener with the notice
 * info.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.prilerex.hiveprotocol.activeuser.GetNotice
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.dialog.HiveNativePopupDialog
import com.galvivo.ui.dialog.HivePopupDialog

/** Opens the URL an OPEN_URL button carries and gives the result code the action implies. */
internal fun runMaintenanceAction(activity: Activity, action: Auth.AuthMaintenanceActionType, url: String?): ResultAPI.Code =
    when (action) {
        Auth.AuthMaintenanceActionType.OPEN_URL -> {
            // A blank URL opens nothing, but the code is still OpenURL_DoExit.
            if (!url.isNullOrBlank()) activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit
        }
        Auth.AuthMaintenanceActionType.EXIT -> ResultAPI.Code.AuthMaintenanceActionExit_DoExit
        Auth.AuthMaintenanceActionType.DONE -> ResultAPI.Code.AuthMaintenanceActionDone
    }

/**
 * The maintenance notice popup shown in HiveUiActivity: the main button runs the notice action,
 * the first two extra buttons run theirs; a click once the remaining time is over reports
 * Timeover_DoExit, backing out reports Default_DoExit.
 */
class MaintenanceLifecycle(
    private val info: Auth.AuthMaintenanceInfo,
    private val callback: GetNotice,
    private val fApiName: String,
    private val listener: Auth.AuthMaintenanceListener?
) : OnActivityLifecycle {
    private var dialog: HivePopupDialog? = null
    private var isFinished = false

    override fun onStart(activity: Activity) {
        if (dialog != null) return
        val builder = HiveNativePopupDialog.Builder(activity)
        val params = builder.hivePopupDialogParams
        // remainingTime is read when the button is clicked, not when the buttons are built; when
        // it equals REMAINING_TIME_OVER, every button reports Timeover_DoExit and its action and
        // URL are skipped.
        fun click(action: Auth.AuthMaintenanceActionType, url: String?) = finish(activity,
            if (params.remainingTime == params.REMAINING_TIME_OVER) ResultAPI.Code.AuthMaintenanceTimeover_DoExit
            else runMaintenanceAction(activity, action, url))

        builder.setTitle(info.title ?: "").setMessage(info.message ?: "")
            .setMainButton(info.button ?: "") { click(info.action, info.url) }
        // Extra buttons past the second are not shown.
        info.extraButtons.getOrNull(0)?.let { b -> builder.setSubButton(b.button) { click(b.action, b.url) } }
        info.extraButtons.getOrNull(1)?.let { b -> builder.setCloseButton(b.button) { click(b.action, b.url) } }
        // The builder's params hold the remaining time that click() reads later.
        params.remainingTime = info.remainingTime
        // A cancelled dialog, for example one closed with back, reports the same code as
        // destroying the activity.
        params.cancelListener = android.content.DialogInterface.OnCancelListener {
            finish(activity, ResultAPI.Code.AuthMaintenanceActionDefault_DoExit)
        }
        dialog = builder.create().also { it.show() }
    }

    override fun onDestroy(activity: Activity) = finish(activity, ResultAPI.Code.AuthMaintenanceActionDefault_DoExit)

    private fun finish(activity: Activity, code: ResultAPI.Code) {
        // activity.finish() below leads to onDestroy and a second call to finish; the flag keeps
        // the listener to one report.
        if (isFinished) return
        isFinished = true
        dialog?.dismiss()
        activity.finish()
        val result = ResultAPI(code, "[$fApiName] notice action: $code")
        LoggerImpl.apiReturnLog(Auth.TAG, "$fApiName $result")
        listener?.onAuthMaintenance(result, info)
    }
}
